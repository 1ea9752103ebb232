package lorlato.DEV.NowUNited.Pack56;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Looks up the theme and colours the screens are drawn with.
 */
public class ThemeResolver {

    // The theme the app is drawn with
    public static int resolveThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    // The resource an attribute of the current theme names, 0 when it names none
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int getBackgroundColor(Context context, int themeResId) {
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.colorBackground});
        int color = values.getColor(0, Color.BLACK);
        values.recycle();
        return color;
    }

    // White on a dark colour, black on a light one
    public static int getContrastColor(int color) {
        return Color.luminance(color) < 0.5f ? Color.WHITE : Color.BLACK;
    }

    // The tint halfway to the background, for what is switched off
    public static int getCompatibleColor(int backgroundColor, int tintColor) {
        return Color.argb(Color.alpha(tintColor),
                (Color.red(tintColor) + Color.red(backgroundColor)) / 2,
                (Color.green(tintColor) + Color.green(backgroundColor)) / 2,
                (Color.blue(tintColor) + Color.blue(backgroundColor)) / 2);
    }

    // The colour an attribute of the current theme holds
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }
}
