/*
 * Passes a playback request's outcome for one item back to the activity: a result is shown as that
 * item's track info, and an empty or non-status error records the failing URL.
 */
package lorlato.DEV.NowUNited.Pack56;

final class Audio569399Closure16 implements PlaybackRequest.PlaybackCallback {

    final Audio569399 activity;
    final AudioItem item;

    Audio569399Closure16(Audio569399 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onPlaybackResult(PlaybackResult result) {
        activity.showTrackInfo(item, result);
    }


    @Override
    public final void onError(String url, int errorCode) {
        // a stream whose status page is no status or empty isn't asked again
        switch(errorCode) {
            case PlaybackListener.ERROR_EMPTY:
            case PlaybackListener.ERROR_NOT_STATUS: {
                // Other error codes leave the last recorded URL as it was.
                activity.lastBad7HtmlUrl = url;
                break;
            }
        }
    }
}
