/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. Every step records a PlaylistStatus, both in a
 * volatile field and in private shared preferences, so other components can poll progress through
 * readStatus, isLoading, isSaving and isExpanding. A load reads a file through PlaylistLoader,
 * checks its age, hands the playlist to AudioService and makes it the static currentPlaylist. An
 * expand needs that currentPlaylist: it builds a new playlist from it and four string-array
 * resources, hands it to AudioService and can then save it. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the running loader or expander and stops the
 * service.
 */
package com.ixlerel.dev28802.app918679;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the results by local broadcast.
 */
public class Audioplayer_1600108600_601c672027_PlaylistManager extends IntentService
{
    /**
     * Shared by every action and broadcast name below; getActionPrefix returns it to other
     * classes.
     */
    private static final String ACTION_PREFIX =
        "com.ixlerel.dev28802.app918679.Audioplayer_1600108600_601c672027.PlaylistManager.";

    private static final String ACTION_LOAD           = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND         = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE           = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL         = ACTION_PREFIX + "action.CANCEL";
    /**
     * These broadcast actions go out through LocalBroadcastManager, so only receivers registered
     * in this app's process get them.
     */
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Name of the playlist file.
     */
    public static final String EXTRA_FILENAME =
        "com.ixlerel.dev28802.app918679.PlaylistManager.extra.FILENAME";

    /**
     * Resource id of the string array of files to add to the playlist.
     */
    public static final String EXTRA_FILES_RES_ID =
        "com.ixlerel.dev28802.app918679.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Resource id of the string array of titles of the files to add to the playlist.
     */
    public static final String EXTRA_TITLES_RES_ID =
        "com.ixlerel.dev28802.app918679.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Resource id of the string array of descriptions of the files to add to the playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.ixlerel.dev28802.app918679.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource id of the string array of track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.ixlerel.dev28802.app918679.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * (Optional) Save the playlist after expanding it.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.ixlerel.dev28802.app918679.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * (Optional) Maximum age of the playlist file, in milliseconds.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.ixlerel.dev28802.app918679.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * (Optional) The playlist's current status (see PlaylistStatus).
     */
    public static final String EXTRA_STATUS =
        "com.ixlerel.dev28802.app918679.PlaylistManager.extra.STATUS";

    /**
     * (Optional) The playlist's id.
     */
    public static final String EXTRA_PLAYLIST_ID =
        "com.ixlerel.dev28802.app918679.PlaylistManager.extra.PLAYLIST_ID";

    // Constants for reading and writing the status.
    private static final String SP_FILENAME =
        "com.ixlerel.dev28802.app918679.Audioplayer_1600108600_601c672027.PlaylistManager";
    /**
     * Single key in the SP_FILENAME preferences file; it holds the enum constant name, which
     * readStatus turns back with PlaylistStatus.valueOf.
     */
    private static final String SP_STATUS = "STATUS";

    // The current status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Both are replaced on the worker thread and cancelled from onStartCommand or onDestroy on the
     * main thread, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader = null;

    // The current playlist.
    private static Playlist currentPlaylist = null;

    // Set when anything is to be cancelled.
    private volatile boolean cancelled = false;

    // Sends the local broadcasts.
    private LocalBroadcastManager broadcaster = null;

