/*
 * Sets the same activity state as the track info callback when there is no lookup result. Only the
 * title and duration come from the item, and the other fields are left empty before dialog 2 is
 * shown.
 */
package lorlato.DEV.NowUNited.Pack56;

final class Audio569399Closure18 implements Runnable {

    final Audio569399 activity;
    final AudioItem item;

    Audio569399Closure18(final Audio569399 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackGenre = "";
        activity.trackDuration = item.duration;
        activity.takePendingItemInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
