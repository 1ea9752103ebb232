/*
 * doInBackground points a MediaMetadataRetriever at the descriptor's slice of the asset file,
 * reads artist, album and year, and releases the retriever in every case. onPostExecute hands the
 * callback the TrackInfo, or null after any IOException or RuntimeException.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year of a bundled file, given as its AssetFileDescriptor.
 */
public class TrackInfoTask extends PlaybackTask<Object, TrackInfo> {

    private final TrackInfoCallback callback;

    public TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Closes the descriptor once the retriever is set up. A source that is not an
     * AssetFileDescriptor throws ClassCastException, which doInBackground catches as a
     * RuntimeException.
     */
    protected void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        try (AssetFileDescriptor fd = (AssetFileDescriptor) source) {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    @Override
    protected TrackInfo doInBackground(Object... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            // extractMetadata gives null for a key the file lacks, so any of the three fields may
            // be null.
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing is left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
