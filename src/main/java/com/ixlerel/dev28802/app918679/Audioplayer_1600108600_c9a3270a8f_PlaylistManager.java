/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * result through local broadcasts. Every step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so getStatus, isLoading, isExpanding and isSaving can read it without
 * binding. A loaded or expanded playlist is kept in the static sharedPlaylist. EXPAND reads its
 * source from there and SAVE writes from there, so both need a prior successful LOAD or a
 * setSharedPlaylist call. CANCEL is acted on in onStartCommand on the main thread, ahead of the
 * queued work, by flagging and cancelling the current loader or expander.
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

public class Audioplayer_1600108600_c9a3270a8f_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast string below is built from this prefix, so receivers must match
	 * the full prefixed string.
	 */
	public static String getActionPrefix(){
		return "com.ixlerel.dev28802.app918679.Audioplayer_1600108600_c9a3270a8f.PlaylistManager.";
	}
	
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Extra keys use a shorter prefix than the actions, without the class segment, and callers
     * must use these exact keys.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev28802.app918679.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev28802.app918679.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev28802.app918679.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev28802.app918679.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev28802.app918679.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev28802.app918679.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev28802.app918679.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlerel.dev28802.app918679.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev28802.app918679.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Holds only the "STATUS" key, which saveStatus writes and getStatus reads.
     */
    private static final String PREFERENCES_NAME = "com.ixlerel.dev28802.app918679.Audioplayer_1600108600_c9a3270a8f.PlaylistManager";

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
     * for ages above 0. Without this extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600108600_c9a3270a8f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The worker thread writes status, and onDestroy reads it on the main thread, so it is
     * volatile like the fields below.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives each service instance and is shared with callers in the same process
     * through the static accessors.
     */
    private static Playlist sharedPlaylist;

    public Audioplayer_1600108600_c9a3270a8f_PlaylistManager() {
        super(Audioplayer_1600108600_c9a3270a8f_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the current loader is the one writing the file, so it is not
        // marked cancelled here.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
		super.onDestroy();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs at once on the main thread, while onHandleIntent waits behind
            // the job in progress, so a cancel can reach a running load or expansion.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or the file is missing; status then
     * tells which. For example, with maxAge 86,400,000 and a timestamp 25 hours old, diff is
     * 90,000,000, which exceeds maxAge, so the result is STALE and null. A timestamp in the future
     * gives a negative diff and is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is read before loading, so the time spent in load is not counted toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    final long diff = now - loader.timestamp;
                    if (maxAgeMilliSecs > 0L && (diff < 0L || diff > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only after the age check passes.
                        playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent stores sharedPlaylist and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

	/**
	 * A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING plus an
	 * error broadcast. Success ends in SAVED plus a saved broadcast. The loader field is replaced
	 * by a loader wrapping this playlist, and onDestroy recognises it through the SAVING status.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
	        if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					error = false;
				} catch (IOException e) {
					e.printStackTrace();
				} 
        	}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory and persisted status in step on each change.
	 */
	private void setStatus(PlaylistStatus status) {
	    this.status = status;
	    saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
	    final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	    if (preferences != null) {
		    final SharedPreferences.Editor editor = preferences.edit();
		    if (editor != null) {
			    editor.putString(key, status.name());
			    // commit writes synchronously on the worker thread, so the new status is stored
			    // before any broadcast that follows it.
			    editor.commit();
		    }
	    }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, such as ERROR_SAVING or CANCELLED_LOADING, so a
        // receiver can tell which failure occurred.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}		
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored text is not an enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper){
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	    if (preferences != null) {
		    final String key = "STATUS";
		    if (preferences.contains(key)) {
			    status = PlaylistStatus.valueOf(preferences.getString(key, PlaylistStatus.UNKNOWN.name()));
		    }
	    }
	    return status;
	}

    /**
     * Also true during EXPANDING, as isSaving is.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

	static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this for one intent at a time, so loads, expansions and saves never
		// overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day only when the extra is absent; intents built by
				// createLoadIntent always carry 0.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Checked after loadPlaylist returns, so a cancel that arrives during loading
				// overrides whatever status the load set.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
			        if (playlist != null) {
						final Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// sharedPlaylist is stored before the broadcast, so receivers can fetch it
						// with getSharedPlaylist.
						sharedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					final Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // At this point status is whatever loadPlaylist left, for example STALE,
			        // NOT_FOUND or ERROR_LOADING.
			        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean error = true;
				Playlist playlist = null;
				// Copied to a local, so the whole expansion uses one source even if
				// setSharedPlaylist replaces the static field meanwhile.
				final Playlist sourcePlaylist = sharedPlaylist;
				String filename = ""; // savePlaylist after expanding
				if (sourcePlaylist != null) {
					final String sourcePlaylistId = sourcePlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test because "".equals(null) is false. Saving
					// may then still be requested, and savePlaylist ends in ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The id and name go to the constructor, and the remaining
								// metadata is copied, so the expanded playlist keeps the source's
								// details.
								expander.description = sourcePlaylist.description;
								expander.version = sourcePlaylist.version;
								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives while addTracks runs is detected here, after build
					// returns.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is given the expanded playlist, the one receivers get too.
						AudioService.onPlaylistExpanded(playlist);
						
				        if (playlist != null) {
							final Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the source with the expanded playlist, so a later SAVE
							// writes the expanded version.
							sharedPlaylist = playlist;
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					// Cleared for every outcome once a source existed. The error path below runs
					// only when sharedPlaylist was null, and it broadcasts with neither a filename
					// nor an id.
					error = false;
				}
				if (error) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, unless its inputs are invalid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

}
