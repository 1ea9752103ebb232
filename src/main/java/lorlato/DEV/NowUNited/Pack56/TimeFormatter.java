package lorlato.DEV.NowUNited.Pack56;

import java.util.Locale;

/**
 * Formats a playback time.
 */
public class TimeFormatter {

    // m:ss, and h:mm:ss from an hour on
    public static String format(int millis) {
        // Truncates to whole seconds: 59999 ms shows 0:59, and 3725000 ms shows 1:02:05.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
