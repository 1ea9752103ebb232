package lorlato.DEV.NowUNited.Pack56;

import android.os.AsyncTask;

/**
 * A task that fetches what the track info dialog shows about a track, in the background.
 */
public abstract class PlaybackTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
