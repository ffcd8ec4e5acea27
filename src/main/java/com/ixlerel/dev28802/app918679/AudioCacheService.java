/*
 * Keeps a table of downloaded audio items for one selected cache file (the current AudioCacheMap)
 * and starts helper services that download files and load, save or update these tables. It turns
 * their local broadcasts into its own AudioCache broadcasts for the rest of the app. Requests
 * arrive either through the binder, via the public methods, or as start intents in onStartCommand,
 * and both paths end in startDownload, deleteCachedItem, loadFile or persistCache. onCreate must
 * run first, because it creates the broadcast manager, the notification channel and the four
 * receivers that everything else relies on. A static table hands AudioCacheMap objects to the
 * saver and loader by file name. While activeDownloads is above zero the service stays in the
 * foreground; when the count reaches zero, unsaved changes are saved and the notification is
 * removed.
 */
package com.ixlerel.dev28802.app918679;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AdLoader {
	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Name of the cache file whose load is running; loadFile drops a repeat request for this name,
	 * and the loader receiver resets it to "" when that load ends, is cancelled or fails. It stays
	 * null until onCreate sets it to "".
	 */
	private String loadingFileName;
	/**
	 * Name of the cache file whose save is running; the saver receiver acts only on results
	 * carrying this name, and startSaving drops a second request for it until it is reset to "".
	 */
	private String savingFileName;
	/**
	 * Cache file that cacheMap belongs to; it is sent with every download so each result can be
	 * matched to this file or to another one, and "" means no file has been selected yet.
	 */
	private String currentFileName = "";
	/**
	 * File to load once the running save finishes; the saver receiver loads it after any save
	 * outcome, and loadFile clears it when it starts that same file.
	 */
	private String pendingFileName = "";
	/**
	 * URLs of downloads counted in activeDownloads; created lazily and set back to null whenever
	 * it empties, so null and empty mean the same to isPending.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Stamped on every status change, playback position change and merge; hasUnsavedChanges
	 * compares it with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Stamped only when the saver reports SAVED for the file being saved.
	 */
	private long lastSaveTime;
	/**
	 * Downloads holding the service in the foreground; raised in showForegroundNotification,
	 * lowered by the receivers and clamped at 0, and reaching 0 triggers a save and
	 * stopForeground.
	 */
	private int activeDownloads;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Extra listener told of each status change after the STATUS_CHANGE broadcast, when not null.
	 */
	private AdLoader.Listener listener;
	/**
	 * Given to every AudioCacheMap this service uses, so a map's own deletions are reported as a
	 * DELETED broadcast or as an ERROR broadcast carrying a localized message with the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleteResult(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key,
						getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Map for currentFileName. The field initializer runs before onCreate, so onCreate only
	 * replaces it when it is null or EMPTY; onDestroy sets it to null, after which the public
	 * getters return their defaults.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
	/**
	 * Static, so maps outlive a single service instance and can be looked up by file name; a
	 * ConcurrentHashMap cannot hold null keys or values, which is why putCacheMap removes the
	 * entry for a null cache instead of storing it.
	 */
	private static Map<String, AudioCacheMap> audioCacheMaps;

	/**
	 * Attached to each map the service switches to. Every status change stamps lastChangeTime,
	 * which makes hasUnsavedChanges true, then broadcasts STATUS_CHANGE with the enum's name and
	 * the item key.
	 */
	private AdLoader.Listener statusListener = new AdLoader.Listener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.ixlerel.dev28802.app918679.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("com.ixlerel.dev28802.app918679.extra.STATUS", status.name());
			intent.putExtra("com.ixlerel.dev28802.app918679.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Single value passed to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * Each call counts one more active download and (re)posts the ongoing notification through
	 * startForeground; the matching decrement happens in the receivers when that download ends.
	 */
	private void showForegroundNotification(Notification notification) {
		this.activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Ignores a null or empty name; a null cache removes that name's entry.
	 */
	public static void putCacheMap(String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0) {
			if (audioCacheMaps == null) {
				audioCacheMaps = new ConcurrentHashMap<>();
			}
			if (audioCacheMaps != null) {
				if (cache != null) {
					audioCacheMaps.put(fileName, cache);
				} else {
					audioCacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty key, for an unknown key, or before any map has been stored.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		if (key != null && key.length() > 0 && audioCacheMaps != null) {
			return audioCacheMaps.get(key);
		}
		return null;
	}

	/**
	 * Records a "notfound_" + key flag in this service's private preferences; mergeAndDeleteFile
	 * reads the flag and skips that file from then on.
	 */
	private static void markFileNotFound(Context context, String key) {
		if (key != null && key.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Publishes the map under path in the static table before starting AudioCacheSaver with only
	 * the name, so the saver can find the map by that name. ContextCompat uses
	 * startForegroundService on Android O and later, and startService on older versions.
	 */
	private void startSaving(String path, AudioCacheMap cache) {
		if (path != null && path.length() > 0
				&& cache != null && !path.equals(savingFileName)) {

			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(path, cache);

			intent.putExtra("com.ixlerel.dev28802.app918679.extra.FILENAME", path);
			savingFileName = path;

			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * With no map registered for path, a fresh map is created, registered and loaded from disk,
	 * and its LOADED broadcast later calls this method again with copyStatus true. Otherwise the
	 * registered map gets this service's listeners and, when copyStatus is set, absorbs the
	 * current map. In both cases path becomes current at once.
	 */
	private void switchCacheFile(String path, boolean copyStatus) {
		AudioCacheMap next = getCacheMap(path);
		if (next == null) {
			next = new AudioCacheMap(defaultCacheSize(), deleteListener);
			next.statusListener = statusListener;

			putCacheMap(path, next);
			loadFile(path);
		} else {
			next.deleteListener = deleteListener;
			next.statusListener = statusListener;
			if (copyStatus && cacheMap != null && next != cacheMap) {
				next.mergeFrom(cacheMap);
			}
		}
		cacheMap = next;
		currentFileName = path;
	}

	/**
	 * Skips empty names and the file already loading, and starts AudioCacheLoader as a plain
	 * service; the result comes back through AudioCacheLoaderReceiver.
	 */
	final void loadFile(String path) {
		if (path != null && path.length() > 0
				&& !path.equals(loadingFileName)) {

			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.ixlerel.dev28802.app918679.extra.FILENAME", path);
			loadingFileName = path;
			startService(intent);
			if (path.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	/**
	 * Saves the current map under currentFileName only when something changed after the last
	 * confirmed save.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaving(currentFileName, cacheMap);
		}
	}

	public final void setItemSize(String key, int size) {
		if (cacheMap != null) {
			cacheMap.setSize(key, size);
		}
	}

	public final void setItemStatus(String key, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	public final void setItemSizeAndStatus(String key, int size,
	                                       CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setSizeAndStatus(key, size, status);
		}
	}

	/**
	 * Stamps lastChangeTime here so the new position makes hasUnsavedChanges true.
	 */
	public final void setPlaybackPosition(String key, int position) {
		if (cacheMap != null) {
			cacheMap.setPlaybackPosition(key, position);
			lastChangeTime = System.currentTimeMillis();
		}
	}

	public final void setItemPinned(String key, boolean pinned) {
		if (cacheMap != null) {
			cacheMap.setCached(key, pinned);
		}
	}

	/**
	 * Each broadcast below goes through LocalBroadcastManager, so it reaches only receivers
	 * registered in this process, and each carries the DEFAULT category.
	 */
	private void broadcastAlreadyInCache(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev28802.app918679.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.ixlerel.dev28802.app918679.extra.FROM_URI", url);
		intent.putExtra("com.ixlerel.dev28802.app918679.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev28802.app918679.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.ixlerel.dev28802.app918679.extra.FROM_URI", url);
		intent.putExtra("com.ixlerel.dev28802.app918679.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an ERROR with an empty FILE and no ERROR_MESSAGE extra, which is how listeners can
	 * tell it from broadcastErrorMessage.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev28802.app918679.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.ixlerel.dev28802.app918679.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev28802.app918679.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.ixlerel.dev28802.app918679.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.ixlerel.dev28802.app918679.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String key) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev28802.app918679.AudioCache.broadcast.CANCELLED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.ixlerel.dev28802.app918679.extra.FILENAME", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev28802.app918679.AudioCache.broadcast.DELETED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.ixlerel.dev28802.app918679.extra.FROM_URI", url);
		intent.putExtra("com.ixlerel.dev28802.app918679.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String key) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev28802.app918679.AudioCache.broadcast.LOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.ixlerel.dev28802.app918679.extra.FILENAME", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Strict comparison: a change stamped in the same millisecond as the save counts as saved. For
	 * example, a change at 5000 and a save at 5000 gives false, while a change at 5001 gives true.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	private void persistCache(String path) {
		startSaving(path, cacheMap);
	}

	/**
	 * Built once and reused, so every later setter changes the same builder; startDownload resets
	 * the text to "" before each new download.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void addPendingDownload(String url) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(url);
	}

	/**
	 * Returns false for a null URL or while no download is counted.
	 */
	final boolean isPending(String url) {
		return pendingDownloads != null && url != null && pendingDownloads.contains(url);
	}

	/**
	 * Plain download: cache check on, no autoplay, no intent to send.
	 */
	public final boolean downloadFile(String url) {
		return startDownload(url, false, false, null);
	}

	/**
	 * Returns true when the URL is already counted, already cached with its file on disk, or a
	 * download was started; returns false when there is no map, the URL is null or empty, or
	 * storage is unavailable.
	 */
	public final boolean startDownload(String url, boolean overwrite,
										boolean autoplay, PendingIntent pendingIntent) {
		// An already counted URL returns at once, so a repeat request neither starts a second
		// download nor raises activeDownloads again.
		if (isPending(url)) {
			return true;
		}
		if (cacheMap != null && url != null && url.length() > 0) {
			// A cached item whose file still exists is marked READY and announced, and its
			// autoplay intent is sent right away; if the file is gone, the method falls through
			// and downloads it again.
			if (!overwrite && cacheMap.isCached(url)) {
				String path = cacheMap.getPath(url);
				if (new File(path).exists()) {
					cacheMap.setStatus(url, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(url, path);
					if (autoplay && pendingIntent != null) {
						try {
							pendingIntent.send();
						} catch (PendingIntent.CanceledException ignored) {
						}
					}
					return true;
				}
			}

			// The status becomes QUEUED before the downloader starts. The directory is created if
			// missing, and the new file name is stored before getPath is called, so TO_PATH points
			// at the new file.
			if (AudioPrefs.isStorageAvailable()) {
				cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
				new File(cacheMap.getCacheDir()).mkdirs();
				String fileName = cacheMap.createFileName(url);
				cacheMap.setFileName(url, fileName);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.ixlerel.dev28802.app918679.extra.FROM_URI", url);
				intent.putExtra("com.ixlerel.dev28802.app918679.extra.TO_PATH", cacheMap.getPath(url));
				intent.putExtra("com.ixlerel.dev28802.app918679.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.ixlerel.dev28802.app918679.extra.AUTOPLAY", autoplay);
				// The downloader sends this name back, which lets the receivers tell whether a
				// result belongs to the current cache file or to another one.
				intent.putExtra("com.ixlerel.dev28802.app918679.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.ixlerel.dev28802.app918679.extra.TIMESTAMP", System.currentTimeMillis());
				if (pendingIntent != null) {
					intent.putExtra("com.ixlerel.dev28802.app918679.extra.AUTOPLAY_INTENT", pendingIntent);
				}
				// The downloader is always sent OVERWRITE false; the overwrite argument only
				// decides whether the cache check above is skipped.
				intent.putExtra("com.ixlerel.dev28802.app918679.extra.OVERWRITE", false);
				// The downloader is asked to reject responses of these types, here text/html.
				ArrayList<String> mimeTypes = new ArrayList<>();
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.ixlerel.dev28802.app918679.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				// The notification (and the active count) is raised only for a download really started.
				showForegroundNotification(getNotificationBuilder()
										.setContentText("")
										.build());
				// The URL is added after the downloader starts; a DOWNLOADING broadcast adds it
				// again, and the set ignores the duplicate.
				startService(intent);
				addPendingDownload(url);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items get a CANCEL intent. The downloader's CANCELLED broadcast
	 * then sets the status and lowers the count in FileDownloaderReceiver.
	 */
	public final void cancelDownload(String url) {
		if (cacheMap != null && url != null && url.length() > 0) {
			CacheItem.CacheState status = cacheMap.getStatus(url);
			if (status == CacheItem.CacheState.QUEUED ||
					status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.ixlerel.dev28802.app918679.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.ixlerel.dev28802.app918679.extra.FROM_URI", url);
				intent.putExtra("com.ixlerel.dev28802.app918679.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.ixlerel.dev28802.app918679.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true for any item the map marks as cached, even when its path is empty or the
	 * asynchronous delete later fails; that outcome arrives only as a DELETED or ERROR broadcast.
	 * A file already gone from disk just clears the cached flag and sets the status to READY.
	 */
	public final boolean deleteCachedItem(String fileName) {
		if (cacheMap != null && fileName != null && fileName.length() > 0
				&& AudioPrefs.isStorageAvailable()) {
			if (cacheMap.isCached(fileName)) {
				final String filePath = cacheMap.getPath(fileName);
				if (filePath != null && filePath.length() > 0) {
					if (new File(filePath).exists()) {
						new DeleteFileTask(new DeleteFileTask.Callback() {
							@Override
							public void onResult(boolean success) {
								if (success) {
									cacheMap.setCached(fileName, false);
									cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
									broadcastDeleted(fileName, filePath);
								} else {
									broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
								}
							}
						}).execute(filePath);
					} else {
						cacheMap.setCached(fileName, false);
						cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * This getter and the ones below return "", false or CacheItem.empty() while cacheMap is null,
	 * which is the case after onDestroy.
	 */
	public final String getCachePath() {
		if (cacheMap != null) {
			return cacheMap.getCacheDir();
		}
		return "";
	}

	public final String getCacheFileName(String key) {
		if (cacheMap != null) {
			return cacheMap.getFileName(key);
		}
		return "";
	}

	public final boolean isCached(String key) {
		if (cacheMap != null) {
			return cacheMap.isCached(key);
		}
		return false;
	}

	public final boolean isTracked(String key) {
		if (cacheMap != null) {
			return cacheMap.hasItem(key);
		}
		return false;
	}

	public final CacheItem getCacheItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	public final String getFilePath(String key) {
		if (cacheMap != null) {
			return cacheMap.getPath(key);
		}
		return "";
	}

	/**
	 * Asks AudioCacheLoader to load fileName in MERGE_AND_DELETE mode, unless the file is flagged
	 * as not found or is the current file; AudioCacheLoaderReceiver finishes the merge. A null
	 * fileName throws a NullPointerException.
	 */
	public final void mergeAndDeleteFile(String fileName) {
		if (fileName.length() > 0) {
			boolean wasAlreadyMissing = false;
			if (fileName.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null) {
					wasAlreadyMissing = prefs.getBoolean("notfound_" + fileName, false);
				}
			}
			if (!wasAlreadyMissing) {
				if (!fileName.equals(currentFileName)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.ixlerel.dev28802.app918679.extra.FILENAME", fileName);
					intent.putExtra("com.ixlerel.dev28802.app918679.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Choosing the current file does nothing. With no current file yet, the switch merges the
	 * items tracked so far into the new file's map. Otherwise the current map is registered and
	 * saved under its own name first, then the switch happens without merging. A null path throws.
	 */
	public final void selectCacheFile(String path) {
		if (path.length() > 0) {
			if (cacheMap != null) {
				if (path.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchCacheFile(path, true);
					return;
				} else {
					putCacheMap(currentFileName, cacheMap);
					persistCache(currentFileName);
				}
			}
			switchCacheFile(path, false);
		}
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Returning true asks Android to call onRebind when clients bind again after all of them have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * The channel id "audio_cache" must match the id used in getNotificationBuilder; channels
	 * exist only from Android O on, so older versions skip this.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Keeps a map already created by the field initializer, and replaces only a null or EMPTY
		// one.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap =
					new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		cacheMap.statusListener = statusListener;

		// Each receiver is registered only once, and the null checks below let onDestroy and a
		// later onCreate pair up.
		if (downloaderReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.ixlerel.dev28802.app918679.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev28802.app918679.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ixlerel.dev28802.app918679.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixlerel.dev28802.app918679.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev28802.app918679.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}

		}
		if (saverReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.ixlerel.dev28802.app918679.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ixlerel.dev28802.app918679.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev28802.app918679.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// A fresh saver receiver cannot have a save running, so the guard name is reset.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.ixlerel.dev28802.app918679.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev28802.app918679.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.ixlerel.dev28802.app918679.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev28802.app918679.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.ixlerel.dev28802.app918679.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.ixlerel.dev28802.app918679.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev28802.app918679.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are unregistered first, so no result reaches this instance after destruction.
	 * saveIfChanged must run before cacheMap is set to null: startSaving publishes the map in the
	 * static table, where the saver can still find it. Detaching the listeners stops that map from
	 * calling back into this service.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Expects a non-null intent with an action. START_NOT_STICKY tells Android not to restart the
	 * service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.ixlerel.dev28802.app918679.AudioCache.action.START")) {
			// Nothing to do
		} else {
			// An empty or missing FILENAME falls back to the current file; with ONLY_IF_CHANGED
			// set, the save runs only if hasUnsavedChanges is true.
			if (action.equals("com.ixlerel.dev28802.app918679.AudioCache.action.SAVE_CACHE")) {
				String fileName = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.FILENAME");
				if ((fileName == null || fileName.length() == 0)
						&& currentFileName != null && currentFileName.length() > 0) {
					fileName = currentFileName;
				}
				boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev28802.app918679.extra.ONLY_IF_CHANGED", false);
				if (!onlyIfChanged || hasUnsavedChanges()) {
					persistCache(fileName);
				}
			} else if (action.equals("com.ixlerel.dev28802.app918679.AudioCache.action.LOAD_CACHE")) {
				String fileName = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.FILENAME");
				if ((fileName == null || fileName.length() == 0)
						&& currentFileName != null && currentFileName.length() > 0) {
					fileName  = currentFileName;
				}
				loadFile(fileName);
			} else if (action.equals("com.ixlerel.dev28802.app918679.AudioCache.action.SET_ITEM")) {
				// Nothing to do
			} else if (action.equals("com.ixlerel.dev28802.app918679.AudioCache.action.DOWNLOAD")) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev28802.app918679.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev28802.app918679.extra.AUTOPLAY", false);
				PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev28802.app918679.extra.AUTOPLAY_INTENT");
				startDownload(fromUri, overwrite, autoplay, autoplayIntent);
			} else if (action.equals("com.ixlerel.dev28802.app918679.AudioCache.action.DELETE")) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.FROM_URI");
				deleteCachedItem(fromUri);
			}
		}

		return START_NOT_STICKY;
	}

	/**
	 * Applies FileDownloader results to the current map when the result names the current cache
	 * file or the URL is already tracked there, and hands completed downloads for other cache
	 * files to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String bundleFileName = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.AUDIO_CACHE_FILENAME");
			// False when the download was started for another cache file, or when no cache file
			// name came with the result.
			boolean currentCacheUpdate = bundleFileName != null && bundleFileName.equals(currentFileName);

			if ("com.ixlerel.dev28802.app918679.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String originalFile = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.FROM_URI");
				if (originalFile != null && originalFile.length() > 0) {
					// The URL is counted as pending here as well, so the end of this download
					// lowers activeDownloads; the event is then sent on as AudioCache DOWNLOADING
					// with the same URI and path.
					if (currentCacheUpdate || cacheMap.hasItem(originalFile)) {
						String destPath = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.TO_PATH");
						cacheMap.setStatus(originalFile, CacheItem.CacheState.DOWNLOADING);
						addPendingDownload(originalFile);
						Intent newIntent = new Intent();
						newIntent.setAction("com.ixlerel.dev28802.app918679.AudioCache.broadcast.DOWNLOADING");
						newIntent.addCategory("android.intent.category.DEFAULT");
						newIntent.putExtra("com.ixlerel.dev28802.app918679.extra.FROM_URI", originalFile);
						newIntent.putExtra("com.ixlerel.dev28802.app918679.extra.TO_PATH", destPath);
						localBroadcastManager.sendBroadcast(newIntent);
					}
				}
			}
			if ("com.ixlerel.dev28802.app918679.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String file = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.FROM_URI");
				if (file != null && file.length() > 0) {
					if (currentCacheUpdate || cacheMap.hasItem(file)) {
						String toPath = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.TO_PATH");
						// The item is marked cached and DOWNLOADED before autoplay fires and
						// before the DOWNLOADED broadcast, so listeners see the final state.
						cacheMap.setCached(file, true);
						cacheMap.setStatus(file, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev28802.app918679.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev28802.app918679.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// Read before the URL is removed from the pending set below, because
						// removing it first would make isPending false.
						boolean wasForeground = currentCacheUpdate || isPending(file);
						if (pendingDownloads != null) {
							pendingDownloads.remove(file);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(file, toPath);
						// For example, with two downloads running activeDownloads is 2: the first
						// completion leaves 1 and the service stays in the foreground, and the
						// second leaves 0, which saves the changes and removes the notification.
						if (wasForeground) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// The download belongs to another cache file, so update that file in the background.
					if (!currentCacheUpdate) {
						// Runs whenever the result names another cache file, even if the same URL
						// was also updated in the current map above. All original extras are
						// copied, so the updater sees AUTOPLAY and AUTOPLAY_INTENT, and KEY and
						// PATH are added for it.
						String toPath = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.TO_PATH");
						if (bundleFileName != null && bundleFileName.length() > 0
								&& file != null && file.length() > 0
								&& toPath != null && toPath.length() > 0) {

							Intent serviceIntent = new Intent("com.ixlerel.dev28802.app918679.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								serviceIntent.putExtras(intent.getExtras());
							}
							serviceIntent.putExtra("com.ixlerel.dev28802.app918679.extra.AUDIO_CACHE_FILENAME", bundleFileName);
							serviceIntent.putExtra("com.ixlerel.dev28802.app918679.extra.KEY", file);
							serviceIntent.putExtra("com.ixlerel.dev28802.app918679.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
						}
					}
				}
			}
			else if ("com.ixlerel.dev28802.app918679.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// A progress report only updates the shared notification and changes no item
				// state.
				String fromUri = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (currentCacheUpdate || cacheMap.hasItem(fromUri)) {
						long progressBytes = intent.getLongExtra("com.ixlerel.dev28802.app918679.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("com.ixlerel.dev28802.app918679.extra.TOTAL_BYTES", 0L);
						String fileName = "";
						String toPath = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.TO_PATH");
						if (toPath != null) {
							fileName = toPath;
							// Keeps the last path segment, for example "/files/cache/abc.mp3"
							// becomes "abc.mp3"; a backslash is searched only when there is no
							// slash, and a name with neither is shown whole.
							int idx = fileName.lastIndexOf('/');
							if (idx < 0) {
								idx = fileName.lastIndexOf('\\');
							}
							if (idx >= 0) {
								fileName = fileName.substring(idx+1);
							}
						}
						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						// Uses the same id as startForeground, so this replaces the foreground
						// notification's content instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.ixlerel.dev28802.app918679.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// The status is always set to CANCELLED, but the count is lowered only for
				// downloads this service counted or that belong to the current file.
				String fileName = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (currentCacheUpdate || cacheMap.hasItem(fileName)) {
						cacheMap.setStatus(fileName, CacheItem.CacheState.CANCELLED);
						if (currentCacheUpdate || isPending(fileName)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fileName);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.ixlerel.dev28802.app918679.FileDownloader.broadcast.ERROR".equals(action)) {
				// A downloader message is forwarded with the file; without one, the generic
				// broadcastError is sent. The count is then lowered in the same way as for a
				// cancel.
				String fileName = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (currentCacheUpdate || cacheMap.hasItem(fileName)) {
						cacheMap.setStatus(fileName, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent newIntent = new Intent();
							newIntent.setAction("com.ixlerel.dev28802.app918679.AudioCache.broadcast.ERROR");
							newIntent.addCategory("android.intent.category.DEFAULT");
							newIntent.putExtra("com.ixlerel.dev28802.app918679.extra.FILE", fileName);
							newIntent.putExtra("com.ixlerel.dev28802.app918679.extra.ERROR_MESSAGE", errorMessage);
							localBroadcastManager.sendBroadcast(newIntent);
						} else {
							broadcastError();
						}

						if (currentCacheUpdate || isPending(fileName)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fileName);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on results for savingFileName, so results of older saves are ignored. All three
	 * outcomes clear savingFileName and then load pendingFileName if one is waiting.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev28802.app918679.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.FILENAME");
				if (key != null && key.equals(savingFileName)) {
					// Stamping the save time makes hasUnsavedChanges false until the next change
					// is stamped.
					lastSaveTime = System.currentTimeMillis();
					Intent newIntent = new Intent();
					newIntent.setAction("com.ixlerel.dev28802.app918679.AudioCache.broadcast.SAVED");
					newIntent.addCategory("android.intent.category.DEFAULT");
					newIntent.putExtra("com.ixlerel.dev28802.app918679.extra.FILENAME", key);
					localBroadcastManager.sendBroadcast(newIntent);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						// loadFile clears pendingFileName only when it actually starts the load,
						// so the extra reset also clears it when loadFile skipped the name because
						// it was already loading.
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.ixlerel.dev28802.app918679.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.FILENAME");
				if (key != null && key.equals(savingFileName)) {

					broadcastCancelled(key);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.ixlerel.dev28802.app918679.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. Merge-mode results are folded into the current file, and a
	 * normal load is applied only if its file is still current.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev28802.app918679.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String key = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.FILENAME");
				if (key != null && key.length() > 0) {
					// The map registered under key absorbs the current map and becomes the current
					// map under currentFileName. The file of that name in the app's private files
					// directory is then deleted, flagged as not found and removed from the static
					// table, so this merge runs once. Stamping lastChangeTime makes the merged
					// result count as unsaved.
					if (intent.getBooleanExtra("com.ixlerel.dev28802.app918679.extra.MERGE_AND_DELETE", false)) {
						boolean ok = false;
						if (key != null && key.length() > 0 && !key.equals(currentFileName)) {
							AudioCacheMap merged = getCacheMap(key);
							if (merged != null) {
								merged.deleteListener = deleteListener;
								merged.statusListener = statusListener;
								if (merged != cacheMap && cacheMap != null) {
									merged.mergeFrom(cacheMap);
								}
								cacheMap = merged;
								putCacheMap(currentFileName, cacheMap);

								File file = getFileStreamPath(key);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									new DeleteFileTask(new DeleteFileTask.Callback() {
										@Override
										public void onResult(boolean result) {
											// The result of deleting the merged file is ignored.
										}
									}).execute(path);
								}
								markFileNotFound(AudioCacheService.this, key);
								if (key != null && key.length() > 0 && audioCacheMaps != null) {
									audioCacheMaps.remove(key);
								}
								ok = true;
							}
						}
						if (ok) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(key);
						}
						return;
					}
					// switchCacheFile finds the map the loader registered and merges the in-memory
					// map into it, so changes made during the load are kept. A LOADED result for a
					// file that is no longer current is ignored.
					if (key.equals(currentFileName)) {
						switchCacheFile(key, true);
						if (key.equals(pendingFileName)) {
							pendingFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(key);
						loadingFileName = "";
					}
				}
			}
			else if ("com.ixlerel.dev28802.app918679.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.FILENAME");
				if (key != null && key.equals(loadingFileName)) {
					broadcastCancelled(key);
					loadingFileName = "";
				}
			}
			else if ("com.ixlerel.dev28802.app918679.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.FILENAME");
				if (intent.getBooleanExtra("com.ixlerel.dev28802.app918679.extra.MERGE_AND_DELETE", false)) {
					markFileNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if ("com.ixlerel.dev28802.app918679.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.FILENAME");
				// Errors from merge-mode loads are dropped without any broadcast.
				if (!intent.getBooleanExtra("com.ixlerel.dev28802.app918679.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of AudioCacheUpdater, which records a finished download in a cache file
	 * other than the current one. The count is lowered only for URLs still pending, while the
	 * DOWNLOADED broadcast and the autoplay intent follow a SAVED result in either case.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev28802.app918679.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev28802.app918679.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev28802.app918679.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// The downloader receiver may already have removed this URL when it was also
					// tracked in the current map, and then it is not counted twice.
					boolean wasForeground = isPending(fromUri);
					if (wasForeground) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			else if ("com.ixlerel.dev28802.app918679.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// A cancelled or failed update only releases the count for a pending URL and sends
				// no broadcast of its own.
				String fromUri = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					boolean wasForeground = isPending(fromUri);
					if (wasForeground) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.ixlerel.dev28802.app918679.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					boolean wasForeground = isPending(fromUri);
					if (wasForeground) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
