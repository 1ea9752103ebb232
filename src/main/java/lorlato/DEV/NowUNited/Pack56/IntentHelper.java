package lorlato.DEV.NowUNited.Pack56;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links outside the current screen.
 */
public class IntentHelper {

    /**
     * Opens the screen that an andromo: link names by its class name (in this app's package when it has none).
     * Returns false when the link names no screen of this app.
     */
    public static boolean openUri(Activity activity, Uri uri) {
        String name = uri.getHost() != null ? uri.getHost() : uri.getSchemeSpecificPart();
        if (name == null || name.isEmpty()) {
            return false;
        }
        if (name.indexOf('.') < 0) {
            name = IntentHelper.class.getPackage().getName() + "." + name;
        }
        try {
            Class<?> screen = Class.forName(name);
            if (!Activity.class.isAssignableFrom(screen)) {
                return false;
            }
            activity.startActivity(new Intent(activity, screen));
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    // Throws ActivityNotFoundException when no app takes the link
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // The intent that writes a message to an sms: or smsto: link
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }
}
