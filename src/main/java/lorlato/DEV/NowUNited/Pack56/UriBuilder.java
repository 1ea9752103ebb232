package lorlato.DEV.NowUNited.Pack56;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Makes the links that the screens hand to other apps.
 */
public class UriBuilder {

    // The code names the kind of link for its caller; the link itself is handed on as it is
    public static Uri withCode(Uri uri, int code) {
        return uri;
    }

    // The link that an intent: link carries, or the link itself
    public static Uri toExternalUri(Uri uri) throws URISyntaxException {
        if ("intent".equals(uri.getScheme())) {
            Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
            if (data == null) {
                throw new URISyntaxException(uri.toString(), "no link in intent");
            }
            return data;
        }
        return uri;
    }
}
