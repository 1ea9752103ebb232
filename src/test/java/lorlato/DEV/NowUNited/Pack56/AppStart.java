/*
 * Launches one activity under Robolectric, with a Host created first, and dumps what that screen
 * shows. The visible texts go to standard output and a picture of the window goes to
 * target/screen.png. start picks the class from the screen system property, builds the activity
 * and calls host.run(). It then walks the content view with printTexts and draws the window into a
 * bitmap. printTexts recurses through view groups. For a WebView it prints the last loaded URL
 * and, when the page comes from the app's assets, the body text of that page with its tags
 * stripped.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host here, Robolectric: the launcher, or the screen named by -Dscreen=<class name>.
 * Prints the texts the screen shows and writes target/screen.png. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // An unset or empty property falls back to MainActivity. asSubclass throws a
        // ClassCastException when the named class is not an Activity.
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            screen = MainActivity.class.getName();
        }
        Class<? extends Activity> cls = Class.forName(screen).asSubclass(Activity.class);
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), cls);
        Host host = new Host();
        // setup() takes the activity through create, start and resume before host.run() is called
        // and before anything is read from the screen.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        host.run();

        System.out.println("== " + activity.getTitle() + " ==");
        View content = activity.findViewById(android.R.id.content);
        printTexts(activity, content);

        View decor = activity.getWindow().getDecorView();
        // A window that has not been laid out has a width or height of 0, and createBitmap rejects
        // a zero size. Each side is therefore at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        int[] location = new int[2];
        // The canvas origin is moved to where the content view sits in the window. Its second
        // drawing then lands on the same spot as in the decor drawing.
        content.getLocationInWindow(location);
        canvas.translate(location[0], location[1]);
        content.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: target/screen.png)");
    }

    private static void printTexts(Activity activity, View view) throws Exception {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text falls through to the later branches. A plain TextView is not
        // a ViewGroup, so it prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            System.out.println("[page " + url + "]");
            String assetPrefix = "file:///android_asset/";
            // Only asset pages are read back. Any other URL, or null when nothing was loaded,
            // prints just the bracketed line.
            if (url != null && url.startsWith(assetPrefix)) {
                try (InputStream in = activity.getAssets().open(url.substring(assetPrefix.length()))) {
                    String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    // The head is dropped first so its title and scripts do not print. Then every
                    // tag becomes a space and runs of whitespace collapse to one. (?s) lets .
                    // cross line ends. The greedy .* spans from the first <head> to the last
                    // </head>. For example, <p>Hi</p>\n<p>there</p> prints Hi there.
                    System.out.println(html.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(activity, group.getChildAt(i));
            }
        }
    }
}
