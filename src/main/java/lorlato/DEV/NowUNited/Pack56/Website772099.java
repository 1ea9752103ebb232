/*
 * Hosts one WebView that shows a bundled asset page named by an intent extra, a restored session,
 * or a configured start URL, and routes tapped links by scheme. onCreate sets up the WebView and
 * installs WebPageClient and ChromeClient. WebPageClient tracks currentUrl and loadingPage to turn
 * the refresh item off and on, shows a retry dialog on load errors, and hands phone, SMS, mail,
 * map, store and video links to other apps through intents. ChromeClient answers geolocation
 * prompts, keeping the pending callback and origin in fields until onRequestPermissionsResult
 * settles them under request code 1.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A simple activity for a content website
 */
public class Website772099 extends AndromoActivity {

    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
     * rely on onCreate having run first.
     */
    WebView webView;
    /**
     * Set in onCreateOptionsMenu, so it stays null until the menu exists; every user checks for
     * null before touching it.
     */
    MenuItem refreshItem;
    /**
     * -1 means the theme is not resolved yet; onCreate resolves it only while it still holds -1.
     */
    int themeId = -1;
    /**
     * Last URL other than about:blank that began loading; refresh and retry reload it, and
     * showRetryDialog compares against it so errors for other URLs are ignored.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the retry dialog is built only while this is true.
     */
    private boolean resumed;

    private int pendingRequest = -1;

    /**
     * While false, sms/smsto links go through launchIntentForUri and the external-link branch of
     * handleUrlOverride is never reached.
     */
    private boolean openExternalLinks = false;
    /**
     * Set when a page starts and cleared when it finishes; onCreateOptionsMenu reads it because
     * the menu can be created after a load has already begun.
     */
    private boolean loadingPage = false;
    private boolean geolocationEnabled = true;
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation prompt, held across the permission request; onRequestPermissionsResult
     * acts only when both this and locationOrigin are non-null.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    /**
     * Both location permissions are requested together, always with request code 1.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Looks up a public no-argument WebView method by name and invokes it; a missing method or a
     * failing call is swallowed, so the call quietly does nothing.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView == null) {
            return;
        }

        try {
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        }
        catch (NoSuchMethodException e) {}
        catch (IllegalAccessException e) {}
        catch (InvocationTargetException e) {}

    }

    /**
     * Only disables the refresh item; onPageFinished is what enables it again.
     */
    protected final void refreshMenuItem() {
        if (refreshItem != null) {
            refreshItem.setEnabled(false);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website772099_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (themeId == -1) {
            themeId = ThemeResolver.resolveThemeId(this);
        }

        setToolbarTitle(R.string.Website772099_activity_title);

        // Creates the cookie sync instance that onPause, onResume and onPageFinished later fetch
        // with getInstance, which throws if no instance was created.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // Geolocation is switched on in the settings only when the flag allows it; ChromeClient
        // also denies prompts when the flag is false.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, e.g. a package p.q gives
        // "/data/data/p.q/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie acceptance need Lollipop or later, so older
        // devices skip both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag drives built-in zoom, zoom support, overview mode and wide viewport together,
        // while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView; the URL and MIME type go to whatever app handles
        // them, and if none does, IntentHelper.openUrl gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Website772099.this.startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Load order: an asset page named by the extra wins, then saved state, then the configured
        // URL; getStringExtra gives null when the extra is absent, so both null and empty are
        // checked.
        String navigationPageToLoad = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            navigationPageToLoad = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.NAVIGATION_PAGE");
        }

        if (navigationPageToLoad != null && !navigationPageToLoad.equals("")) {
            String localNavUrl = "file:///android_asset/Website772099" + navigationPageToLoad;
            webView.loadUrl(localNavUrl);
        }
        else if (savedInstanceState != null) {
            // Saved state is restored only when no asset page was requested, so an explicit page
            // overrides the previous session.
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Website772099_webview_content));
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // If a load already began before the menu existed, the new item is disabled at once so it
        // matches loadingPage.
        refreshItem = menu.findItem(R.id.refresh);
        if (loadingPage) {
            refreshMenuItem();
        }

