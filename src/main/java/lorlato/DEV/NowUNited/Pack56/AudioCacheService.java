package lorlato.DEV.NowUNited.Pack56;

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

// base AudioCacheApi service: keeps the current cache map and drives downloads, deletes, loads and saves
public class AudioCacheService extends Service implements AudioCacheApi {

	// constants

	// audio_cache notification channel ID
	static final String AUDIOMANAGER_CHANNEL_ID = "audio_cache";

	// prefix of the shared preference keys that mark a cache file as not found
	private final static String KEY_NOT_FOUND_PREFIX = "notfound_";

	// fields

	// local broadcasts to and from the loader, saver, updater and downloader services and the UI
	LocalBroadcastManager broadcastManager;

	// filename of the current cache
	String currentFilename = "";

	// filename waiting to be loaded once the running save has finished
	private String queuedFilename = "";

	// most recent filename sent to AudioCacheLoader
	private String loadingFilename;

	// most recent filename sent to AudioCacheSaver
	private String savingFilename;

	// time of most recent change to cache
	private long lastChangeTime;

	// time of most recent save
	private long lastSaveTime;

	// builder of the ongoing download notification
	private NotificationCompat.Builder notificationBuilder;

	// NotificationManager instance for host Service context
	private NotificationManager notificationManager;

	// urls that are queued or downloading
	private Set<String> pendingUrls;

	// cache maps by filename, shared with the loader and saver services
	private static Map<String, AudioCacheMap> cacheMaps;

	// count of active downloads; the service leaves the foreground when it drops to zero
	private int activeDownloads;

	// StatusListener client callback
	private AudioCacheApi.StatusListener statusListener;

	// listen for SAVED/ERROR/CANCELLED broadcasts from AudioCacheSaver
	private AudioCacheSaverReceiver saverReceiver;

	// listen for LOADED/FILE_NOT_FOUND/ERROR/CANCELLED broadcasts from AudioCacheLoader
	private AudioCacheLoaderReceiver loaderReceiver;

	// listen for SAVED/ERROR/CANCELLED broadcasts from AudioCacheUpdater
	private AudioCacheUpdaterReceiver updaterReceiver;

	// listen for DOWNLOADING/PROGRESS/DOWNLOADED/ERROR/CANCELLED broadcasts from FileDownloader
	private FileDownloaderReceiver downloaderReceiver;

