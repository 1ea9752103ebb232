/*
 * A started service that downloads URLs to files one at a time. Each download is reported by local
 * broadcasts carrying the request's extras: DOWNLOADING and PROGRESS, then DOWNLOADED, CANCELLED
 * or ERROR. A CANCEL only marks an active url, and download checks that mark before starting and
 * before each chunk. The service stops itself after the last queued download, using the newest
 * start id.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// downloads files one after the other; a CANCEL stops the download of its url, running or queued
public class FileDownloader extends Service {

	private static final String PREFIX = "lorlato.DEV.NowUNited.Pack56.";

	/**
	 * A single thread, so downloads run strictly in order and a later request waits for the
	 * earlier ones.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	// urls queued or downloading (a url queued twice stands twice), and those of them to cancel
	private final List<String> activeUrls = new CopyOnWriteArrayList<String>();
	private final Set<String> cancelledUrls = ConcurrentHashMap.newKeySet();

	// the newest start command, set after its url is queued: a stop with an older one leaves the service running
	private volatile int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		final String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
			// A cancel for a url that is not active is ignored. If nothing is active at all, the
			// service stops under the cancel's own start id.
			if (activeUrls.contains(url)) {
				cancelledUrls.add(url);
			}
			else if (activeUrls.isEmpty()) {
				stopSelf(startId);
			}
		}
		else {
			activeUrls.add(url);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					download(intent, url);
					// remove takes out one occurrence, so a second request for the same url still
					// counts as active.
					activeUrls.remove(url);
					cancelledUrls.remove(url);
					// stopSelf with a start id succeeds only if no start command came after that
					// id, so a request delivered meanwhile keeps the service running.
					int newestStartId = lastStartId;
					if (activeUrls.isEmpty()) {
						stopSelf(newestStartId);
					}
				}
			});
		}
		lastStartId = startId;
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// shutdownNow drops the queued downloads and interrupts the running thread.
		executor.shutdownNow();
		super.onDestroy();
	}

	// broadcasts carry back the extras of the download
	private Intent broadcast(String name, Intent job) {
		Intent broadcastIntent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
		broadcastIntent.putExtras(job);
		return broadcastIntent;
	}

	private void download(Intent job, String url) {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		// A request cancelled while still queued ends here without touching the file.
		if (cancelledUrls.contains(url)) {
			broadcastManager.sendBroadcast(broadcast("CANCELLED", job));
			return;
		}
		File file = new File(job.getStringExtra(PREFIX + "extra.TO_PATH"));
		HttpURLConnection connection = null;
		try {
			// An existing file is kept unless OVERWRITE is set; otherwise the request ends in an
			// ERROR broadcast.
			if (file.exists() && !job.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
				throw new IOException("File exists: " + file);
			}
			broadcastManager.sendBroadcast(broadcast("DOWNLOADING", job));

			connection = (HttpURLConnection) new URL(url).openConnection();
			String accept = job.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Status 400 and above becomes an ERROR whose message is the code and reason, for
			// example "404 Not Found".
			if (connection.getResponseCode() >= 400) {
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String mimeType = connection.getContentType();
			ArrayList<String> unacceptable = job.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared; for example, "text/html;
			// charset=UTF-8" is checked as "text/html".
			if ( (mimeType != null) && (unacceptable != null) && unacceptable.contains(mimeType.split(";")[0].trim()) ) {
				throw new IOException("Unacceptable type " + mimeType);
			}

			// total is -1 when the server sends no length, and it is passed on unchanged in every
			// PROGRESS broadcast.
			long total = connection.getContentLengthLong();
			long count = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[65536];
				for (int read; (read = in.read(buffer)) != -1; ) {
					// Cancel is checked before each chunk is written, so at most the chunk already
					// read is dropped.
					if (cancelledUrls.contains(url)) {
						break;
					}
					out.write(buffer, 0, read);
					count += read;
					Intent progress = broadcast("PROGRESS", job);
					progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", count);
					progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
					broadcastManager.sendBroadcast(progress);
				}
			}
			// A cancelled download deletes its partial file before reporting CANCELLED.
			if (cancelledUrls.contains(url)) {
				file.delete();
				broadcastManager.sendBroadcast(broadcast("CANCELLED", job));
				return;
			}
			broadcastManager.sendBroadcast(broadcast("DOWNLOADED", job));
		} catch (IOException e) {
			// Any IOException, including a failed connection or write, is reported with its
			// message, and nothing is retried.
			Intent error = broadcast("ERROR", job);
			error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
			broadcastManager.sendBroadcast(error);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
