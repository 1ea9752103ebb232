package lorlato.DEV.NowUNited.Pack56;

/**
 * A request for the status of a live stream, answered through its callback.
 */
public class PlaybackRequest {

    /**
     * Receives a request's answer: onPlaybackResult on success, onError with the stream's URL
     * otherwise.
     */
    public interface PlaybackCallback {

        void onPlaybackResult(PlaybackResult result);

        // The requested stream's URL and why it failed
        void onError(String url, int errorCode);
    }
}
