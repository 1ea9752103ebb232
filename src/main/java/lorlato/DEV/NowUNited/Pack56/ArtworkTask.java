package lorlato.DEV.NowUNited.Pack56;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the artist, album and year of a file at a URL.
 */
public class ArtworkTask extends TrackInfoTask {

    public ArtworkTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, Object source) {
        retriever.setDataSource((String) source, new HashMap<String, String>());
    }
}
