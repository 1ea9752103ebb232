package lorlato.DEV.NowUNited.Pack56;

/**
 * What a track's file says of it.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;
}
