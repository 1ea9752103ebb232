/*
 * Repeats a runnable on the main thread every intervalMillis, 500 by default, for as long as
 * running is true.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable again and again, every intervalMillis, while it is running.
 */
public class BlinkTimer {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable blinkRunnable;
    public long intervalMillis = 500;
    public boolean running;

    public BlinkTimer(final Runnable runnable) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    // Reposts itself after each run. Clearing running ends the loop after the
                    // current run, and a new intervalMillis takes effect at the next post.
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