    // Creates the intent that loads a playlist.
    static Intent createLoadIntent(final Context context, String filename)
    {
        // Explicit intent, so it reaches this service only.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1600108600_601c672027_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so any saved file is accepted;
        // without this extra onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1600108600_601c672027_PlaylistManager()
    {
        // The name is handed to IntentService for its worker thread.
        super(Audioplayer_1600108600_601c672027_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns a playlist only when the loader finishes without cancel or error and the file is
     * young enough; otherwise returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING,
     * or left unchanged when the loader reports cancel or error.
     */
    private Playlist loadPlaylist(String intentFilename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Kept in the field so a cancel arriving during the load can mark this loader cancelled.
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null)
        {
            try
            {
                // Age is measured from this moment back to the loader's timestamp: with
                // maxAgeMillis 86400000 (one day) and a timestamp 90000000 ms earlier, age exceeds
                // the limit and the result is STALE with null returned.
                final long currentTime = System.currentTimeMillis();
                this.loader.load(this, intentFilename);

                if (!(this.loader.isCancelled() || this.loader.hasError()))
                {
                    final long age = (currentTime - this.loader.timestamp);

                    // A timestamp in the future gives a negative age, which counts as stale unless
                    // maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise
     * status goes SAVING then SAVED plus a saved broadcast, or ERROR_SAVING plus an error
     * broadcast on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean error = false;

        if (playlist == null || filename == null || "".equals(filename))
            error = true;
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader left from a load, so a cancel now reaches the saving loader;
            // onDestroy leaves it alone while status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader != null)
            {
                try
                {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename can be null here; broadcastError then omits the filename extra.
            broadcastError(filename, null);
        }
    }

    /**
     * Each change updates the in-memory field used in broadcasts and commits the name to
     * preferences, where readStatus in other components picks it up.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(SP_STATUS, status);
    }

    // The status is kept in shared preferences so that it can be read from other components.
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same private preferences file that saveStatus writes.
        SharedPreferences sp = context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);

        // With no stored key the result is UNKNOWN; a stored string that is no PlaylistStatus name
        // makes valueOf throw IllegalArgumentException.
        if (sp != null && sp.contains(SP_STATUS))
            status =
                PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static public String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    // Sets the currentPlaylist from outside this playlist manager.
    static void setCurrentPlaylist(Playlist playlist)
    {
        // currentPlaylist is static, so every instance shares it; the EXPAND and SAVE actions both
        // read it.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(SP_FILENAME, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
            {
                ed.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the value is stored before
                // the next step runs.
                ed.commit();
            }
        }
    }

    /**
     * These three checks use the stored status, not the instance field, so they work from any
     * component with a ContextWrapper; LOADING or EXPANDING counts as loading.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving here as well as loading.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    private void broadcastSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // broadcaster is set in onCreate, which runs before any intent is handled.
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell failures apart, such as ERROR_LOADING,
        // CANCELLED_LOADING or ERROR_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running or pending loader is marked cancelled unless a save is in progress; a running
        // or pending expander is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING)
            if (this.loader != null)
                if (this.loader.isRunning() || this.loader.isPending())
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;

        if(this.expander != null)
            if(this.expander.isRunning() || this.expander.isPending())
                this.expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Called on the worker thread, one queued intent at a time.
        if (intent != null)
        {
            Resources res;
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored first, so pollers see a load in progress even before the
                // filename is checked.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is the default limit when the extra is absent; createLoadIntent always
                // sends 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after the load finishes and wins over a returned
                    // playlist; the expander tested here is one left from an earlier expand in
                    // this instance.
                    if (cancelled || ((this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null)
                    {
                        // Announce the loaded playlist.
                        if (loadedPlaylist != null)
                        {
                            final Intent loadedBroadcast = new Intent();
                            loadedBroadcast.setAction(ACTION_PLAYLIST_LOADED);
                            loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful, uncancelled load.
                            currentPlaylist = loadedPlaylist;
                            loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                            loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            this.broadcaster.sendBroadcast(loadedBroadcast);
                        }
                    }
                    else
                    {
                        // Announce that no playlist was loaded.
                        final Intent notLoadedBroadcast = new Intent();
                        notLoadedBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                        // the loader reported an error.
                        notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                        notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(notLoadedBroadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                final Playlist existingPlaylist = currentPlaylist;

                // Expanding needs a playlist already set by a load or by setCurrentPlaylist;
                // otherwise the error broadcast carries neither filename nor id.
                if (existingPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String expandedPlaylistId = existingPlaylist.id;
                // Each id must name a string-array resource; an absent extra gives 0, and
                // Resources.getStringArray throws Resources.NotFoundException for an id it cannot
                // find.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the extra set to true and a filename that is not empty; a null
                // filename passes this test, and savePlaylist then fails with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // A cancel that arrived before this point skips all resource reads.
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylist.id);
                    return;
                }
                else if (existingPlaylist != null && (res = getResources()) != null)
                {
                    // The expander starts from the current playlist's id, name and metadata, takes
                    // the four arrays in addTracks, and build yields the new playlist.
                    this.expander = new Playlist.PlaylistExpander(existingPlaylist.id,
                        existingPlaylist.name);

                    if (this.expander != null)
                    {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        this.expander.description = existingPlaylist.description;
                        this.expander.version = existingPlaylist.version;
                        this.expander.author = existingPlaylist.author;
                        this.expander.imageUrl = existingPlaylist.imageUrl;
                        playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

                // An expander cancelled during the build wins over a built playlist.
                if (this.expander != null && this.expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
                else if (playlist != null)
                {
                    // AudioService gets the expanded playlist before currentPlaylist is replaced
                    // and the broadcast goes out.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which currentPlaylist becomes.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null)
                    {
                        final Intent expandedBroadcast = new Intent();
                        expandedBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(expandedBroadcast);
                    }

                    // The save runs after the EXPANDED broadcast, so status then moves on to
                    // SAVING and SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancel is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel reaches work already running
     * instead of waiting in the queue behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                // The load path checks this flag after loading, and the expand path checks it
                // before building.
                this.cancelled = true;

                if(this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;

                if(this.expander != null)
                    this.expander.cancel();

                // Asks the service to stop, which leads to onDestroy and its own cancel of the
                // loader and expander.
                stopSelf();
            }

        // The cancel intent is still passed on to IntentService and queued, and onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
