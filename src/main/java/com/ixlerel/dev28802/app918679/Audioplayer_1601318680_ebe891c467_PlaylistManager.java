/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. The current playlist lives in a static
 * field that is shared across intents: load and expand replace it, while expand and save read it.
 * Every status change goes through setStatus, which updates the instance field and also writes to
 * private shared preferences, so the static readStatus helpers can report progress without binding
 * to the service. A cancel intent is caught in onStartCommand on the main thread and sets flags
 * that the worker checks after loading or expanding.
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

public class Audioplayer_1601318680_ebe891c467_PlaylistManager extends IntentService
{
  /**
   * Every action and broadcast name is built from getActionPrefix, so they all share one
   * namespace.
   */
  private static final String ACTION_CANCEL = getActionPrefix().concat("action.CANCEL");

  private static final String ACTION_EXPAND = getActionPrefix().concat("action.EXPAND");

  private static final String ACTION_LOAD = getActionPrefix().concat("action.LOAD");

  private static final String ACTION_SAVE = getActionPrefix().concat("action.SAVE");

  /**
   * Error broadcasts carry the status name under EXTRA_STATUS, plus the file name and the playlist
   * id when these are known.
   */
  public static final String BROADCAST_ERROR = getActionPrefix().concat("broadcast.ERROR");

  public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED");

  public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix().concat("broadcast.PLAYLIST_LOADED");

  public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix().concat("broadcast.PLAYLIST_NOT_LOADED");

  public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix().concat("broadcast.PLAYLIST_SAVED");

  /**
   * Static, so the playlist outlives each service instance for as long as the process runs; load,
   * expand and setCurrentPlaylist assign it.
   */
  private static Playlist currentPlaylist = null;

  private static final String FILENAME = "com.ixlerel.dev28802.app918679.PlaylistManager.extra.FILENAME";

  private static final String FILES_RES_ID = "com.ixlerel.dev28802.app918679.PlaylistManager.extra.FILES_RES_ID";

  /**
   * This applies only when a load intent carries no max-age extra.
   */
  private static final long MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

  private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev28802.app918679.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String PLAYLIST_ID = "com.ixlerel.dev28802.app918679.PlaylistManager.extra.PLAYLIST_ID";

  private static final String PREF_STATUS = "STATUS";

  private static final String SAVE_AFTER_EXPANDING = "com.ixlerel.dev28802.app918679.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String EXTRA_STATUS = "com.ixlerel.dev28802.app918679.PlaylistManager.extra.STATUS";
  /**
   * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it on
   * the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader = null;
  private LocalBroadcastManager localBroadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1601318680_ebe891c467_PlaylistManager()
  {
    super("Audioplayer_1601318680_ebe891c467_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
   * accepted.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1601318680_ebe891c467_PlaylistManager.class);
    intent.putExtra(FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing or unreadable, and also when the loader reports a
   * cancel or an error. In those last two cases no status is set here, so the status stays
   * LOADING. Only a fresh, successful read notifies AudioService and sets FRESH.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      try
      {
        // The time is taken before loading, so time spent reading does not add to the file's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasError()))
        {
          long age = now - this.loader.timestamp;
          // A positive max age rejects files that are too old or dated in the future.
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService gets the playlist here, before onHandleIntent checks for cancellation, so
          // it is notified even if the load is then reported as cancelled.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // This preference file name must match the one in saveStatus, or the reads never see the
    // written status.
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.ixlerel.dev28802.app918679.Audioplayer_1601318680_ebe891c467.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains(PREF_STATUS)))
    {
      String name = preferences.getString(PREF_STATUS, status.name());
      // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
      // constant name.
      status = PlaylistStatus.valueOf(name);
    }
    return status;
  }

  public static String getActionPrefix()
  {
    return "com.ixlerel.dev28802.app918679.Audioplayer_1601318680_ebe891c467.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty file name skips saving and goes straight to ERROR_SAVING
   * with an error broadcast. An IOException from the loader ends the same way.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Every status change goes through here, so the in-memory value and the persisted one stay in
   * step.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus(PREF_STATUS, status);
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null)
      intent.putExtra(FILENAME, fileName);
    if (playlistId != null)
      intent.putExtra(PLAYLIST_ID, playlistId);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(FILENAME, fileName);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences preferences = getSharedPreferences("com.ixlerel.dev28802.app918679.Audioplayer_1601318680_ebe891c467.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the status can be read back as soon
        // as setStatus returns.
        editor.commit();
      }
    }
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // The loader is not cancelled while a save is in progress, so destroying the service does not
    // abandon a save partway through.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(FILENAME);
        // The one-day default applies only when the intent lacks the extra; createLoadIntent
        // always puts 0.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAge);
        // Cancellation is checked only after loadPlaylist returns, so a playlist that finished
        // loading just before a cancel is still discarded here.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // The static field is set before the broadcast, so receivers can read the playlist
          // through getCurrentPlaylist.
          currentPlaylist = playlist;
          loadedIntent.putExtra(FILENAME, fileName);
          loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
          this.localBroadcastManager.sendBroadcast(loadedIntent);
          return;
        }
        // The status sent here says why loading failed, for example STALE or NOT_FOUND. It is
        // still LOADING if the loader itself reported an error.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
        notLoadedIntent.putExtra(FILENAME, fileName);
        this.localBroadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // The current playlist is read once into a local, so the whole expansion works from a
        // single playlist.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = sourcePlaylist.id;
        // Each of the four resource ids goes to getStringArray, so all four must be supplied.
        int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra("com.ixlerel.dev28802.app918679.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.ixlerel.dev28802.app918679.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.ixlerel.dev28802.app918679.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra(FILENAME);
        boolean saveAfterExpanding = false;
        // A missing file name is null, and null does not equal "", so the flag is still read.
        // Saving then ends in ERROR_SAVING because savePlaylist rejects the null name.
        if (!"".equals(fileName))
          saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
        Playlist expandedPlaylist = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        }
        else if (sourcePlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander copies the source's id, name and metadata, then adds tracks from four
            // parallel resource arrays.
            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.description = sourcePlaylist.description;
              this.expander.version = sourcePlaylist.version;
              this.expander.author = sourcePlaylist.author;
              this.expander.imageUrl = sourcePlaylist.imageUrl;
              expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Checked after build, because a cancel from onStartCommand can arrive while tracks are
        // being added.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // The service is given the expanded playlist.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          // Replacing the current playlist means a later save without an expand writes the
          // expanded playlist.
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
          this.localBroadcastManager.sendBroadcast(expandedIntent);
          // Saving runs after the expanded broadcast, so the status moves from EXPANDED to SAVING
          // and then to SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(expandedPlaylist, fileName);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
        return;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread, so a cancel takes effect while the worker is still busy. The
    // intent is still passed to super and queued, but onHandleIntent matches no branch for it.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
