/*
 * Takes the track info for one item and fills the activity's track fields from the item and the
 * returned track. It first closes dialog 3 and clears the pending task, then shows dialog 2 with
 * the scroll position reset.
 */
package lorlato.DEV.NowUNited.Pack56;

final class Audio569399Closure17 implements TrackInfoCallback {

    final Audio569399 activity;
    final AudioItem item;

    Audio569399Closure17(final Audio569399 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo track) {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.trackInfoTitle = item.title;
        // A null track blanks artist, album and year, so no earlier track's values remain.
        if(track != null) {
            activity.trackInfoArtist = track.artist;
            activity.trackInfoAlbum = track.album;
            activity.trackInfoYear = track.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackGenre = "";
        activity.trackDuration = item.duration;
        activity.takePendingItemInfo();
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }
}
