package lorlato.DEV.NowUNited.Pack56;

/**
 * The status of a live stream as its server tells it.
 */
public class PlaybackResult {

    private static final PlaybackResult EMPTY = new PlaybackResult();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String songTitle = "";

    // The result that carries nothing
    public static PlaybackResult empty() {
        return EMPTY;
    }

    // The song being played
    public String getSummary() {
        return songTitle;
    }
}
