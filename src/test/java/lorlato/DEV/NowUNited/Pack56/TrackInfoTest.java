/*
 * Tests PlaybackListener, TrackInfoTask and ArtworkTask by starting each one, blocking on get(),
 * then idling the main looper so that the callback's result lands in answers. The live-stream test
 * serves status pages from a local HttpServer. The metadata tests register values or exceptions
 * with ShadowMediaMetadataRetriever for exactly the data source the task will hand to the
 * retriever; a differently built source would not match.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Holds one server at a time; each test stops the old one before serving again, and tearDown
     * stops the last.
     */
    private HttpServer server;
    /**
     * Callback results in arrival order: PlaybackResult objects, "url code" strings from onError,
     * and TrackInfo or null values.
     */
    private final List<Object> answers = new ArrayList<>();

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Port 0 lets the system pick a free port. Only /7.html is served while the returned URL names
     * /stream, so results match the page only if the listener requests /7.html on the same host
     * and port.
     */
    private String serve(final String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as the content length, so the client reads the whole
            // page.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private final PlaybackRequest.PlaybackCallback playbackCallback = new PlaybackRequest.PlaybackCallback() {
        @Override
        public void onPlaybackResult(PlaybackResult result) {
            answers.add(result);
        }

        @Override
        public void onError(String result, int errorCode) {
            // Joining the URL and code into one string lets a single assertEquals check both.
            answers.add(result + " " + errorCode);
        }
    };

    private final TrackInfoCallback trackInfoCallback = track -> answers.add(track);

    /**
     * get() waits for the background work; idling then runs whatever the task posted to the main
     * looper, which is where the callbacks fire.
     */
    private void finish(PlaybackTask<?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLiveStreamsStatusPageOrAnError() throws Exception {
        // Seven comma-separated fields: six integer counts, then the summary, which keeps its own
        // comma, so only the first six commas are expected to split.
        String url = serve("<html><body>12,1,40,100,30,128,Artist - Song, live</body></html>");
        PlaybackListener listener = new PlaybackListener(playbackCallback);
        listener.execute(url);
        finish(listener);
        PlaybackResult result = (PlaybackResult) answers.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(30, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, live", result.getSummary());

        server.stop(0);
        // A page with a title but no status body is expected to report error -1 for the URL and
        // then to deliver the shared PlaybackResult.empty() instance.
        url = serve("<html><head><title>SHOUTcast</title></head></html>");
        answers.clear();
        listener = new PlaybackListener(playbackCallback);
        listener.execute(url);
        finish(listener);
        assertEquals(url + " -1", answers.get(0));
        assertSame(PlaybackResult.empty(), answers.get(1));

        server.stop(0);
        // An empty body is expected to give error -3; only the first answer is checked.
        url = serve("<html><body></body></html>");
        answers.clear();
        listener = new PlaybackListener(playbackCallback);
        listener.execute(url);
        finish(listener);
        assertEquals(url + " -3", answers.get(0));
    }

    @Test
    public void aBundledFilesMetadata() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio569399/track1.wav");
        // Built from the same descriptor, start offset and length that the task is given, so the
        // registered metadata is keyed to the source the retriever will see.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Now United");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        TrackInfoTask task = new TrackInfoTask(trackInfoCallback);
        task.execute(fd);
        finish(task);
        TrackInfo info = (TrackInfo) answers.get(0);
        assertEquals("Now United", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2020", info.year);

        fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio569399/track2.wav");
        // An exception registered for track2's source makes the task deliver null, checked as the
        // second answer.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                new IllegalArgumentException("unreadable"));
        task = new TrackInfoTask(trackInfoCallback);
        task.execute(fd);
        finish(task);
        assertNull(answers.get(1));
    }

    @Test
    public void aFileAtAUrlsMetadata() throws Exception {
        // Port 1 is never contacted, since the shadow retriever answers for a source keyed by this
        // URL and an empty header map; the album is not registered, so it is expected to be null.
        String url = "http://127.0.0.1:1/song.mp3";
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ArtworkTask task = new ArtworkTask(trackInfoCallback);
        task.execute(url);
        finish(task);
        TrackInfo info = (TrackInfo) answers.get(0);
        assertEquals("Singer", info.artist);
        assertNull(info.album);
        assertEquals("2019", info.year);

        String broken = "http://127.0.0.1:1/broken.mp3";
        // An exception for this URL's source makes ArtworkTask deliver null, just as TrackInfoTask
        // does for an asset.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()), new IllegalArgumentException());
        task = new ArtworkTask(trackInfoCallback);
        task.execute(broken);
        finish(task);
        assertNull(answers.get(1));
    }
}
