/*
 * Runs as both a started and a bound service: onStartCommand turns PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS intents into calls on one MediaPlayer, and the player callbacks move the state from
 * Preparing to Playing and then on to the next track or to Stopped. A PLAY for a playlist that is
 * not held waits in the pending fields until the static onPlaylistLoaded hand-over delivers it on
 * the main thread. Playback positions of downloadable tracks go to the bound AudioCacheService, so
 * such a track resumes where it was left.
 */
package com.ixlerel.dev28802.app918679;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with one MediaPlayer: an asset of the playlist folder, a cached
 * copy of a remote file, or else the remote file or live stream itself. Every change is broadcast
 * locally for the screen, and the playlist's playerState follows the service's state.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState {Preparing, Playing, Paused, Stopped}

    private static final String ACTION_PLAY = "com.ixlerel.dev28802.app918679.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ixlerel.dev28802.app918679.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ixlerel.dev28802.app918679.audio.action.STOP";
    private static final String ACTION_NEXT = "com.ixlerel.dev28802.app918679.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.ixlerel.dev28802.app918679.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev28802.app918679.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ixlerel.dev28802.app918679.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev28802.app918679.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlerel.dev28802.app918679.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.ixlerel.dev28802.app918679.extra.TITLE";
    private static final String EXTRA_STATE = "com.ixlerel.dev28802.app918679.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlerel.dev28802.app918679.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.ixlerel.dev28802.app918679.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev28802.app918679.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.ixlerel.dev28802.app918679.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlerel.dev28802.app918679.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.ixlerel.dev28802.app918679.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.ixlerel.dev28802.app918679.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev28802.app918679.broadcast.ERROR";

    /**
     * The running service, reached by the playlist managers' static hand-over.
     */
    private static AudioService instance;

    /**
     * Playback errors since the screen last reset it.
     */
    public int errorCount;
    private boolean restoring;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * This is true only between onPrepared and release or completion; the getters and seekTo check
     * it so they touch only a prepared player.
     */
    private boolean prepared;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    /**
     * Set by setDataSource, and true only when the track is played from its URL.
     */
    private boolean streaming;
    /**
     * Kept across PLAY requests that do not carry it, and sent in every state broadcast.
     */
    private int playerType;
    /**
     * A play request waiting for its playlist to be loaded; null when none waits.
     */
    private String pendingPlaylistId;
    /**
     * The index and title of the waiting request, read only while pendingPlaylistId is set.
     */
    private int pendingTrackIndex;
    private String pendingTitle;
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcastManager;

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Binding is asynchronous, so cacheService is null until this runs. Until then, or
            // with a binder of another kind, tracks skip the cache and no positions are saved.
            cacheService = (iBinder instanceof ServiceBinder) ? (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that playlist hand-overs arriving from other threads can reach this
        // service.
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The player is released while the cache service is still bound, so the position of a
        // prepared track is saved first.
        releasePlayer();
        unbindService(cacheServiceConnection);
        // Cleared only if no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * START only creates the service. A PLAY that names a playlist other than the one held asks
     * its manager to load it and plays once the manager hands it over.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Any new PLAY drops a request still waiting for its playlist, so only the latest
            // request can be served.
            pendingPlaylistId = null;
            // Negative indexes are clamped, so -3 becomes 0.
            int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0);
            String title = intent.getStringExtra(EXTRA_TITLE);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A named playlist other than the held one is fetched through its load intent, and
            // without that intent the request is dropped. With no name, or with the held
            // playlist's name, the track plays from the held playlist.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    pendingTitle = title;
                    try {
                        loadIntent.send();
                    }
                    catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent will never hand over the playlist, so nothing is
                        // left waiting.
                        pendingPlaylistId = null;
                    }
                }
            }
            else if (playlist != null) {
                play(findTrack(playlist, index, title));
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            // The playlist's current index is played only when next() returns true.
            if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist managers from their worker thread once a playlist is loaded.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // The post moves the hand-over onto the main thread, where onStartCommand also touches the
        // pending fields. Instance is read when the post runs, so a service destroyed in the
        // meantime is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ((instance != null) && (playlist != null)) {
                    instance.playPendingTrack(playlist);
                }
            }
        });
    }

    /**
     * The managers hand over the expanded playlist; it serves a waiting play request only if it
     * holds tracks.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    private void playPendingTrack(Playlist loaded) {
        // The id must match the waiting one. An empty loaded list leaves the request waiting for a
        // later hand-over of the same playlist, such as its expanded form.
        if ((pendingPlaylistId != null) && pendingPlaylistId.equals(loaded.id) && (loaded.size() > 0)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(findTrack(loaded, pendingTrackIndex, pendingTitle));
        }
    }

    /**
     * The row at index, unless a title is given and that row has another one (the list changed
     * since the request was made); then the row with that title, if any.
     */
    private static int findTrack(Playlist list, int index, String title) {
        AudioItem item = list.getItem(index);
        // For example, with index 2 and title B: if row 2 is titled B the result is 2; otherwise
        // the first row titled B wins, say 0; if no row has B, 2 is returned as asked.
        if ((title != null) && ((item == null) || !title.equals(item.title))) {
            for (int i = 0; i < list.size(); i++) {
                if (title.equals(list.getItem(i).title)) {
                    return i;
                }
            }
        }
        return index;
    }

    /**
     * The track that is already loaded is resumed when paused and otherwise left alone; any other
     * track is prepared from the start, or from the position its cache record holds.
     */
    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The index is recorded even when the same track is already loaded, so next and previous
        // count from here.
        playlist.setCurrentIndex(index);
        // Sameness is judged by type, uri and title, so choosing a duplicate row of the loaded
        // track does not restart it.
        if ((player != null) && AudioItem.areSame(item, currentItem)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        // This must come before currentItem changes, because releasePlayer saves the position of
        // the outgoing track under that track's own URL.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // currentItem already holds the new track, so the message fail() builds names it.
            streaming = setDataSource(player, item);
        }
        catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        broadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        broadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, item.title));
        setState(PlayerState.Preparing);
        // Preparing is asynchronous: playback begins in onPrepared, or onError reports the
        // failure.
        player.prepareAsync();
    }

    /**
     * Returns true when the track is streamed from its URL.
     */
    private boolean setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            // Asset paths are relative to the playlist's folder: folder songs and uri a.mp3 open
            // songs/a.mp3, while a null or empty folder opens a.mp3.
            AssetFileDescriptor afd = getAssets().openFd(((folder != null) && !folder.isEmpty()) ? folder + "/" + item.uri : item.uri);
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            finally {
                // The descriptor is closed once the player has been given it, whether that
                // succeeded or failed.
                afd.close();
            }
            return false;
        }
        // Any non-asset track, a stream included, plays from its cached copy when the cache
        // service reports it as cached.
        if ((cacheService != null) && cacheService.isCached(item.uri)) {
            mediaPlayer.setDataSource(new File(cacheService.getCachePath(), cacheService.getCacheItem(item.uri).cacheFile).getPath());
            return false;
        }
        mediaPlayer.setDataSource(item.uri);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (currentItem.isDownloadable() && (cacheService != null) && cacheService.isTracked(currentItem.uri)) {
            int position = cacheService.getCacheItem(currentItem.uri).playbackPosition;
            // A saved position is used only if it falls inside the track. For example, 30000 ms in
            // a 180000 ms track seeks there, while 0 or a position at or past the end starts from
            // the beginning.
            if ((position > 0) && (position < mediaPlayer.getDuration())) {
                mediaPlayer.seekTo(position);
            }
        }
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /**
     * A finished track starts over next time. The playlist's repeat mode and play order choose
     * the next track; with none the service stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Cleared before release so that releasePlayer does not save the end position;
        // savePosition(0) then resets it while currentItem is still the finished track.
        prepared = false;
        releasePlayer();
        savePosition(0);
        if ((playlist != null) && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        }
        else {
            setState(PlayerState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the playlist.
        return true;
    }

    private void fail() {
        errorCount++;
        // Cleared first so the failed player's position is not saved.
        prepared = false;
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcast(newBroadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.unable_to_play_track, currentItem.title)));
    }

    private void pause() {
        // Pausing while Preparing or Paused does nothing; the position is saved right away so the
        // cache record holds it before any later release.
        if (state == PlayerState.Playing) {
            player.pause();
            savePosition(player.getCurrentPosition());
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // stopSelf runs only when something was playing, preparing or paused.
        if (state != PlayerState.Stopped) {
            releasePlayer();
            setState(PlayerState.Stopped);
            stopSelf();
        }
    }

    /**
     * Keeps the position of a prepared track in its cache record before the player goes.
     */
    private void releasePlayer() {
        if (player != null) {
            if (prepared) {
                savePosition(player.getCurrentPosition());
            }
            player.release();
            player = null;
            prepared = false;
        }
    }

    private void savePosition(int millis) {
        // Only downloadable tracks have their positions kept, and only while the cache service is
        // bound.
        if ((currentItem != null) && currentItem.isDownloadable() && (cacheService != null)) {
            cacheService.setPlaybackPosition(currentItem.uri, millis);
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the state so that whatever holds the playlist can read it
            // without the service.
            playlist.playerState = newState;
        }
        broadcast(newBroadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcast(Intent intent) {
        localBroadcastManager.sendBroadcast(intent);
    }

    public void seekTo(int millis) {
        // Before the track is prepared, a seek is ignored and nothing is broadcast.
        if (prepared) {
            player.seekTo(millis);
            broadcast(newBroadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionNext() {
        return ACTION_NEXT;
    }

    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }

    /**
     * The screen clears this whenever the user acts; nothing here restores an earlier session.
     */
    public void setRestoring(boolean restoring) {
        this.restoring = restoring;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The track last loaded into the player, null before the first.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return player != null;
    }

    public int getDuration() {
        // -1 means there is no prepared track to read the duration or position from.
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        // Empty when no player is loaded, even though currentItem keeps the last track.
        return (player != null) ? currentItem.title : "";
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        // False once the player is released, even though streaming keeps its last value.
        return (player != null) && streaming;
    }
}
