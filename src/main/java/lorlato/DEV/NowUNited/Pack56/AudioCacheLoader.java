/*
 * Loads a saved cache file in the background, registers the resulting map with AudioCacheService
 * under the file's name, and reports the outcome by local broadcast. The static load parses the
 * file with AudioCacheMap.read, so it expects the layout AudioCacheMap.write produces.
 * AudioCacheUpdater also calls load directly when no map is registered for a file.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// reads a cache file into a cache map and registers it under the file's name
public class AudioCacheLoader extends IntentService {

	private static final String PREFIX = "lorlato.DEV.NowUNited.Pack56.";

	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	// reads filename; throws FileNotFoundException when there is none
	static AudioCacheMap load(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			map.read(in);
		}
		return map;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The broadcast action ends in LOADED, FILE_NOT_FOUND or ERROR. FileNotFoundException is
		// caught first because it is also an IOException.
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheService.registerCacheMap(filename, load(this, filename));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcastIntent = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		broadcastIntent.putExtra(PREFIX + "extra.FILENAME", filename);
		// The MERGE_AND_DELETE flag is not used here; it is passed back to receivers and defaults
		// to false.
		broadcastIntent.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
