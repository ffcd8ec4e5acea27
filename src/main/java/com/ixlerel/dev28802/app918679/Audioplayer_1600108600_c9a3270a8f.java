/*
 * Drives a playlist screen for audio tracks. It builds the track list from resource arrays, or has
 * a playlist manager service load or expand it, shows it in a RecyclerView, and sends play, pause,
 * stop, next and previous commands to a bound AudioService through start intents. Playback state
 * comes back as local broadcasts handled by AudioServiceReceiver, while PlaylistManagerReceiver
 * swaps in each loaded or expanded list and passes it to the service through
 * syncPlaylistWithService. A second binding to AudioCacheService serves downloads, deletions and
 * stored positions, and CacheSyncTask reconciles that service's records with the list in the
 * background. Row context menus set a track as a sound after write-settings and storage
 * permissions, share it, or fetch its info into managed dialogs, and bindings and receivers live
 * from onStart to onStop.
 */
package com.ixlerel.dev28802.app918679;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's listener for row
 * taps and row context menus. Row positions from the adapter are used directly as indices into
 * playlist.
 */
public class Audioplayer_1600108600_c9a3270a8f extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Managed-dialog id for the result dialog; onPrepareDialog fills its views from the trackInfo
     * fields each time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed-dialog id for the indeterminate progress dialog; preparing this dialog is what
     * starts the info lookup for gettingTrackItem.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;

    private static boolean sFirstLaunch = true;
    /**
     * Shared by all instances; isParentReachable asks it whether this activity carries the
     * material theme.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Last toolbar background reported by onToolbarSwatchReady, applied to the music controls bar;
     * it is left unchanged when the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing.
     * refreshPlaybackUi and the Stopped handler compare it with the no_track string to decide
     * whether to overwrite it, and it survives recreation through the saved bundle.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected; it stays null until the first
     * connection and is cleared in onDestroy, so each use below checks it first.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop, so the null check in onStart
     * registers it again after every stop; the two other receivers follow the same pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again on connection, so it can be true
     * before audioCacheService is available.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The one sync task startCacheSync keeps; starting a new run cancels the previous one, and
     * onStop cancels whichever is left.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated content of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, restored after layout in onPrepareDialog and reset to
     * 0 whenever a new result dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are package-visible so the static helpers below and the lookup
     * callbacks can fill them; all six round-trip through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched: set before the progress dialog is shown, read when that
     * dialog is prepared, and cleared when a result dialog is shown, the lookup fails or is
     * cancelled, or the activity is destroyed.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info lookup, cancelled by onDestroy or by cancelling the progress dialog.
     */
    InfoTask trackInfoTask;
    /**
     * Uri that isNewHtml compares against; while a live stream's uri equals it, the HTML lookup is
     * skipped and empty stats are shown. volatile makes a write from another thread visible to the
     * main thread.
     */
    volatile String lastBadHtml;
    /**
     * When true the playlist comes from the manager service (load first, expand if that fails) and
     * is saved on stop; when false onCreate builds it directly from the resource arrays.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainedInstance;
    /**
     * Set in onCreate, before any of the methods below that read its adapter can run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only in onCreateOptionsMenu, so the spinner methods below must cope with a menu that
     * does not exist yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a spinner request waits for the menu: startRefreshSpinner sets it when
     * refreshMenuItem is null, onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean progressStarted;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the result dialog is requested until OK or cancel; onPrepareDialog
     * fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * This screen's list. It may be replaced by the service's own instance when the two match, or
     * by a list delivered by the manager service.
     */
    private Playlist playlist;
    private AdLoader.Listener cacheObserver;
    /**
     * These views are looked up lazily and cached. onStop nulls seekBar and trackTitleView so the
     * next lookup finds the current layout, and a null trackTitleView also makes refreshPlaybackUi
     * overwrite the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate asks AppInfo for the app name resource, which serves as fallback
     * share text.
     */
    int appNameResId = -1;
    /**
     * Ringtone request waiting on a permission: the code (1 ringtone, 2 notification, 3 alarm) and
     * the playlist index. -1 in either means nothing is pending, and every denial, cancel or
     * completion resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the visible one instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Starting colours, replaced by applyToolbarColors at the end of onCreate and again when the
     * toolbar swatch arrives. accentColor tints the main controls, and tintColor tints the shuffle
     * and repeat indicators in their off state.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is true between connection and disconnect or onStop. bindRequested is set when
     * a bind starts, so onStart and playTrackAt do not bind twice before the connection arrives;
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the row context menu entries and the handlers for those entries.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * Chooses in onCreateOptionsMenu between pinning share as an always-shown action and removing
     * it from the menu.
     */
    private boolean showShareInOptionsMenu = true;
    /**
     * Current phase of the current-time blink; each blinker tick applies it and then flips it.
     */
    private boolean textVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the
     * main thread even when posted from task callbacks.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected and updateRecyclerAdapter first finds both the service and the playlist
     * uses it and resets it.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Binding callback for the audio service. On connect it redraws the controls, reconciles the
     * playlists with the service and then runs any pending auto-play, so auto-play works whether
     * the playlist or the service became ready first.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder exposes the service through serviceReference; the null checks that follow
            // cover a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Redraws the controls first, so a track already playing in the service shows at once.
            refreshPlaybackUi();

            // A service paused on this playlist makes the current time blink, as the Paused
            // broadcast does.
            if ((audioService != null) && isPlaylistActive()
                    && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Adopt the service's playlist when it matches ours; otherwise hand ours to the service.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // isSameAs decides the match. When it holds, this screen takes the service's
                    // instance, so both sides see the same current index and state.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // errorCount and setRestoring(false) are reset together before each
                        // hand-off or play in this class.
                        audioService.errorCount = 0;
                        audioService.setRestoring(false);
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no list or an empty one, so ours becomes its playlist. A
                    // non-empty service list that is not the same as ours falls into neither
                    // branch and is left playing.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setRestoring(false);
                }
                // Pending auto-play needs both a service and a playlist; when the playlist arrived
                // first, updateRecyclerAdapter left the request for this point.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Runs even without a playlist, since the effective modes then fall back to the saved
            // preferences or the service.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes: audioService keeps its reference and bindRequested stays
            // true, so onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for the cache service; connecting starts the first cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            // mergeAndDeleteFile runs on the common file name before selectCacheFile picks this
            // screen's own file. Both come before startCacheSync, so the sync reads the selected
            // file.
            audioCacheService.mergeAndDeleteFile("audio_cache.dat");
            audioCacheService.selectCacheFile("Audioplayer_1600108600_c9a3270a8f_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheObserver is dropped with the connection, while audioCacheService keeps its
            // reference until onStop nulls it.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Runs CacheSyncTask while the cache service is connected: when it connects and whenever the
     * list is loaded or expanded, since on a cold start the list comes after the connection. A
     * task still running is cancelled, so onStop's cancel reaches the one that is left.
     */
    private void startCacheSync() {
        if (audioCacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Each tick toggles the current-time text between visible and invisible to mark a paused
     * track; stopBlinking halts it and leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
                textVisible = !textVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run updates the seek bar and time text
     * and re-posts itself only if isPlaying still holds. A null service or seek bar, as after
     * onStop, ends the chain.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            // -1 means no position is known; the else branch then shows 0:00.
            int p = audioService.getCurrentPosition();
            if (p != -1) {
                seekBar.setProgress(p);
                String s = TimeFormat.format(p);
                setCurrentTimeText(s);
            }
            else {
                seekBar.setProgress(p);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Builds share text for one item: the title, then whichever of artist, album and year are
     * non-empty in parentheses, then the uri when it is public, all wrapped in the listening_to
     * format. Example: title Song, artist A, no album, year 1999 and public uri u give Song (A,
     * 1999) u. An item without a title uses its uri alone, and a null item formats an empty
     * string.
     */
    private String getNowPlayingText(AudioItem currentItem) {
        String nowPlayingText = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if ((title != null) && (title.length() > 0)) {
                String nowPlayingArtist = currentItem.artist;
                String nowPlayingAlbum = currentItem.album;
                String nowPlayingYear = currentItem.year;

                boolean hasArtist = (nowPlayingArtist != null) && (nowPlayingArtist.length() > 0);
                boolean hasAlbum = (nowPlayingAlbum != null) && (nowPlayingAlbum.length() > 0);
                boolean hasYear = (nowPlayingYear != null) && (nowPlayingYear.length() > 0);

                // The parentheses are added only when at least one of the three fields is present;
                // a title alone stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";              // Song Name (
                    if (hasArtist) {                            // Song Name (<Artist>, <Album>, <Year>
                        nowPlayingText += nowPlayingArtist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + nowPlayingAlbum;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + nowPlayingYear;
                        }
                    }
                    else if (hasAlbum) {                        // Song Name (<Album>, <Year>
                        nowPlayingText += nowPlayingAlbum;
                        if (hasYear) {
                            nowPlayingText += ", " + nowPlayingYear;
                        }
                    }
                    else if (hasYear) {                         // Song Name (<Year>
                        nowPlayingText += nowPlayingYear;
                    }
                    nowPlayingText += ")";                      // Song Name (<Artist>, <Album>, <Year>)
                }
                else {
                    nowPlayingText = title;
                }
                // The uri is appended only for an item with a title; the untitled branch below
                // already uses the uri as the whole text.
                if (currentItem.hasPublicUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            }
            else {
                String uri = currentItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = currentItem.uri;
                }
            }
        }
        // Formatting runs on every path, so even an empty result comes back wrapped in the
        // listening_to string.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * Handles the return from the write-settings screen opened with request code 50. If the
     * permission now holds, the stored request resumes through setSoundWithPermission, which may
     * still ask for storage access; otherwise the pending request is dropped. Other request codes
     * go straight to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must be set; a result arriving with nothing pending does nothing.
                if ((pendingRequestCode != -1) && (pendingItemPosition != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingItemPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second permission step for a sound request, after write-settings access. The request is
     * stored in the pending fields first, so a dialog or permission callback can finish it later.
     * Without storage permission it shows a rationale dialog or asks directly, using the request
     * code as the permission request code; with the permission it sets the sound at once and
     * clears the pending fields.
     */
    private void setSoundWithPermission(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks for the permission only on OK; any other button or a
            // cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audioplayer_1600108600_c9a3270a8f.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        });
            }
            else {
                // requestCode is 1, 2 or 3 here, so onRequestPermissionsResult can map the answer
                // back to a sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

            // The permission result callback sets the sound once access is granted.
            return;
        }

        // We have the permission, set the sound
        switch (requestCode) {
            // Codes outside 1 to 3 reach default and set nothing.
            case 1: {
                setTrackAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setTrackAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setTrackAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }

        // Reached only on the direct path; the early return above leaves the pending fields for
        // the permission callback.
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Answers the storage permission request for codes 1 to 3: granted sets the pending track as
     * ringtone, notification or alarm sound, while denied or an empty result array does nothing.
     * Other codes go to super. The pending fields are cleared after every answer, including those
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    // pendingItemPosition was stored by setSoundWithPermission before the request;
                    // setTrackAsSound checks it against the playlist.
                    setTrackAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist, passing the
     * maximum age as an extra. The answer is a PLAYLIST_LOADED broadcast, which installs the list,
     * or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent i = new Intent("com.ixlerel.dev28802.app918679.Audioplayer_1600108600_c9a3270a8f.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1600108600_c9a3270a8f_PlaylistManager.class);
        i.putExtra("com.ixlerel.dev28802.app918679.PlaylistManager.extra.FILENAME",
                "Audioplayer_1600108600_c9a3270a8f_playlist.json");
        i.putExtra("com.ixlerel.dev28802.app918679.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(i);
    }

    /**
     * Shows the result dialog for a live stream. It ends the lookup at once, then posts the dialog
     * work to handler so it runs on the main thread even when called from a task callback. Without
     * stats, or with the StreamStats.empty() instance itself, only the item title is shown;
     * otherwise the song title and a block of server figures are added. Artist, album and year are
     * blank on this path, and the description comes from the item.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamStats stats) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the progress dialog, so the next showDialog recreates it and its
                    // prepare step starts a fresh lookup.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Compares by reference with StreamStats.empty(), so only that instance or
                    // null counts as having no stats.
                    if ((stats == null) || (stats == StreamStats.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lb = System.getProperty("line.separator");
                        String lbLb = lb + lb;

                        // Example: title Radio with song Tune gives Radio, a blank line, then
                        // Tune; an empty song title leaves just Radio.
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lbLb + stats.getSongTitle() : item.title;
                        // Five lines joined by the platform line separator: status (online when
                        // serverStatus is non-zero), current and unique listeners, peak, maximum,
                        // and bitrate.
                        trackInfoShoutcast =
                                getString((stats.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lb +
                                        getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lb +
                                        getString(R.string.metadata_peak_listeners, stats.peakListeners) + lb +
                                        getString(R.string.metadata_max_listeners, stats.maxListeners) + lb +
                                        getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top; onSaveInstanceState overwrites this value
                    // while the dialog is shown.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Blanks the six track info texts before a callback fills them.
     */
    static void clearTrackInfo(Audioplayer_1600108600_c9a3270a8f activity) {
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    /**
     * Ends the lookup, as showTrackInfoDialog does first.
     */
    static void updateTrackInfoState(Audioplayer_1600108600_c9a3270a8f activity) {
        activity.trackInfoTask = null;
        activity.gettingTrackItem = null;
    }

    /**
     * A newly opened dialog starts at the top.
     */
    static void refreshTrackInfo(Audioplayer_1600108600_c9a3270a8f activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Preference file holding the saved repeat and shuffle modes; the list position and player
     * state go to getPreferences instead.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.ixlerel.dev28802.app918679.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode with OFF as the default, so it returns null only when the
     * preference file is missing. A stored name outside the enum makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getPlayerPreferences();
        if (sp != null) {
            String mode = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }

    /**
     * Shuffle counterpart of getSavedRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getPlayerPreferences();
        if (sp != null) {
            String mode = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }

    /**
     * Mode used for the indicators, menus and new playlists: the saved value, else the playlist's,
     * else the service's, else OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        // If no saved mode, take from playlist.
        if (repeatMode == null) {
            // Reached only when getPlayerPreferences returned null, since the saved lookup
            // otherwise defaults to OFF.
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Shuffle counterpart of getEffectiveRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        // If no saved mode, take from playlist.
        if (shuffleMode == null) {
            // As in the repeat version, reached only when the preference file is missing.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Tints the shuffle button with accentColor while shuffling and with tintColor otherwise; a
     * layout without the button is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int indicatorColor;
            // In SHUFFLE the current drawable is kept and only the tint changes.
            switch (mode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = tintColor;
                    break;
                }
                case SHUFFLE: {
                    indicatorColor = accentColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = tintColor;
                    break;
                }
            }
            imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise, using
     * accentColor for either repeat mode and tintColor for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int indicatorColor;
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = tintColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorColor = accentColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = tintColor;
                    break;
                }
            }
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, then updates the
     * indicator, stores the mode and shows toastText if it is non-empty. Switching to SHUFFLE
     * reshuffles our list, while the service's list is reshuffled only when its order differs from
     * ours or we have no list, so a shared instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sp = getPlayerPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Applies a repeat mode to the service through its setter and to this screen's list, then
     * updates the indicator, stores the mode and shows toastText if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sp = getPlayerPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button id; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty text shows nothing; otherwise the shared Toast is created once and only its
     * text is replaced.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows pause only when the service plays this screen's playlist; while it plays another list,
     * play stays visible. The buttons are looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets accentColor from the swatch foreground, or from the toolbar theme's control colour when
     * passed -1, then derives tintColor as the theme's secondary colour for that accent. Example:
     * with no toolbar_theme attribute and -1, accentColor keeps its previous value and tintColor
     * equals it. The accent then tints play, pause, previous, next and the title and time texts,
     * and the tint colours the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context context = ThemeUtils.createThemedContext(this, toolbarTheme);
                accentColor = ThemeUtils.getControlColor(context);
            }
        }
        else {
            accentColor = swatchColor;
        }
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context c = ThemeUtils.createThemedContext(this, toolbarTheme);
            tintColor = ThemeUtils.getSecondaryColor(c, accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(accentColor);
        }
    }

    /**
     * Makes index current in our list, then, if the adapter has that item and a service exists,
     * hands the list to the service and sends PLAY with the index. Without a live connection it
     * binds with the same intent and returns, leaving the redraw to onServiceConnected. With no
     * service nothing is sent, although the list's current index has already moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter holds the same playlist, so the item is read from it at the same index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setRestoring(false);
            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev28802.app918679.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi write the new track title.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. If the
     * service's list equals our current one, only the player state is copied. Otherwise the new
     * list must be the same as the service's, or nothing is handed over, and the service's current
     * track is then carried into the new list. Without a service list the new one is handed over
     * directly.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only if the item there is the one the service
                    // is playing; otherwise the item is searched by identity, then by uri.
                    // Example: the playing track was at 3 but sits at 5 in the new list, so
                    // indexOf returns 5 and 5 becomes current.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new list's own current
                    // index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so the rows and saved state match what is playing.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid index, a non-live track
     * and, for ringtones, a phone radio; each failure shows a long toast naming the reason. On
     * success SetRingtoneService gets the item, the playlist folder and the sound type, and its
     * result arrives as a broadcast for SetRingtoneReceiver.
     */
    private void setTrackAsSound(int itemPosition, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(itemPosition)) {
                    selectedItem = playlist.getItem(itemPosition);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev28802.app918679.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.ixlerel.dev28802.app918679.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlerel.dev28802.app918679.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only ringtone, notification or alarm.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    /**
     * Before API level M there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Treats a device as having a phone unless its telephony manager reports PHONE_TYPE_NONE; a
     * missing manager also counts as a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }
        return hasPhoneService;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only when the service is known and its playlist is the same as ours by isSameAs;
     * playback controls, broadcast handling and seeking are gated on it.
     */
    private boolean isPlaylistActive() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * path is relative to the cache service's directory; null, empty or an unbound service gives
     * false.
     */
    private boolean isCachedFile(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getCachePath(), path).exists();
    }

    /**
     * Expands the refresh item into its spinning action view. If the options menu does not exist
     * yet, progressStarted records the request so onCreateOptionsMenu can replay it.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;
        }
        else {
            progressStarted = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears any pending request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /**
     * A null uri counts as not new, so a stream without a uri skips the HTML lookup.
     */
    private boolean isNewHtml(String uri) {
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }

    /**
     * Re-reads the seek bar and redraws the controls from the service. When our list is active,
     * the seek bar range becomes the track length, the title is written if it is blank, shows
     * no_track or its view was reset, the times are shown and polling restarts while playing.
     * Otherwise the controls are disabled and zeroed, the title shows no_track and the rows are
     * redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistActive()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // An error message or other custom text in statusText is kept unless the title
                    // view was reset.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    else if (statusText == null || statusText.length() == 0
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int p = audioService.getCurrentPosition();
                    String s;
                    if (p != -1) {
                        seekBar.setProgress(p);
                        s = TimeFormat.format(p);
                    }
                    else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTimeText(s);
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        s = TimeFormat.format(dur);
                    }
                    else {
                        s = "0:00";
                    }
                    setTotalTimeText(s);
                    // Each call made while playing posts one more polling run; the runnable
                    // re-posts itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only on the active playlist; the time text follows the
                // thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // The rows are redrawn so none of them keeps showing a playing state.
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves our playlist to this screen's JSON file. The list travels through the manager's static
     * shared slot, set before the service starts, rather than through the intent.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.ixlerel.dev28802.app918679.Audioplayer_1600108600_c9a3270a8f.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1600108600_c9a3270a8f_PlaylistManager.class);
        i.putExtra("com.ixlerel.dev28802.app918679.PlaylistManager.extra.FILENAME",
                "Audioplayer_1600108600_c9a3270a8f_playlist.json");
        Audioplayer_1600108600_c9a3270a8f_PlaylistManager.setSharedPlaylist(playlist);
        startService(i);
    }

    /**
     * Asks the manager service to build the playlist from the track resource arrays and save it
     * afterwards, starting from a builder result that carries this screen's name, id and effective
     * modes. The list comes back in a PLAYLIST_EXPANDED broadcast, and meanwhile the refresh
     * spinner shows.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.ixlerel.dev28802.app918679.Audioplayer_1600108600_c9a3270a8f.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audioplayer_1600108600_c9a3270a8f_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audioplayer_1600108600_c9a3270a8f/playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        // The id is the class name, the same id onCreate gives a directly built list.
        builder.id = this.getClass().getName();
        Audioplayer_1600108600_c9a3270a8f_PlaylistManager.setSharedPlaylist(builder.build());
        i.putExtra("com.ixlerel.dev28802.app918679.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1600108600_c9a3270a8f_track_files);
        i.putExtra("com.ixlerel.dev28802.app918679.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1600108600_c9a3270a8f_track_titles);
        i.putExtra("com.ixlerel.dev28802.app918679.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1600108600_c9a3270a8f_track_descriptions);
        i.putExtra("com.ixlerel.dev28802.app918679.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1600108600_c9a3270a8f_track_types);
        i.putExtra("com.ixlerel.dev28802.app918679.PlaylistManager.extra.FILENAME",
                "Audioplayer_1600108600_c9a3270a8f_playlist.json");
        i.putExtra("com.ixlerel.dev28802.app918679.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * saved position. With a service and a list it runs a pending auto-play if the service is
     * stopped, or paused on another playlist; && binds tighter than ||, so a stopped service
     * always qualifies. pendingAutoPlayTrack is consumed whether or not it played. Without a
     * service, pending values wait for onServiceConnected.
     */
    private void updateRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter pa = new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1600108600_c9a3270a8f);
            recyclerView.setAdapter(pa);
        }
        else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isActive) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                boolean isActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isActive) {
                    playTrackAt(0);
                }
            }
            else {
                // Nothing is pending, so the method leaves before pendingAutoPlay is touched.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Scrolls to the index saveListPosition stored, or to 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int p = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(p);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's player
     * state name and current index, in this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int p = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (p == RecyclerView.NO_POSITION) {
                p = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", p);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other position is played through playTrackAt.
     */
    @Override
    public void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later checks see the
     * latest text.
     */
    private void setTrackTitle(String newTrackTitle) {
        statusText = newTrackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTrackTitle);
        }
    }

    private void setCurrentTimeText(String newCurrentText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newCurrentText);
        }
    }

    private void setTotalTimeText(String newTotalText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newTotalText);
        }
    }

    /**
     * Acts only once the time view has been looked up; it halts the timer and leaves the text
     * visible.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1600108600_c9a3270a8f_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Checks the radio item matching the effective shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices leave handled false, so super still sees them. Repeat choices need a
     * playlist. goto_current_track only shows a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saving the position first lets updateRecyclerAdapter scroll back to it when the
            // expanded list arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Prefers the service's now-playing text, skipping its "no track" placeholder, and
            // appends a public uri. Without a service track it uses the playlist's current item.
            // When both are empty it falls back to the app name from appNameResId.
            case R.id.share: {
                String nowPlayingText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasPublicUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }
                Intent nowPlayingIntent = new Intent(Intent.ACTION_SEND);
                nowPlayingIntent.setType("text/plain");
                nowPlayingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(nowPlayingIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Sends the service's stop action if a service exists; the item counts as handled
            // either way.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Context items carry the track index as item id and the action as group id: 1 to 3 set a
     * sound, 4 shares, 6 shows info, 11 downloads and plays, 12 downloads, 13 cancels a download,
     * 14 and 15 play, 16 pauses, 17 stops, 18 rewinds to 0, 19 deletes the cached copy. Item id -1
     * and unknown groups go to super, and every other case reports handled even when nothing
     * happened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                // Without write-settings access the settings screen is requested first;
                // onActivityResult resumes the request when the user returns.
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            }
            case 2: {
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            }
            case 3: {
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            }
            case 4: {
                if (allowShare) {
                    // The shared text describes the long-pressed track, not the one playing.
                    Intent nowPlayingIntent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            String nowPlayingText = getNowPlayingText(currentItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                            }
                            nowPlayingIntent = new Intent(Intent.ACTION_SEND);
                            nowPlayingIntent.setType("text/plain");
                            nowPlayingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (nowPlayingIntent != null) {
                        startActivity(nowPlayingIntent);
                    }
                }
                break;
            }
            // Stores the track and shows the progress dialog; preparing that dialog starts the
            // lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        gettingTrackItem = currentItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }
            // Only downloadable, non-live tracks. A PLAY intent is built with the track index,
            // playlist id, manager action prefix, optional title and a PendingIntent for loading
            // the saved playlist, then wrapped in a PendingIntent given to the download as its
            // autoplay action. Each PendingIntent gets its own IdGenerator request code, so it is
            // not matched to an earlier one.
            case 11: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if ((currentItem != null) && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        int requestId = IdGenerator.next();
                        String itemTitle = currentItem.title;

                        Intent playIntent = new Intent("com.ixlerel.dev28802.app918679.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev28802.app918679.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.ixlerel.dev28802.app918679.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.ixlerel.dev28802.app918679.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.ixlerel.dev28802.app918679.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1600108600_c9a3270a8f_PlaylistManager.getActionPrefix());
                        if ((itemTitle != null) && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev28802.app918679.extra.TITLE", itemTitle);
                        }
                        Intent playlistLoadIntent = Audioplayer_1600108600_c9a3270a8f_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1600108600_c9a3270a8f_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev28802.app918679.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent playPending = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (playPending != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it with the same autoplay data.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(currentItem.uri, false, true, playPending);
                            }
                            else {
                                Intent intent = new Intent("com.ixlerel.dev28802.app918679.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev28802.app918679.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.ixlerel.dev28802.app918679.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev28802.app918679.extra.AUTOPLAY_INTENT", playPending);
                                startService(intent);
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if ((currentItem != null) && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        // The same download without autoplay, by direct call when bound or else by
                        // starting the service.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.ixlerel.dev28802.app918679.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev28802.app918679.extra.FROM_URI", currentItem.uri);
                            intent.putExtra("com.ixlerel.dev28802.app918679.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.downloadFile(currentItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; while it is unbound, the item does nothing.
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;
            }
            // Both groups play the track through playTrackAt.
            case 14:
            case 15: {
                playTrackAt(trackIndex);
                break;
            }
            // Pause and stop act only on the row that is current in the playlist the service is
            // playing.
            case 16: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setRestoring(false);
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setRestoring(false);
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                break;
            }
            // Rewinds to 0: for the playing row it seeks the service and resets the stored
            // position; for any other row only the stored position is reset, which needs the cache
            // service. The rows are redrawn when anything changed.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setRestoring(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(trackIndex), 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getItemUri(trackIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy directly when bound, otherwise through a DELETE intent to
            // the cache service.
            case 19: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.ixlerel.dev28802.app918679.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev28802.app918679.extra.FROM_URI", currentItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCachedItem(currentItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Play hands our playlist to the service and plays its current index, or 0 without a list.
     * Previous and next go through the service while our list is active, and otherwise only move
     * our list's index and redraw the rows. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to
     * ALL_TRACKS to OFF, each change with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Unlike playTrackAt, no bind is attempted here, so play does nothing before the
                // service connects.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev28802.app918679.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev28802.app918679.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package. OK launches it with request code 50 for onActivityResult; any other button or a
     * cancel drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemPosition) {

        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev28802.app918679"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    /**
     * Builds a row's menu: each item uses the row position as its id and the group id that
     * onContextItemSelected dispatches on. The info item appears only when the item exists, the
     * ringtone item only on devices with a phone, and an invalid position gives an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemPosition) {
        boolean validPosition = ((playlist != null) && (playlist.isValidIndex(itemPosition)));

        if (validPosition) {
            AudioItem selectedItem = playlist.getItem(itemPosition);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasPhoneService()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Share becomes an always-shown icon or is removed. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareInOptionsMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, while onPrepareDialog
     * refreshes them on every show. OK or cancel on the result dialog clears showingTrackInfo;
     * cancelling the progress dialog cancels a running lookup and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Kept in a field so onPrepareDialog and onSaveInstanceState reach the same views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For the result dialog, each section is shown with its heading and divider only when its text
     * is non-empty, and the title falls back to track_has_no_title. For the progress dialog, it
     * starts the lookup that suits gettingTrackItem, and each lookup ends in a callback that shows
     * the result.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is restored only when a description exists, and it is posted
                        // so it runs after the new text is laid out.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            // Live streams use an HTML lookup unless their uri is not new; assets read the file
            // descriptor of the bundled file; all other items use a remote lookup. Every branch
            // returns after starting its task, and with no item an error runnable is posted
            // instead.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        HtmlInfoTask htmlInfoTask = new HtmlInfoTask(new TrackInfoHtmlListener(this, item));
                        trackInfoTask = htmlInfoTask;
                        htmlInfoTask.execute(item.uri);
                        return;
                    }
                    // A uri equal to lastBadHtml, or a null one, goes straight to the result
                    // dialog with empty stats.
                    showTrackInfoDialog(item, StreamStats.empty());
                    return;
                }
                TrackTagsListener callback = new TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Example: folder audio and uri a.mp3 give audio/a.mp3; a null or empty
                        // folder leaves a.mp3.
                        String folderURI = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(getAssets().openFd(folderURI));
                        return;
                    }
                    catch (IOException e) {
                        // When the asset cannot be opened, the lookup state is cleared and
                        // ShowTrackInfoRunnable is posted with the item.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(item.uri);
                return;
            }
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Inflates the music controls, wires the buttons, sets up the list, restores saved state and
     * reads the auto-play extra. If the manager service is not already loading, an expandable
     * playlist is requested from it, while a fixed one is built from the resource arrays and shown
     * at once. If it is loading, only the refresh flags and spinner are set, and the list arrives
     * later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1600108600_c9a3270a8f_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself, so setHasFixedSize lets it skip
        // re-measuring when the adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameResId is the app name resource used as fallback share text.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }

        boolean trackInfoPending;

        // Restores the dialog, lookup and status state saved by onSaveInstanceState under the same
        // keys.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running counts as pending, so the load below passes 0 as the
            // maximum age.
            if (gettingTrackItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no auto-play.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;

        if (!Audioplayer_1600108600_c9a3270a8f_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1600108600_c9a3270a8f_track_types,
                    R.array.Audioplayer_1600108600_c9a3270a8f_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes 0 while a track-info dialog is showing or pending, otherwise a day.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audioplayer_1600108600_c9a3270a8f/playlist_1";
                builder.loadTracks(this,
                        R.array.Audioplayer_1600108600_c9a3270a8f_track_files,
                        R.array.Audioplayer_1600108600_c9a3270a8f_track_titles,
                        R.array.Audioplayer_1600108600_c9a3270a8f_track_descriptions,
                        R.array.Audioplayer_1600108600_c9a3270a8f_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                updateRecyclerAdapter();
            }
        }
        else {
            // Without saved state the flags are derived here; with it they were restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1600108600_c9a3270a8f_track_types,
                        R.array.Audioplayer_1600108600_c9a3270a8f_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already under way shows its spinner again.
            if (Audioplayer_1600108600_c9a3270a8f_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colours come from the theme until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Loads the content ad into its container again after the base class's delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Reads the playback mode preference, binds the audio service with its START action unless a
     * bind is live or pending, binds the cache service, registers the three local receivers and
     * redraws the controls. The receivers are registered only while null, so each onStart after an
     * onStop adds them exactly once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);
        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev28802.app918679.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev28802.app918679.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The return value tells whether the bind started; onStop relies on the flag to
            // unbind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev28802.app918679.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev28802.app918679.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev28802.app918679.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev28802.app918679.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev28802.app918679.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev28802.app918679.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev28802.app918679.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev28802.app918679.Audioplayer_1600108600_c9a3270a8f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev28802.app918679.Audioplayer_1600108600_c9a3270a8f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev28802.app918679.Audioplayer_1600108600_c9a3270a8f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev28802.app918679.Audioplayer_1600108600_c9a3270a8f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev28802.app918679.Audioplayer_1600108600_c9a3270a8f.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the list position and player state
        saveListPosition();

        // retainedInstance is cleared on every pause and set again when the activity is retained
        // across a configuration change.
        retainedInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers, forgets the cached views and stops the
     * spinner; onStart redoes each of these steps.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audioplayer_1600108600_c9a3270a8f_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            // Unbind the audio service, also a bind still pending or one whose service disconnected
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unbinds when a bind was started or a service is held, then drops the reference so later
        // code sees no cache service.
        if (cacheServiceBound || (audioCacheService != null)) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling these makes the next lookups find the views again and makes refreshPlaybackUi
        // rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Lookups are cancelled here and not in onStop, so one started before a stop keeps running
     * until the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the dialog, lookup, status and refresh state under the keys onCreate reads. The scroll
     * offset is captured only while the result dialog is shown; otherwise the key is left out and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * A background of -1 leaves the controls bar as it is; the foreground goes to
     * applyToolbarColors, where -1 selects the theme's control colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks a retained configuration change until the next onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Candidate parent activities come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.hasTheme(this, "material");
    }

    /**
     * Acts only for expandable playlists: an EXPANDED status expands again, and a SAVED status
     * reloads the file with a one-day maximum age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audioplayer_1600108600_c9a3270a8f_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev28802.app918679.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.ixlerel.dev28802.app918679.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Reacts to the manager service. LOADED and EXPANDED install the shared list with the
     * effective modes, sync it with the service, refresh the adapter and indicators and restart
     * the cache sync, and LOADED also saves the list and redraws the controls. NOT_LOADED falls
     * back to expandPlaylist, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev28802.app918679.Audioplayer_1600108600_c9a3270a8f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service counts as active when it has
                // no list or has the one being replaced, and in that case it gets the new list
                // below.
                boolean isActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist sharedPlaylist = Audioplayer_1600108600_c9a3270a8f_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateRecyclerAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    savePlaylist();
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    startCacheSync();
                    refreshPlaybackUi();
                    // As in onServiceConnected, a service paused on this list makes the current
                    // time blink.
                    if ((audioService != null) && isPlaylistActive()
                            && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev28802.app918679.Audioplayer_1600108600_c9a3270a8f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.ixlerel.dev28802.app918679.Audioplayer_1600108600_c9a3270a8f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist sharedPlaylist = Audioplayer_1600108600_c9a3270a8f_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateRecyclerAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    startCacheSync();
                }
                // Runs even when no list came back, so the spinner stops after every expansion
                // broadcast.
                stopRefreshSpinner();
            }
            else if ("com.ixlerel.dev28802.app918679.Audioplayer_1600108600_c9a3270a8f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixlerel.dev28802.app918679.Audioplayer_1600108600_c9a3270a8f.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlerel.dev28802.app918679.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf needs a PlaylistStatus name; only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls, ignoring every one of them while the service
     * plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.ixlerel.dev28802.app918679.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.STATE");
                // The STATE extra must hold a PlayerState name for valueOf to accept.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows pause at once and resets the time before the track reports
                    // any position.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // Playing redraws everything, which also restarts position polling.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is blanked, while the no_track text is left as it is.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The rows are redrawn after every state change so the current row shows the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev28802.app918679.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates only when the seek bar was looked up, as it is by the redraw in onStart.
                if (seekBar != null) {
                    int p = intent.getIntExtra("com.ixlerel.dev28802.app918679.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(p);
                    setCurrentTimeText(TimeFormat.format(p));
                }
            }
            else if ("com.ixlerel.dev28802.app918679.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; real text is blanked while stopped, unless no_track
                // is already shown.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.ixlerel.dev28802.app918679.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixlerel.dev28802.app918679.broadcast.ERROR".equals(action)) {
                // The error text stays in the title, because refreshPlaybackUi rewrites only a
                // blank or no_track title while the view is cached.
                String message = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist item off the main thread, reading
     * the activity's fields through activity, which startCacheSync sets before execute. Each loop
     * checks isCancelled, so a cancelled run stops between items. The result tells onPostExecute
     * whether to redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audioplayer_1600108600_c9a3270a8f activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Read once per run, so a preference change takes effect from the next sync.
                final boolean cacheEnabled = AudioPrefs.isCacheEnabled();
                final boolean autodownload = AudioPrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is the comparison item and
                    // isActive is false, so the status updates at the end of the loop are skipped.
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String audioUri = audioItem.uri;
                            final boolean itemIsActive = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                // A cached item loses its pin when caching is off or its file is
                                // gone.
                                if (cacheItem.isCached) {
                                    if (!(cacheEnabled && activity.isCachedFile(cacheItem.cacheFile))) {
                                        activity.audioCacheService.setItemPinned(audioUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.cacheFile)) {
                                        activity.audioCacheService.setItemPinned(audioUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only with auto-download on; a
                                // PLAYING or STREAMING record on a row that is not the service's
                                // current one is reset to STOPPED.
                                if (autodownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isActive || !itemIsActive)) {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row of an active list gets STREAMING or PLAYING while
                            // playing, or PAUSED when paused; other service states leave the
                            // record alone.
                            if (isActive && itemIsActive) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState updatedCacheState;
                                    if (activity.audioService.isStreaming()) {
                                        updatedCacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        updatedCacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setItemStatus(audioUri, updatedCacheState);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else { // audioService == null
                    // Without a service only the pin and DOWNLOADED reconciliation runs; the
                    // continue statements skip items that need no change, so those items leave
                    // changed untouched.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String audioUri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                if (cacheItem.isCached) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.cacheFile)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(audioUri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.cacheFile)) {
                                        activity.audioCacheService.setItemPinned(audioUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the rows only for a run that finished uncancelled and changed at least one
         * record.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            // Trigger visible rows refresh
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
