/*
 * Robolectric tests that run once for each screen activity in the parameter table and check how
 * its WebView handles pages, links, errors, downloads and location prompts. Before each test, open
 * builds the named activity and stores the activity, its WebView, that view's shadow and the
 * WebViewClient the shadow recorded in fields. The tests then call the client, the menu, key
 * handling or the chrome client directly and check the URLs loaded, the intents started, the
 * toasts and the dialogs. The first test tears its activity down and calls open again with an
 * extra, which replaces every stored field.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The parameterized runner makes one instance per row of screens() and runs every test against it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebsiteTest {

    /**
     * "{0}" names each run after the screen's class name, so a failure shows which screen broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row gives, in constructor order, the simple class name, the intent extra key that
        // picks a start page, and whether the location prompt goes through the permission flow.
        return Arrays.asList(new Object[][]{
                {"Website763153", "lorlato.DEV.NowUNited.Pack56.NAVIGATION_PAGE", false},
                {"Website763159", "lorlato.DEV.NowUNited.Pack56.NAVIGATION_PAGE", true},
                {"Website772099", "lorlato.DEV.NowUNited.Pack56.NAVIGATION_PAGE", true},
        });
    }

    private final String screen;
    private final String pageExtra;
    private final boolean asksForLocation;
    /**
     * Drives the lifecycle of the current activity; open replaces it.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    /**
     * The client the activity installed on its WebView, taken from the shadow rather than the real
     * view.
     */
    private WebViewClient client;

    public WebsiteTest(String screen, String pageExtra, boolean asksForLocation) {
        this.screen = screen;
        this.pageExtra = pageExtra;
        this.asksForLocation = asksForLocation;
    }

    /**
     * Every test starts from a resumed activity built with an empty intent.
     */
    @Before
    public void setUp() throws Exception {
        open(new Intent());
    }

    /**
     * Class.forName fails the test if the screen class is missing, and asSubclass fails it if the
     * class is not an Activity; setup() takes the activity through create, start and resume before
     * its views are read.
     */
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName("lorlato.DEV.NowUNited.Pack56." + screen).asSubclass(Activity.class);
        intent.setClass(RuntimeEnvironment.getApplication(), cls);
        controller = Robolectric.buildActivity(cls, intent).setup();
        activity = controller.get();
        // Each screen's layout must hold a WebView with this id.
        webView = activity.findViewById(R.id.webView1);
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
    }

    private String contentUrl() {
        return "file:///android_asset/" + screen + "/index.html";
    }

    /**
     * Fails unless the client takes the URL over, then returns the next started intent, or null if
     * none was started; taking it off the queue means each call sees only its own intent.
     */
    private Intent openLink(String url) {
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensItsPageTheNavigationPageOrItsSavedState() throws Exception {
        assertEquals(contentUrl(), shadowWebView.getLastLoadedUrl());
        // The screen's asset folder must exist and hold at least one file.
        assertTrue(activity.getAssets().list(screen).length > 0);

        // After recreation the WebView must come back with this history entry, which needs the
        // activity to save and restore the view's state.
        shadowWebView.pushEntryToHistory("https://example.com/other");
        controller.recreate();
        WebView restored = controller.get().findViewById(R.id.webView1);
        assertEquals("https://example.com/other", restored.copyBackForwardList().getCurrentItem().getUrl());

        // The first activity is fully destroyed before a second is built whose extra "/page.html"
        // is appended to the asset folder path.
        controller.pause().stop().destroy();
        open(new Intent().putExtra(pageExtra, "/page.html"));
        assertEquals("file:///android_asset/" + screen + "/page.html", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void linksOpenOtherAppsOrShowTheScreensToast() {
        Intent dial = openLink("tel:5551234");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getData().toString());

        Intent sms = openLink("smsto:5551234");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5551234", sms.getData().toString());

        // Only "sms:" starts with "sms" here, so it skips the action check; every other URL must
        // give ACTION_VIEW.
        for (String url : new String[]{"sms:5551234", "mailto:a@example.com", "geo:0,0?q=x", "market://details?id=x", "vnd.youtube:abc"}) {
            Intent intent = openLink(url);
            assertEquals(url, intent.getData().toString());
            if (!url.startsWith("sms")) {
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
            }
        }

        // From here on, starting an activity that no installed app handles throws, so each link
        // below must fall back to its own toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        openLink("tel:5551234");
        assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        openLink("mailto:a@example.com");
        assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        openLink("geo:0,0");
        assertEquals(activity.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
        openLink("market://details?id=x");
        assertEquals(activity.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());
        // "smsto:" has no dedicated message and gets the generic one.
        openLink("smsto:1");
        assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinksOpenTheNamedScreen() {
        // The named screen must still start, while an unknown name and "AndromoActivity" start
        // nothing and show failed_to_open_url with the URL filled in.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent intent = openLink("andromo://Website772099");
        assertEquals(Website772099.class.getName(), intent.getComponent().getClassName());

        assertNull(openLink("andromo://NoSuchScreen"));
        assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen"), ShadowToast.getTextOfLatestToast());
        assertNull(openLink("andromo://AndromoActivity"));
        assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://AndromoActivity"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webLinksLoadInThePageAndBlankReplaysTheLastLink() {
        // Returning false lets the WebView load an https link itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/a"));

        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals("https://example.com/a", shadowWebView.getLastLoadedUrl());

        // The remembered link is also set by links that leave the app, so about:blank replays the
        // tel link as a new dial intent.
        openLink("tel:5551234");
        Intent replay = openLink("about:blank");
        assertEquals(Intent.ACTION_DIAL, replay.getAction());
    }

    @Test
    public void refreshShowsTheLoadAndBackGoesBackInThePage() {
        // Clicking the item first makes the activity build its options menu, so getOptionsMenu is
        // not null on the next line.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);

        // Refresh stays disabled between the start and the finish of a page load.
        client.onPageStarted(webView, "https://example.com/b", null);
        assertFalse(refresh.isEnabled());
        client.onPageFinished(webView, "https://example.com/b");
        assertTrue(refresh.isEnabled());

        // Refresh must reload b, the page the client last saw, not c, which was loaded straight on
        // the view.
        webView.loadUrl("https://example.com/c");
        activity.onOptionsItemSelected(refresh);
        assertEquals("https://example.com/b", shadowWebView.getLastLoadedUrl());

        // With history present, back goes back once inside the page and the activity keeps
        // running.
        shadowWebView.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aFailedLoadShowsTheDialogWhoseRetryLoadsAgain() {
        client.onPageStarted(webView, "https://example.com/d", null);
        // A failed load must replace the error page with about:blank.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://example.com/d");
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The title is checked as a fixed English string, not a resource.
        assertEquals("No Internet connection", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.com/d", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void aDownloadOpensTheFileWithItsType() {
        // The arguments are URL, user agent, an empty content disposition, MIME type and length
        // 10; the file must open in a VIEW intent that keeps both URL and type.
        shadowWebView.getDownloadListener().onDownloadStart("https://example.com/f.pdf", "agent", "", "application/pdf", 10);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        assertEquals("https://example.com/f.pdf", intent.getData().toString());
    }

    @Test
    public void geolocationAsksForThePermissionsOrRefuses() {
        // The lambda cannot assign a local, so a one-slot array holds the answer; null means the
        // callback was not yet called.
        final Boolean[] answer = new Boolean[1];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answer[0] = allow;

        // With a rationale due, the screens that ask must show the rationale dialog before
        // requesting.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", callback);
        // Screens whose row is false must refuse at once.
        if (!asksForLocation) {
            assertEquals(Boolean.FALSE, answer[0]);
            return;
        }
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.location_permission_request), shadowOf(rationale).getMessage().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The request uses code 1, and the callback waits for its result.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(answer[0]);

        // 0 is PERMISSION_GRANTED, so both permissions granted gives allow = true.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{0, 0});
        assertEquals(Boolean.TRUE, answer[0]);

        // Without a rationale the request goes out directly, and one denied permission (-1) is
        // enough to refuse.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", callback);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{0, -1});
        assertEquals(Boolean.FALSE, answer[0]);
    }
}
