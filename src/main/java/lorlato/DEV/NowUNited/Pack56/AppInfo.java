/*
 * Looks up the app's label resource id from its application info, and turns a resource id into its
 * string.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.content.Context;

/**
 * The app's name.
 */
public class AppInfo {

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }
}