	// reports the result of a cache map's file deletes
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		// Reports through the same broadcasts as deleteCache: DELETED on success, otherwise ERROR
		// naming the path.
		@Override
		public final void onDeleteResult(String itemKey, String path, boolean ret) {
			if (ret) {
				broadcastDeleted(itemKey, path);
				return;
			}
			broadcastErrorMessage(itemKey, getString(R.string.unable_to_delete_file, path));
		}
	};

	// map implementation used to host cache data
	AudioCacheMap currentCache = new AudioCacheMap(deleteListener);

	// status changes of the current cache: sets lastChangeTime, broadcasts the change and
	// passes it on to the client listener
	private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
		@Override
		public final void onStatusChange(final String key, final CacheItem.CacheStatus status) {
			// Every status change marks the cache as changed, and that is what hasUnsavedChanges
			// and saveIfNeeded test.
			lastChangeTime = System.currentTimeMillis();

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("lorlato.DEV.NowUNited.Pack56.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.STATUS", status.name());
			broadcastIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcastIntent);

			// update client listener
			if (statusListener != null) {
				statusListener.onStatusChange(key, status);
			}
		}
	};

	// methods

	public static void registerCacheMap(String filename, AudioCacheMap map) {
		// return if no filename to key map with
		if ( (filename == null) || (filename.length() <= 0) ) {
			return;
		}

		// allocate map list
		if (cacheMaps == null) {
			// The registry is static, so maps outlive the service instance and are shared by every
			// instance.
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}

		if (cacheMaps != null) {
			// add passed AudioCacheMap
			if (map != null) {
				cacheMaps.put(filename, map);
			}
			// remove bindings for filename if map param is null
			else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Reads the not-found flag of a cache file from the "AudioCacheService" preferences. For
	 * "a.cache" the key is "notfound_a.cache", and the result is false when the flag is unset.
	 */
	static boolean isNotFound(Context context, String filename) {
		boolean notFound = false;

		// filename must not be null. An empty name always reads as found.
		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean(KEY_NOT_FOUND_PREFIX + filename, false);
			}
		}

		return notFound;
	}

	/**
	 * Sets the flag through apply, which writes in the background. Null or empty names are
	 * ignored.
	 */
	private static void markNotFound(Context context, String filename) {
		if ( (filename != null) && (filename.length() > 0) ) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean(KEY_NOT_FOUND_PREFIX + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty filename, or when nothing is registered under it.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap ret = null;

		// return if no filename to key map with
		if ( (filename != null) && (filename.length() > 0) ) {
			// lookup AudioCacheMap
			if (cacheMaps != null) {
				ret = cacheMaps.get(filename);
			}
		}

		return ret;
	}

	/**
	 * Saves the current cache under currentFilename only when a status has changed since the last
	 * successful save.
	 */
	private void saveIfNeeded() {
		if (!hasUnsavedChanges()) {
			return;
		}

		startSave(currentFilename, currentCache);
	}

	private void startSave(String filename, AudioCacheMap map) {
		// Only one save per filename runs at a time. savingFilename is cleared by the saver
		// receiver on SAVED, CANCELLED or ERROR.
		if ( (filename == null) || (filename.length() <= 0) || (map == null) || filename.equals(savingFilename) ) {
			return;
		}

		Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
		// the saver looks the map up in the registry by filename
		registerCacheMap(filename, map);
		intent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.FILENAME", filename);
		savingFilename = filename;
		// On Android O and later, a service started this way has to call startForeground itself
		// shortly after it starts.
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Both values are System.currentTimeMillis times. Any status change after the last SAVED
	 * broadcast counts as unsaved. A saver ERROR or CANCELLED leaves lastSaveTime unchanged.
	 */
	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Built once and then reused. setOnlyAlertOnce keeps repeated progress updates from alerting
	 * again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIOMANAGER_CHANNEL_ID)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	// hands a finished download that belongs to another cache file to AudioCacheUpdater
	private void startUpdater(String cacheFilename, String key, String path, Intent source) {
		if ( (cacheFilename == null) || cacheFilename.isEmpty() || (key == null) || key.isEmpty()
				|| (path == null) || path.isEmpty() ) {
			return;
		}

		Intent updateIntent = new Intent("lorlato.DEV.NowUNited.Pack56.AudioCacheUpdater.action.SET_DOWNLOADED",
				null, getApplicationContext(), AudioCacheUpdater.class);
		if (source != null) {
			// The source extras are copied first so the cache filename, key and path put after
			// them override any extras of the same name.
			updateIntent.putExtras(source.getExtras());
		}
		updateIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.AUDIO_CACHE_FILENAME", cacheFilename);
		updateIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.KEY", key);
		updateIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.PATH", path);
		ContextCompat.startForegroundService(this, updateIntent);
	}

	/**
	 * The set is created on first use and dropped when it empties, so null means nothing is
	 * pending.
	 */
	private void addPending(String url) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	private void removePending(String url) {
		if (pendingUrls != null) {
			pendingUrls.remove(url);
			if (pendingUrls.isEmpty()) {
				pendingUrls = null;
			}
		}
	}

	// one download less; saves and leaves the foreground when none are left
	private void downloadFinished() {
		// Clamped at zero. A negative count would let a later download leave the foreground while
		// another one is still active.
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			// Once no downloads are left, unsaved changes are saved and stopForeground(true)
			// removes the download notification.
			saveIfNeeded();
			stopForeground(true);
		}
	}

	/**
	 * Sends an empty FILE extra, so listeners cannot tell which item failed.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("lorlato.DEV.NowUNited.Pack56.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastErrorMessage(String filename, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("lorlato.DEV.NowUNited.Pack56.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.FILE", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("lorlato.DEV.NowUNited.Pack56.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(String url, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("lorlato.DEV.NowUNited.Pack56.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.FROM_URI", url);
		broadcastIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloaded(String url, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("lorlato.DEV.NowUNited.Pack56.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.FROM_URI", url);
		broadcastIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("lorlato.DEV.NowUNited.Pack56.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void saveCache(String filename) {
		startSave(filename, currentCache);
	}

	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent onDownloadedIntent) {
		// return true if url is already queued or downloading
		if (isPending(fromUri)) {
			return true;
		}

		// keep the service in the foreground while downloads are active
		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		// The count goes up before any check, so every early exit below has to call
		// downloadFinished to undo it. The pending check above returns before this, so asking
		// twice for the same url counts it only once.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);

		// Undoes the count taken above when there is no map.
		if (currentCache == null) {
			downloadFinished();
			return false;
		}

		if ( (fromUri != null) && (fromUri.length() > 0) ) {
			// return true if the file is already in the cache and may not be overwritten
			if (!overwrite && currentCache.isCached(fromUri)) {
				String filePath = currentCache.getFilePath(fromUri);
				File file = new File(filePath);

				// A cached entry whose file is gone falls through and is downloaded again.
				if (file.exists()) {
					currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("lorlato.DEV.NowUNited.Pack56.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.TO_PATH", filePath);
					broadcastManager.sendBroadcast(broadcastIntent);

					downloadFinished();
					return true;
				}
			}

			// If storage is not writable, the request ends at downloadFinished below and returns
			// false.
			if (StorageHelper.isWritable()) {
				// flag as queued
				currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

				// create the cache directory and pick the file path of the download
				File contentDir = new File(currentCache.getDirectory());
				contentDir.mkdirs();
				String toPath = currentCache.newFilePath(fromUri);
				// The path is stored in the map before the downloader starts, so from then on the
				// item points at the new file.
				currentCache.setFilePath(fromUri, toPath);

				// start download
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.FROM_URI", fromUri);
				intent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.TO_PATH", currentCache.getFilePath(fromUri));
				intent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.AUTOPLAY", autoplay);
				// the downloader's broadcasts carry this filename back to tell which cache they belong to
				intent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.TIMESTAMP", System.currentTimeMillis());
				if (onDownloadedIntent != null) {
					intent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.AUTOPLAY_INTENT", onDownloadedIntent);
				}
				intent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.OVERWRITE", false);
				ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra("lorlato.DEV.NowUNited.Pack56.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

				startService(intent);
				// The DOWNLOADING broadcast adds the url again, and the set keeps a single copy.
				addPending(fromUri);
				return true;
			}
		}

		// can't start
		downloadFinished();
		return false;
	}

	final boolean isPending(String filename) {
		return (pendingUrls != null) && (filename != null) && pendingUrls.contains(filename);
	}

	final void loadCache(String filename) {
		// don't start a new load while one is in progress or no filename was passed in
		if ( (filename == null) || (filename.length() <= 0) || filename.equals(loadingFilename) ) {
			return;
		}

		// wait for the running save of the file; the saver's receiver starts the load
		if (filename.equals(savingFilename)) {
			queuedFilename = filename;
			return;
		}

		// start loading the cache
		Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		intent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(intent);
		// clear queue entry if it was set
		if (filename.equals(queuedFilename)) {
			queuedFilename = "";
		}
	}

	final void switchCache(String newFilename, boolean mergeCurrent) {
		// grab existing map or allocate and load one if this is the first time it has been asked for
		AudioCacheMap map = getCacheMap(newFilename);
		if (map == null) {
			currentCache = new AudioCacheMap(deleteListener);
			currentCache.statusListener = cacheStatusListener;

			// put the newly created map into cacheMaps
			registerCacheMap(newFilename, currentCache);

			// load the cache
			loadCache(newFilename);
		}
		else {
			map.deleteListener = deleteListener;
			map.statusListener = cacheStatusListener;

			// carry over the items of the cache in use
			if (mergeCurrent && (currentCache != null) && (map != currentCache)) {
				map.mergeFrom(currentCache);
			}
			currentCache = map;
		}

		currentFilename = newFilename;
	}

	public final void setStatus(String key, CacheItem.CacheStatus status) {
		if (currentCache != null) {
			currentCache.setStatus(key, status);
		}
	}

	public final void setProgress(String key, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(key, progress);
		}
	}

	public final void setEvictable(String key, boolean evictable) {
		if (currentCache != null) {
			currentCache.setEvictable(key, evictable);
		}
	}

	// implementation of AudioCacheApi interface

	public final CacheItem getItem(String key) {
		if (currentCache != null) {
			return currentCache.getItem(key);
		}
		// Without a map, lookups answer with an empty item, false or "".
		return CacheItem.empty();
	}

	public final boolean hasItem(String key) {
		return (currentCache != null) && currentCache.contains(key);
	}

	public final boolean isCached(String key) {
		return (currentCache != null) && currentCache.isCached(key);
	}

	public final String getFilePath(String key) {
		return (currentCache != null) ?
			currentCache.getFilePath(key) :
			"";
	}

	public final boolean download(String url) {
		// Same as a DOWNLOAD intent with no overwrite, no autoplay and no callback.
		return startDownload(url, false, false, null);
	}

	/**
	 * Returns true whenever the url is cached: after an asynchronous delete is started, when there
	 * was no file, or when the path is empty. The outcome of the asynchronous delete arrives later
	 * as DELETED or ERROR. Returns false without a cache, for a null or empty url, when storage is
	 * not writable, or when the url is not cached.
	 */
	public final boolean deleteCache(final String fromUri) {
		if (currentCache != null) {
			if ( (fromUri != null) && (fromUri.length() > 0) && StorageHelper.isWritable() ) {
				if (currentCache.isCached(fromUri)) {
					final String filePath = currentCache.getFilePath(fromUri);
					if ( (filePath != null) && (filePath.length() > 0) ) {
						File file = new File(filePath);
						if (file.exists()) {
							new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public final void onDeleteFinished(boolean success) {
									if (success) {
										currentCache.setEvictable(fromUri, false);
										currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
										broadcastDeleted(fromUri, filePath);
										return;
									}
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
								}
							}).execute(filePath);
							return true;
						}
						// With no file on disk, the item is reset directly, the same as after a
						// successful delete.
						currentCache.setEvictable(fromUri, false);
						currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
					}

					return true;
				}
			}
		}

		return false;
	}


	// Binder service lifecycle overrides

	@Override
	public IBinder onBind(Intent intent) {
		IBinder ret = new ServiceBinder<AudioCacheService>(this);
		return ret;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// create notification channel for the download notification
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
				AUDIOMANAGER_CHANNEL_ID,
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			// Low importance, hidden on the lock screen, with no badge, lights or vibration.
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// create map if none was set
		if ( (currentCache == null) || (currentCache == AudioCacheMap.EMPTY) ) {
			currentCache = new AudioCacheMap(deleteListener);
		}
		currentCache.statusListener = cacheStatusListener;

		// register FileDownloaderReceiver to process FileDownloader broadcasts
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("lorlato.DEV.NowUNited.Pack56.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("lorlato.DEV.NowUNited.Pack56.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("lorlato.DEV.NowUNited.Pack56.FileDownloader.broadcast.PROGRESS");
			filter.addAction("lorlato.DEV.NowUNited.Pack56.FileDownloader.broadcast.CANCELLED");
			filter.addAction("lorlato.DEV.NowUNited.Pack56.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// register saverReceiver to process AudioCacheSaver broadcasts
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("lorlato.DEV.NowUNited.Pack56.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("lorlato.DEV.NowUNited.Pack56.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("lorlato.DEV.NowUNited.Pack56.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Reset at registration so no old filename blocks a save. loadingFilename is reset
				// the same way below.
				savingFilename = "";
			}
		}

		// register loaderReceiver to process AudioCacheLoader broadcasts
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("lorlato.DEV.NowUNited.Pack56.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("lorlato.DEV.NowUNited.Pack56.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("lorlato.DEV.NowUNited.Pack56.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("lorlato.DEV.NowUNited.Pack56.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		// register updaterReceiver to process AudioCacheUpdater broadcasts
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("lorlato.DEV.NowUNited.Pack56.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("lorlato.DEV.NowUNited.Pack56.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("lorlato.DEV.NowUNited.Pack56.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// unregister receiver that listens for downloader broadcasts
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		// unregister receiver that listens for saver broadcasts
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		// unregister receiver that listens for loader broadcasts
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		// unregister receiver that listens for updater broadcasts
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs after the saver receiver is gone and savingFilename is cleared, so startSave is not
		// skipped, but this instance does not receive the outcome.
		saveIfNeeded();

		// clear AudioCacheService references to current AudioCacheMap
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start intent must carry an action. A null intent or action throws here.
		String action = intent.getAction();
		if (action.equals("lorlato.DEV.NowUNited.Pack56.AudioCache.action.START")) {
			// started without a command, nothing to do
		}
		else if (action.equals("lorlato.DEV.NowUNited.Pack56.AudioCache.action.SAVE_CACHE")) {
			String filenameExtra = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.FILENAME");

			String filename = null;

			// fall back to the current filename if none was passed
			if ( ((filenameExtra == null) || (filenameExtra.length() == 0)) &&
				(currentFilename != null) && (currentFilename.length() > 0) ) {
				filename = currentFilename;
			}
			else {
				filename = filenameExtra;
			}

			// ONLY_IF_CHANGED skips the save when nothing has changed since the last successful
			// save.
			boolean onlyIfChanged = intent.getBooleanExtra("lorlato.DEV.NowUNited.Pack56.extra.ONLY_IF_CHANGED", false);
			if (onlyIfChanged && !hasUnsavedChanges()) {
				return START_NOT_STICKY;
			}

			saveCache(filename);
		}
		else if (action.equals("lorlato.DEV.NowUNited.Pack56.AudioCache.action.LOAD_CACHE")) {
			String filenameExtra = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.FILENAME");

			String filename = null;

			// fall back to the current filename if none was passed
			if ( ((filenameExtra == null) || (filenameExtra.length() == 0)) &&
				(currentFilename != null) && (currentFilename.length() > 0) ) {
				filename = currentFilename;
			}
			else {
				filename = filenameExtra;
			}

			loadCache(filename);
		}
		else if (action.equals("lorlato.DEV.NowUNited.Pack56.AudioCache.action.SET_ITEM")) {
			// not handled by this service
		}
		else if (action.equals("lorlato.DEV.NowUNited.Pack56.AudioCache.action.DOWNLOAD")) {
			// url of the file to download, also its key in the cache map
			String fromUri = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.FROM_URI");

			boolean overwrite = intent.getBooleanExtra("lorlato.DEV.NowUNited.Pack56.extra.OVERWRITE", false);

			// autoplay flag and PendingIntent to send once the file is there
			boolean autoplay = intent.getBooleanExtra("lorlato.DEV.NowUNited.Pack56.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("lorlato.DEV.NowUNited.Pack56.extra.AUTOPLAY_INTENT");

			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("lorlato.DEV.NowUNited.Pack56.AudioCache.action.DELETE")) {
			deleteCache(intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.FROM_URI"));
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// return true to receive onRebind calls
		return true;
	}

	// receivers

	/*
	broadcast receiver that listens for broadcasts from FileDownloader
	*/
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// downloads started for the current cache carry its filename
			String cacheFilename = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.AUDIO_CACHE_FILENAME");
			// A download started before the last switchCache carries the old filename and is no
			// longer current. It is then followed here only when its url is also a key of the
			// current cache.
			boolean isCurrentCache = ((cacheFilename != null) && cacheFilename.equals(currentFilename));

			if ("lorlato.DEV.NowUNited.Pack56.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String url = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.FROM_URI");
				if ( (url != null) && (url.length() > 0) && (isCurrentCache || currentCache.contains(url)) ) {
					String toPath = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.TO_PATH");

					currentCache.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
					addPending(url);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("lorlato.DEV.NowUNited.Pack56.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.FROM_URI", url);
					broadcastIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}

			if ("lorlato.DEV.NowUNited.Pack56.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String url = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.FROM_URI");
				if ( (url != null) && (url.length() > 0) ) {
					if (isCurrentCache || currentCache.contains(url)) {
						String toPath = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.TO_PATH");

						currentCache.setEvictable(url, true);
						currentCache.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);

						// The autoplay intent is sent right after the status update. A cancelled
						// PendingIntent is ignored.
						if (intent.getBooleanExtra("lorlato.DEV.NowUNited.Pack56.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("lorlato.DEV.NowUNited.Pack56.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// the receiver of the intent is gone
								}
							}
						}

						// Read before removePending, which would make isPending false. A download
						// counts against activeDownloads only if it was started for the current
						// cache or its url is still pending.
						boolean wasPending = isCurrentCache || isPending(url);
						removePending(url);
						broadcastDownloaded(url, toPath);
						if (wasPending) {
							downloadFinished();
						}
					}

					// downloads of another cache file are written into it by AudioCacheUpdater
					if (!isCurrentCache) {
						String toPath = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.TO_PATH");
						startUpdater(cacheFilename, url, toPath, intent);
					}
				}
				return;
			}

			if ("lorlato.DEV.NowUNited.Pack56.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String url = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.FROM_URI");
				if ( (url != null) && (url.length() > 0) && (isCurrentCache || currentCache.contains(url)) ) {
					long progressCount = intent.getLongExtra("lorlato.DEV.NowUNited.Pack56.extra.PROGRESS_BYTES", 0);
					// Both values default to 0 when the extra is missing.
					long fileSize = intent.getLongExtra("lorlato.DEV.NowUNited.Pack56.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.TO_PATH");

					// show only the file name of the target path
					String filename = "";
					// For example, "/x/y/song.mp3" gives "song.mp3". A backslash is looked for
					// only when there is no slash, and a path with neither is shown whole.
					if (toPath != null) {
						int slash = toPath.lastIndexOf('/');
						if (slash < 0) {
							slash = toPath.lastIndexOf('\\');
						}
						filename = ( (slash < 0) ? toPath : toPath.substring(slash + 1) );
					}

					// The shared builder is changed in place, so this progress stays on it for
					// later notifications.
					notificationBuilder = getNotificationBuilder()
						.setContentText(filename)
						.setProgress(
							(int)fileSize,
							(int)progressCount,
							// indeterminate = false
							false);
					Notification notification = notificationBuilder.build();

					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}

			if ("lorlato.DEV.NowUNited.Pack56.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.FROM_URI");
				if ( (fromUri != null) && (fromUri.length() > 0) && (isCurrentCache || currentCache.contains(fromUri)) ) {
					currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
					// The status changes for any url of the current cache, but the count drops
					// only for current-cache or pending downloads.
					if (isCurrentCache || isPending(fromUri)) {
						removePending(fromUri);
						downloadFinished();
					}
				}
				return;
			}

			if ("lorlato.DEV.NowUNited.Pack56.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.FROM_URI");
				if ( (fromUri != null) && (fromUri.length() > 0) && (isCurrentCache || currentCache.contains(fromUri)) ) {
					currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

					String errorMessage = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.ERROR_MESSAGE");
					// Without a message, broadcastError is used, and it names no file.
					if ( (errorMessage != null) && (errorMessage.length() > 0) ) {
						broadcastErrorMessage(fromUri, errorMessage);
					}
					else {
						broadcastError();
					}

					if (isCurrentCache || isPending(fromUri)) {
						removePending(fromUri);
						downloadFinished();
					}
				}
			}
		}
	}

	/*
	broadcast receiver that listens for broadcasts from AudioCacheSaver
	*/
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// save succeeded; start the queued load if there is one
			if ("lorlato.DEV.NowUNited.Pack56.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.FILENAME");

				// Broadcasts for any filename other than the running save are ignored.
				if ( (filename != null) && filename.equals(savingFilename) ) {
					// Only a successful save advances lastSaveTime.
					lastSaveTime = System.currentTimeMillis();

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("lorlato.DEV.NowUNited.Pack56.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);

					savingFilename = "";

					// All three outcomes clear savingFilename and then start the load that was
					// waiting on this save.
					if ( (queuedFilename != null) && (queuedFilename.length() > 0) ) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}

			// handle cancel from AudioCacheSaver
			else if ("lorlato.DEV.NowUNited.Pack56.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.FILENAME");

				if ( (filename != null) && filename.equals(savingFilename) ) {
					broadcastCancelled(filename);

					savingFilename = "";

					if ( (queuedFilename != null) && (queuedFilename.length() > 0) ) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}

			// handle error from AudioCacheSaver
			else if ("lorlato.DEV.NowUNited.Pack56.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.FILENAME");

				if ( (filename != null) && filename.equals(savingFilename) ) {
					broadcastError();

					savingFilename = "";

					if ( (queuedFilename != null) && (queuedFilename.length() > 0) ) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}


	/*
	broadcast receiver that listens for broadcasts from AudioCacheLoader
	*/
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.FILENAME");

			if ("lorlato.DEV.NowUNited.Pack56.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				if ( (filename != null) && (filename.length() > 0) ) {
					// merge the loaded cache into the current one and delete its file
					if (intent.getBooleanExtra("lorlato.DEV.NowUNited.Pack56.extra.MERGE_AND_DELETE", false)) {
						// Nothing is merged when the loaded file is the current one.
						if (!filename.equals(currentFilename)) {
							AudioCacheMap map = getCacheMap(filename);
							if (map != null) {
								map.deleteListener = deleteListener;
								map.statusListener = cacheStatusListener;

								// carry over the items of the cache in use
								if ( (map != currentCache) && (currentCache != null) ) {
									// The items of the map in use go into the loaded map, and the
									// loaded map then becomes the current cache.
									map.mergeFrom(currentCache);
								}
								currentCache = map;

								// The merged map is registered under the current filename, so the
								// next save writes it to the current file and not to the one just
								// loaded.
								registerCacheMap(currentFilename, currentCache);

								// delete the merged cache file
								File audioCacheFile = getFileStreamPath(filename);
								String path = audioCacheFile.getAbsolutePath();
								if (audioCacheFile.exists()) {
									FileDeleteTask task = new FileDeleteTask(
										new FileDeleteTask.DeleteCallback() {
											@Override
											public final void onDeleteFinished(boolean ret) {
												// nothing to report for the merged file
											}
										}
									);
									task.execute(path);
								}

								// the merged file is gone
								markNotFound(AudioCacheService.this, filename);

								// remove cache map
								if ( (filename != null) && (filename.length() > 0) && (cacheMaps != null) ) {
									// The merged file's registry entry is dropped because its map
									// now lives under currentFilename.
									cacheMaps.remove(filename);
								}

								// Marks the merged data as unsaved so the next saveIfNeeded writes
								// it.
								lastChangeTime = System.currentTimeMillis();

								broadcastLoaded(filename);
							}
						}
					}

					else if (filename.equals(currentFilename)) {
						// Picks up the map registered under this filename. If it is a different
						// object from the map in use, the current items are merged into it.
						switchCache(filename, true);

						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}

						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(filename);

						loadingFilename = "";
					}
					else if (filename.equals(loadingFilename)) {
						loadingFilename = "";
					}
				}
			}

			else if ("lorlato.DEV.NowUNited.Pack56.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				if ( (filename != null) && filename.equals(loadingFilename) ) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}

			else if ("lorlato.DEV.NowUNited.Pack56.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				boolean mergeAndDelete = intent.getBooleanExtra("lorlato.DEV.NowUNited.Pack56.extra.MERGE_AND_DELETE", false);

				// For a merge source, a missing file is only recorded. No error is broadcast
				// because the current cache is unaffected.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if ( (filename != null) && filename.equals(loadingFilename) ) {
					broadcastError();

					loadingFilename = "";
				}
			}

			else if ("lorlato.DEV.NowUNited.Pack56.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				boolean mergeAndDelete = intent.getBooleanExtra("lorlato.DEV.NowUNited.Pack56.extra.MERGE_AND_DELETE", false);

				// Load errors of a merge source are ignored.
				if ( !mergeAndDelete && (filename != null) && filename.equals(loadingFilename) ) {
					broadcastError();

					loadingFilename = "";
				}
			}
		}
	}

	/*
	broadcast receiver that listens for broadcasts from AudioCacheUpdater
	*/
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("lorlato.DEV.NowUNited.Pack56.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String url = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.KEY");
				if ( (url != null) && (url.length() > 0) ) {
					String path = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.PATH");

					if (intent.getBooleanExtra("lorlato.DEV.NowUNited.Pack56.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("lorlato.DEV.NowUNited.Pack56.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// the receiver of the intent is gone
							}
						}
					}

					// Same bookkeeping as downloadFinished. Only a url that is still pending
					// counts against activeDownloads.
					if (isPending(url)) {
						// remove from pending urls
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						broadcastDownloaded(url, path);

						// decrement download count
						activeDownloads--;

						// clean up if no downloads remaining
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfNeeded();

							stopForeground(true);
						}
					}
					else {
						// Not pending: the download is reported without touching the count.
						broadcastDownloaded(url, path);
					}
				}
			}

			if ("lorlato.DEV.NowUNited.Pack56.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String url = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.KEY");
				// Only urls that are still pending are counted. Others are ignored.
				boolean processing = ( (url != null) && (url.length() > 0) && isPending(url) );

				if (processing) {
					if (pendingUrls != null) {
						pendingUrls.remove(url);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}

					// decrement download count
					activeDownloads--;

					// clean up if no downloads remaining
					if (activeDownloads <= 0) {
						activeDownloads = 0;

						saveIfNeeded();

						stopForeground(true);
					}
				}
			}

			if ("lorlato.DEV.NowUNited.Pack56.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String url = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.KEY");
				boolean processing = ( (url != null) && (url.length() > 0) && isPending(url) );
				if (processing) {
					if (pendingUrls != null) {
						pendingUrls.remove(url);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}

					// decrement download count
					activeDownloads--;

					// clean up if no downloads remaining
					if (activeDownloads <= 0) {
						activeDownloads = 0;

						saveIfNeeded();

						stopForeground(true);
					}
				}
			}
		}
	}
}
