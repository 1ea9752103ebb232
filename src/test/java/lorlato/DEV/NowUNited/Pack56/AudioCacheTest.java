/*
 * Exercises AudioCacheService against a local HTTP server, covering download, cancel, delete,
 * save, load and merge. Each test checks the broadcasts and the files left behind. setUp starts a
 * server with three kinds of answer: SONG_SIZE zero bytes as audio, an HTML content type for paths
 * that start with /page, and a slow chunked stream for paths that start with /slow. It also
 * records every cache broadcast in broadcasts. runServices pops each service intent the cache has
 * started. It drives FileDownloader through its controller and runs the saver, loader and updater
 * as intent services, and it keeps any other intent in otherServices. waitUntil repeats
 * runServices with short sleeps, because the server answers on its own thread.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * The package prefix that every action and extra name used here begins with.
     */
    private static final String P = "lorlato.DEV.NowUNited.Pack56.";
    /**
     * The byte count of a normal response. The tests check that a cached file has exactly this
     * length.
     */
    private static final int SONG_SIZE = 100000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * All cache broadcasts in the order received. Tests clear the list before the step they check.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Started intents that runServices does not run, such as the PendingIntent for AudioService
     * that the first test expects.
     */
    private final List<Intent> otherServices = new ArrayList<>();
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    private ServiceController<FileDownloader> downloader;
    /**
     * Incremented for each downloader start command, so every command gets its own start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port. base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 makes HttpServer send the slow answer chunked, with no length given.
            // The other answers announce SONG_SIZE.
            exchange.sendResponseHeaders(200, slow ? 0 : SONG_SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                // The slow path writes 40 blocks of 8192 bytes, 100 ms apart, which takes about
                // four seconds. That leaves time to cancel it mid-download. The other paths write
                // SONG_SIZE bytes once.
                for (int sent = 0; sent < (slow ? 40 : 1); sent++) {
                    out.write(new byte[slow ? 8192 : SONG_SIZE]);
                    out.flush();
                    if (slow) {
                        Thread.sleep(100);
                    }
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Listens for the seven cache actions, each formed as the prefix plus
        // AudioCache.broadcast. plus the name.
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The cache service is created but never started. Tests call its methods directly. The
        // downloader is kept as a controller so that runServices can send it start commands.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        downloader = Robolectric.buildService(FileDownloader.class).create();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // Runs the services the cache starts, as Android would
    private void runServices() {
        Intent next;
        // getNextStartedService removes the intent it returns, so the loop ends once the queue is
        // empty. That includes intents the services queued while this loop was running.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // An intent with no component falls through to otherServices.
            String name = next.getComponent() != null ? next.getComponent().getClassName() : "";
            if (name.equals(FileDownloader.class.getName())) {
                downloader.withIntent(next).startCommand(0, ++startId);
            } else if (name.equals(AudioCacheSaver.class.getName()) || name.equals(AudioCacheLoader.class.getName())
                    || name.equals(AudioCacheUpdater.class.getName())) {
                try {
                    Class<? extends android.app.IntentService> cls = Class.forName(name).asSubclass(android.app.IntentService.class);
                    // handleIntent runs the intent service's work on this thread, so the saver,
                    // loader or updater has finished before the loop goes on.
                    Robolectric.buildIntentService(cls, next).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            } else {
                otherServices.add(next);
            }
        }
        // Idles the main looper so that the broadcasts the services posted are delivered before
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart, which is about ten seconds plus the work done, and
        // then fails the test.
        for (int i = 0; i < 500; i++) {
            runServices();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * The status extra of each STATUS_CHANGE broadcast for that url, in order.
     */
    private List<String> statuses(String url) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && url.equals(intent.getStringExtra(P + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }

    private boolean sent(String name) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Switches to a new cache file and clears the broadcasts so that earlier ones are not counted.
     * It then downloads the url and waits until the item is DOWNLOADED and the cache has been
     * saved, and returns the local path.
     */
    private String download(String cacheFile, String url) throws InterruptedException {
        service.switchCache(cacheFile, false);
        runServices();
        broadcasts.clear();
        assertTrue(service.download(url));
        waitUntil(() -> service.getItem(url).status == CacheItem.CacheStatus.DOWNLOADED && sent("SAVED"));
        return service.getFilePath(url);
    }

    @Test
    public void downloadsIntoTheCacheAndSavesIt() throws Exception {
        String url = base + "/song.mp3";
        service.switchCache("download.dat", false);
        runServices();
        broadcasts.clear();
        // The test expects this intent to be started. runServices leaves AudioService alone, so
        // the intent ends up in otherServices with the action play.
        PendingIntent play = PendingIntent.getService(app, 1, new Intent(app, AudioService.class).setAction("play"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.startDownload(url, false, true, play));
        waitUntil(() -> sent("SAVED"));

        // Each status for the url arrives exactly once and in this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertTrue(sent("DOWNLOADED"));
        File file = new File(service.getFilePath(url));
        assertEquals(SONG_SIZE, file.length());
        assertTrue(service.getItem(url).downloaded);
        assertTrue(app.getFileStreamPath("download.dat").exists());
        assertEquals("play", otherServices.get(0).getAction());
    }

    @Test
    public void aCachedUrlAWrongTypeAndACancelledDownload() throws Exception {
        String url = base + "/song.mp3";
        download("errors.dat", url);
        broadcasts.clear();
        // A second request for a cached url is answered at once by ALREADY_IN_CACHE, and the item
        // is left READY.
        assertTrue(service.download(url));
        runServices();
        assertTrue(sent("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(url).status);

        // The name ends in .mp3, but the server answers text/html, and the item is expected to end
        // in ERROR.
        String page = base + "/page.mp3";
        service.download(page);
        waitUntil(() -> service.getItem(page).status == CacheItem.CacheStatus.ERROR);
        assertTrue(sent("ERROR"));

        String slow = base + "/slow.mp3";
        service.download(slow);
        // The cancel is sent only once the download is running, so it stops a transfer in
        // progress. The partial file must then be gone.
        waitUntil(() -> service.getItem(slow).status == CacheItem.CacheStatus.DOWNLOADING);
        // The cancel goes straight to the downloader controller and names the download by its url
        // in the FROM_URI extra.
        downloader.withIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", slow)).startCommand(0, ++startId);
        waitUntil(() -> service.getItem(slow).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(new File(service.getFilePath(slow)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = base + "/song.mp3";
        File file = new File(download("delete.dat", url));
        assertTrue(file.exists());
        assertTrue(service.deleteCache(url));
        waitUntil(() -> sent("DELETED"));
        assertFalse(file.exists());
        // After a delete the item is back to READY with downloaded false.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(url).status);
        assertFalse(service.getItem(url).downloaded);
    }

    @Test
    public void savedLoadedAndMergedCacheFiles() throws Exception {
        String url = base + "/song.mp3";
        String path = download("saved.dat", url);
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        runServices();

        // runServices after onDestroy lets any service the first instance started finish before a
        // second instance opens the same file.
        service.onDestroy();
        runServices();
        AudioCacheService.registerCacheMap("saved.dat", null);
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.switchCache("saved.dat", false);
        runServices();
        // The second instance, reading saved.dat, reports the same path and downloaded flag as the
        // first.
        assertEquals(path, second.getFilePath(url));
        assertTrue(second.getItem(url).downloaded);

        broadcasts.clear();
        // Loading a file that does not exist is expected to broadcast ERROR.
        second.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "missing.dat"), 0, 2);
        runServices();
        assertTrue(sent("ERROR"));

        // A second map is written with AudioCacheSaver and then merged by the loader with
        // MERGE_AND_DELETE. The wait ends when the file is gone. After that, both the merged url
        // and the original one resolve.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFilePath("http://other/track.mp3", "/other/track.mp3");
        AudioCacheSaver.save(app, "Audio569399_cache.dat", other);
        Intent merge = new Intent(second, AudioCacheLoader.class)
                .putExtra(P + "extra.FILENAME", "Audio569399_cache.dat")
                .putExtra(P + "extra.MERGE_AND_DELETE", true);
        second.startService(merge);
        waitUntil(() -> !app.getFileStreamPath("Audio569399_cache.dat").exists());
        assertEquals("/other/track.mp3", second.getFilePath("http://other/track.mp3"));
        assertEquals(path, second.getFilePath(url));
        // After the merge deletes the file, isNotFound reports it for that name.
        assertTrue(AudioCacheService.isNotFound(app, "Audio569399_cache.dat"));
    }

    @Test
    public void aDownloadOfAnotherCacheFileIsWrittenIntoIt() throws Exception {
        String url = base + "/song.mp3";
        // The download is started while first.dat is current, and the cache switches to second.dat
        // before it finishes. The result must still be written into first.dat, which is loaded
        // back and checked for status, downloaded flag and full length.
        service.switchCache("first.dat", false);
        runServices();
        assertTrue(service.download(url));
        service.switchCache("second.dat", false);
        AudioCacheService.registerCacheMap("first.dat", null);
        waitUntil(() -> app.getFileStreamPath("first.dat").exists());

        AudioCacheMap first = AudioCacheLoader.load(app, "first.dat");
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getStatus(url));
        assertTrue(first.getItem(url).downloaded);
        assertEquals(SONG_SIZE, new File(first.getFilePath(url)).length());
    }
}
