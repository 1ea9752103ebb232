package lorlato.DEV.NowUNited.Pack56;

public interface TrackInfoCallback {

    // null when the file can't be read
    void onTrackInfo(TrackInfo track);
}