        return super.onCreateOptionsMenu(menu);

    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back moves through the WebView's history first; only when no page is left does
                // the activity handle the key.
                if(webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                break;

        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null) {
                    // Reloading currentUrl instead of calling reload returns to the last real page
                    // even when the view is showing about:blank after an error.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    }
                    else {
                        webView.reload();
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The WebView and cookie syncing are paused together and resumed together in onResume, and
        // resumed is cleared so no retry dialog is built while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @android.support.annotation.NonNull String[] permissions, @android.support.annotation.NonNull int[] grantResults) {

        // Other request codes, or a result arriving with no pending prompt, go to the superclass
        // unchanged.
        if (requestCode != 1 || locationCallback == null || locationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Granted only if the array is non-empty and every entry is granted; an empty array, as
        // from a cancelled request, gives false, and [GRANTED, DENIED] gives false.
        boolean granted = grantResults.length > 0;
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        // The third argument false tells the WebView not to remember the decision; clearing the
        // fields afterwards stops a later result from reusing this callback.
        locationCallback.invoke(locationOrigin, granted, false);
        locationCallback = null;
        locationOrigin = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which uses this bundle only when no asset page
        // extra is present.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    private final class WebPageClient extends WebViewClient {
        /**
         * Last URL this client handled or passed on; the about:blank branch of handleUrlOverride
         * reads it to replay a link or reload a page.
         */
        String lastUrl = "";


        public final void onLoadResource(final WebView view, final String url)
        {}

        public final void onPageFinished(WebView view, String url)
        {
            loadingPage = false;
            if (refreshItem != null) {
                refreshItem.setEnabled(true);
            }
            // Cookies are flushed after every finished page.
            CookieSyncManager.getInstance().sync();

            // After an error the view loads about:blank; clearing history when it finishes leaves
            // no back entries, so the back key closes the activity instead of revisiting the
            // failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is skipped so currentUrl keeps pointing at the real page that refresh
            // and retry reload.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loadingPage = true;
            refreshMenuItem();
        }

        /**
         * Acts only when the failing URL equals currentUrl, so errors for URLs other than the
         * current page do nothing; the page is replaced with about:blank, and the dialog is built
         * only while the activity is resumed and not finishing.
         */
        private void showRetryDialog(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(Website772099.this);
                    adb.setTitle("No Internet connection");
                    adb.setMessage("Please check your connection and try again.");
                    adb.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reads currentUrl when the button is pressed, not when the
                            // dialog was built.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    adb.create().show();
                }
            }
        }


        /**
         * Older error callback; it and the request-based overload below both route to
         * showRetryDialog.
         */
        @Override
        public final void onReceivedError(final WebView view, final int httpError, final String description,
                                          final String requestedURL) {
            showRetryDialog(view, requestedURL);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(final WebView view, final WebResourceRequest request,
                                          final WebResourceError error) {
            String url = request.getUrl().toString();
            showRetryDialog(view, url);
        }

        @Override
        public final void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {

            // SSL errors get the base WebViewClient handling unchanged.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView view, final String urlString) {
            return super.shouldInterceptRequest(view, urlString);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload; both overloads funnel into handleUrlOverride so links are routed the
            // same way on every API level.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String urlString) {
            // A null or empty URL is consumed with true, so nothing loads, and is recorded in
            // lastUrl.
            if (urlString != null && !urlString.equals("")) {
                Uri uri = Uri.parse(urlString);

                return handleUrlOverride(view, uri);
            }
            else {
                lastUrl = urlString;
            }

            return true;
        }

        /**
         * Returns true when the app dealt with the URI itself and the WebView must not load it,
         * false to let the WebView load it. The checks run in order: internal URIs, then the fixed
         * schemes, then the external-link branch, then the asset URL, then about:blank, then the
         * default of recording the URL and loading it in place.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            boolean overrideUrlLoading = false;

            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // Internal URIs are opened through IntentHelper and always consumed, with a toast if
            // opening fails.
            if (UriUtils.isInternalUri(uri)) {
                boolean success = IntentHelper.openUri(Website772099.this, uri);
                if (!success) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                overrideUrlLoading = true;
                lastUrl = uri.toString();
            }
            else if ("tel".equals(scheme)) {
                // tel links are turned into a dial URI and sent with ACTION_DIAL, so the dialer
                // opens with the number filled in instead of calling.
                Uri callUri = UriBuilder.withCode(UriUtils.toDialUri(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, callUri, R.string.dialer_not_available);
                return true;
            }
            else if (!openExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = UriBuilder.withCode(uri, 5432);
                launchIntentForUri(smsUri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                Uri emailUri = UriBuilder.withCode(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                Uri mapUri = UriBuilder.withCode(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                Uri marketUri = UriBuilder.withCode(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                Uri youTubeUri = UriBuilder.withCode(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, youTubeUri, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (openExternalLinks) {
                boolean showError = false;
                Uri appUri = null;
                try {

                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = urlString;
                        return false;
                    }

                    appUri = UriBuilder.toExternalUri(uri);
                    String url = appUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), url);
                    }
                    catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
                catch (Exception e) {
                    showError = true;
                }

                // The toast names whatever got furthest: the web URI, the converted appUri when
                // conversion succeeded before the failure, or else the raw URI; in each case the
                // link is consumed.
                if (showError) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if (appUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(appUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = appUri.toString();
                        return true;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = urlString;
                    return true;
                }

            }
            else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(urlString)) {
                // Replays the last action link or reloads the last page instead of showing the blank page
                Uri lastUri = Uri.parse(lastUrl);
                // Example: with lastUrl "mailto:x@y", the scheme is an action scheme, so the mail
                // intent is sent again; with an http lastUrl the page is loaded again instead.
                if (lastUri != null) {
                    scheme = lastUri.getScheme();
                    boolean lastWasAction = "andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(
                            scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme)
                            || "sms".equals(scheme)
                            || "smsto".equals(scheme);

                    if (lastWasAction) {
                        handleUrlOverride(view, lastUri);
                        return true;
                    }
                    else {
                        view.loadUrl(lastUrl);
                    }
                }
                else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Ordinary links end here and return false, so the WebView loads them and lastUrl
            // follows them.
            lastUrl = urlString;
            return overrideUrlLoading;
        }

        /**
         * Records the URI in lastUrl before trying, so an about:blank replay can repeat it even if
         * the launch fails; any exception shows the given message unless its id is 0, and the
         * result reports whether an activity started.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            boolean result = false;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                result = true;
            }
            catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return result;
        }

        /**
         * Like launchIntent, but the intent comes from IntentHelper.createIntent with the scheme,
         * and any failure shows the generic no-app message.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            boolean result;

            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                result = true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url , Toast.LENGTH_SHORT).show();
                result = false;
            }

            return result;
        }

    }

    /**
     * Answers storage-quota and geolocation requests from pages.
     */
    private final class ChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(final String url,
                                                  final String databaseIdentifier,
                                                  final long currentQuota,
                                                  final long estimatedSize,
                                                  final long totalUsedQuota,
                                                  final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota,
            // whatever the current quota is.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // When geolocation is off, every prompt is denied at once and the answer is not
            // remembered.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            int fineLocationResult = android.support.v4.content.ContextCompat.checkSelfPermission(Website772099.this, Manifest.permission.ACCESS_FINE_LOCATION);
            int coarseLocationResult = android.support.v4.content.ContextCompat.checkSelfPermission(Website772099.this, Manifest.permission.ACCESS_COARSE_LOCATION);

            // Both fine and coarse permissions must already be held to allow immediately;
            // otherwise the request path below runs.
            if (fineLocationResult == PackageManager.PERMISSION_GRANTED && coarseLocationResult == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored so onRequestPermissionsResult and the dialog listeners can answer this prompt
            // later.
            locationCallback = callback;
            locationOrigin = origin;

            boolean fineLocationRationale = ActivityCompat.shouldShowRequestPermissionRationale(Website772099.this, Manifest.permission.ACCESS_FINE_LOCATION);
            boolean coarseLocationRationale = ActivityCompat.shouldShowRequestPermissionRationale(Website772099.this, Manifest.permission.ACCESS_COARSE_LOCATION);

            // If the system says a rationale should be shown for either permission, a dialog
            // explains first: OK sends the permission request, while Cancel or dismissing with
            // back denies the page.
            if (fineLocationRationale || coarseLocationRationale) {
                String rationaleMessage = getString(R.string.location_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Website772099.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                locationCallback.invoke(locationOrigin, false, false);
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        locationCallback.invoke(locationOrigin, false, false);
                    }
                };

                android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(Website772099.this)
                        .setMessage(rationaleMessage)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener);

                adb.create().show();
            }
            else {
                // Requests both permissions directly; the answer comes back through
                // onRequestPermissionsResult with code 1.
                ActivityCompat.requestPermissions(Website772099.this, locationPermissions, 1);
            }
        }
    }
}
