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
        Audio569399.access$5300(activity);
        Audio569399.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackGenre = "";
        activity.trackDuration = item.duration;
        Audio569399.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
