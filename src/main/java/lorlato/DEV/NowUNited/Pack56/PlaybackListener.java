/*
 * doInBackground fetches /7.html from the host and port of the stream URL it is given, takes the
 * comma-separated status out of the page body and parses it into a PlaybackResult; onPostExecute
 * hands that result to the callback. Each failure sets errorCode and returns null, which
 * onPostExecute turns into an onError call followed by the empty result. streamUrl and errorCode
 * pass from doInBackground to onPostExecute through fields, so a listener holds the state of a
 * single run.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's SHOUTcast server for its status page, /7.html, and hands the status to its callback.
 */
public class PlaybackListener extends PlaybackTask<String, PlaybackResult> {

    // The answer is not a status page
    static final int ERROR_NOT_STATUS = -1;
    // The server could not be reached
    static final int ERROR_CONNECTION = -2;
    // The status page is empty
    static final int ERROR_EMPTY = -3;

    /**
     * DOTALL lets the body span lines, and the greedy group runs to the last </body> on the page.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final PlaybackRequest.PlaybackCallback callback;
    private String streamUrl;
    private int errorCode;

    public PlaybackListener(PlaybackRequest.PlaybackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected PlaybackResult doInBackground(String... urls) {
        streamUrl = urls[0];
        Uri stream = Uri.parse(streamUrl);
        String page;
        try {
            URL url = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // SHOUTcast serves the page to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                page = bytes.toString(StandardCharsets.UTF_8.name());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // This also covers HTTP error statuses, for which getInputStream throws.
            errorCode = ERROR_CONNECTION;
            return null;
        }

        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            errorCode = ERROR_NOT_STATUS;
            return null;
        }
        String status = body.group(1).trim();
        if (status.isEmpty()) {
            errorCode = ERROR_EMPTY;
            return null;
        }
        // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
        String[] fields = status.split(",", 7);
        // The limit of 7 keeps commas in SONGTITLE inside the last field; a body such as 5,1,10
        // splits into three fields and is rejected.
        if (fields.length < 7) {
            errorCode = ERROR_NOT_STATUS;
            return null;
        }
        try {
            PlaybackResult result = new PlaybackResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            // One non-numeric count in the first six fields rejects the whole status.
            errorCode = ERROR_NOT_STATUS;
            return null;
        }
    }

    // After an error the callback still gets the empty result, so the track is shown without a status
    @Override
    protected void onPostExecute(PlaybackResult result) {
        if (result == null) {
            callback.onError(streamUrl, errorCode);
            result = PlaybackResult.empty();
        }
        callback.onPlaybackResult(result);
    }
}
