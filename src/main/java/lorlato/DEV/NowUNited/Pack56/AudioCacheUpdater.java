/*
 * Handles only the SET_DOWNLOADED action. It records a finished download's file path, evictable
 * flag and DOWNLOADED status in the named cache file, then saves that file. Any other action does
 * no work and broadcasts ERROR. The broadcast copies every extra of the request, so receivers can
 * tell which key and file it was about.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// marks a finished download as downloaded in the cache file it belongs to, which is not the one in use
public class AudioCacheUpdater extends IntentService {

	private static final String PREFIX = "lorlato.DEV.NowUNited.Pack56.";

	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
		String result = "ERROR";
		if ((PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
			String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra(PREFIX + "extra.KEY");
			try {
				// the file's map when it is loaded, else the file itself
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null) {
					try {
						map = AudioCacheLoader.load(this, filename);
					} catch (FileNotFoundException e) {
						// When there is no file yet, a fresh map is used, so the save creates a
						// file holding just this item.
						map = new AudioCacheMap(null);
					}
				}
				// setFilePath deletes a different file the item pointed to before.
				map.setFilePath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
				map.setEvictable(key, true);
				map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				AudioCacheSaver.save(this, filename, map);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent broadcastIntent = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		stopForeground(true);
	}
}
