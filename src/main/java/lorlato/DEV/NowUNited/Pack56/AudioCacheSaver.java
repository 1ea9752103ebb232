/*
 * Writes a registered cache map to a private file in the background while running as a foreground
 * service, then broadcasts SAVED or ERROR. The map is fetched from AudioCacheService under the
 * same filename that names the file, so it must be registered before the save is requested.
 * AudioCacheUpdater reuses the static save and foregroundNotification.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// saves the cache map registered under a filename to that file in the app's files folder
public class AudioCacheSaver extends IntentService {

	private static final String PREFIX = "lorlato.DEV.NowUNited.Pack56.";

	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	// the saver and the updater are started in the foreground, on the audio cache's notification channel
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, AudioCacheService.AUDIOMANAGER_CHANNEL_ID)
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.build();
	}

	// writes map to filename
	static void save(Context context, String filename, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces the file's contents. The try-with-resources closes the stream,
		// which flushes the buffer even when write throws.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE)))) {
			map.write(out);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(R.id.audio_cache_notification, foregroundNotification(this));
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "SAVED";
		try {
			// A missing map becomes an IOException, so it ends in the same ERROR broadcast as a
			// failed write.
			if (map == null) {
				throw new IOException("No cache map for " + filename);
			}
			save(this, filename, map);
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcastIntent = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		broadcastIntent.putExtra(PREFIX + "extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		stopForeground(true);
	}
}
