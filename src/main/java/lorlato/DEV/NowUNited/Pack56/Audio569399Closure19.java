/*
 * Ends a failed track info lookup by closing dialog 3 and showing a long toast saying the info
 * could not be got.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.widget.Toast;

final class Audio569399Closure19 implements Runnable {

    final Audio569399 activity;

    Audio569399Closure19(Audio569399 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
