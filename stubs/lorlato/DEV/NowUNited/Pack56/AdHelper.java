// Stand-in for the ad service, which is not rebuilt here: it loads no ad and leaves the ad layout empty.
package lorlato.DEV.NowUNited.Pack56;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
