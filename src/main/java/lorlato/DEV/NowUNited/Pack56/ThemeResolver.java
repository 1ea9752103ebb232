package lorlato.DEV.NowUNited.Pack56;

import android.content.Context;

/**
 * Looks up the theme and colours the screens are drawn with.
 */
public class ThemeResolver {

    // The theme the app is drawn with
    public static int resolveThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
