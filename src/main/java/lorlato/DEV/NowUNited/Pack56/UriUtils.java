package lorlato.DEV.NowUNited.Pack56;

import android.net.Uri;

/**
 * Tells the kinds of link a page holds apart and turns them into text for messages.
 */
public class UriUtils {

    // A link to one of the app's own screens
    public static boolean isInternalUri(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    // A link the WebView loads itself
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    // Keeps a message on one line
    public static String formatForDisplay(String text) {
        return text.replaceAll("\\s+", " ").trim();
    }

    // The number of a tel: link as a link the dialer takes
    public static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }
}
