/*
 * Hosts a WebView that shows either a bundled asset page named by an intent extra, the restored
 * saved state, or a URL from resources. PageWebViewClient tracks load state in currentUrl and
 * pageLoading, which drive the refresh menu item and the retry dialog. It also routes non-web
 * schemes to other apps through intents, remembering each link in lastUrl so a later about:blank
 * navigation can replay it. ChromeWebClient bridges WebView geolocation prompts to Android runtime
 * permissions by parking the prompt in geoCallback and geoOrigin until onRequestPermissionsResult
 * answers it.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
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

public class Website763153 extends AndromoActivity {

    /**
     * Requested together under request code 1; onRequestPermissionsResult grants geolocation only
     * if every entry in this array is granted.
     */
    private static String[] locationPermissions = new String[]{
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    /**
     * Shared across instances; isParentReachable delegates to it with the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * -1 means not yet resolved, so onCreate asks ThemeResolver at most once per instance.
     */
    int themeId = -1;

    WebView webView;
    MenuItem refreshItem;
    /**
     * URL of the last real page load, never about:blank; refresh, the retry button and
     * showLoadError all compare against or reload it.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause, so the load-error dialog is never shown on a paused
     * activity.
     */
    private boolean resumed;

    private int pendingCode = -1;
    /**
     * While false, sms and smsto links take their own branch in handleUrlScheme; when true they
     * fall into the generic external branch, which also lets web URIs load in place.
     */
    private boolean externalHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load starts with
     * refresh disabled.
     */
    private boolean pageLoading = false;

    /**
     * While false, geolocation is never enabled in the settings and every page prompt is answered
     * with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four settings together: built-in zoom, zoom support, overview mode and wide viewport.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a pending page prompt while the runtime permission request is outstanding; both fields
     * are cleared once the result is delivered.
     */
    private android.webkit.GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;


    /**
     * Looks the method up by name as a public no-argument WebView method and calls it; a null
     * webView, a missing method or an exception thrown inside it are all silently ignored.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Do nothing
            } catch (IllegalAccessException e) {
                // Do nothing
            } catch (InvocationTargetException e) {
                // Do nothing
            }
        }
    }


    /**
     * Only ever disables the item; onPageFinished re-enables it. The null check covers loads that
     * start before the options menu exists.
     */
    protected final void updateRefreshIcon() {
        if (refreshItem != null) {
            refreshItem.setEnabled(false);
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website763153_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The -1 sentinel makes this a one-time resolution even if onCreate logic runs again on
        // the same instance.
        if (themeId == -1) {
            themeId = ThemeResolver.resolveThemeId(this);
        }

        setToolbarTitle(R.string.Website763153_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        // The chrome client answers storage-quota and geolocation prompts.
        webView.setWebChromeClient(new ChromeWebClient());

        // Allow geolocation as required
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // The view client tracks load state, shows the load-error dialog and decides which URLs
        // leave the WebView.
        webView.setWebViewClient(new PageWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true); // Support javascript
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true); // Enable database to work with web database
        // Built from the package name, so package "a.b" gives "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true); // Enable web storage
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content mode and third-party cookie control exist only from Lollipop, hence
            // the version guard.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Support plugins
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Built-in zoom controls
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available when zoomEnabled is true, but the on-screen zoom buttons are
        // hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        // Use wide viewport and overview mode to work with zoomed out web pages
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hands each download to an app that can view the URL with its MIME type; if none exists,
        // IntentHelper.openUrl is tried with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Context context = webView.getContext();
                    IntentHelper.openUrl(context, url);
                }
            }
        });

        // Get current page.  If params not set just use blank string as get will return null.
        String page = "";
        // getStringExtra yields null when the extra is absent, which is why page is null-checked
        // again below.
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.NAVIGATION_PAGE");
        }

        // Default webpage?
        String loadUrl = null;
        if ((page != null) && (!page.equals(""))) {
            loadUrl = "file:///android_asset/Website763153" + page;
            webView.loadUrl(loadUrl);
        } else {
            // Check if this is a restart.  If it is use the state
            if (savedInstanceState != null) {
                // Just after a restart, restore the state
                webView.restoreState(savedInstanceState);
            } else {
                // No saved state, load the webpage.
                loadUrl = getString(R.string.Website763153_webview_content);
                webView.loadUrl(loadUrl);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the load callbacks can enable and disable refresh.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshIcon();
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
        // The back key steps through WebView history first and only leaves the activity when there
        // is nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.refresh) {
            // Reload the webpage
            if (webView != null) {
                // Loading currentUrl rather than reloading lets refresh recover a page that
                // showLoadError replaced with about:blank; reload is used only before any real
                // page has started.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses WebView activity through reflection and stops cookie syncing until onResume
        // restarts both.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the only code ChromeWebClient uses for location requests.
        switch (requestCode) {
            case 1:
                if ((geoCallback != null) && (geoOrigin != null)) {
                    boolean granted = true;
                    // An empty result array, which Android delivers when the request is
                    // interrupted, counts as a denial.
                    if (grantResults.length > 0) {
                        for (int i : grantResults) {
                            if (i != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    } else {
                        granted = false;
                    }
                    // The final false means the decision is not remembered, so the page can prompt
                    // again later.
                    geoCallback.invoke(geoOrigin, granted, false);
                    // Cleared so a later code 1 result with no pending prompt goes to the
                    // superclass.
                    geoCallback = null;
                    geoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which runs only when no page extra is present.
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


    private final class ChromeWebClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuotaBytes, long estimatedQuotaIncreaseBytes, long totalUsedQuotaBytes, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated increase, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedQuotaIncreaseBytes * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final android.webkit.GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Access is granted immediately only when both the fine and the coarse permission
                // are already held.
                if ((ContextCompat.checkSelfPermission(Website763153.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(Website763153.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    // Permission is already available, grant geolocation access.
                    callback.invoke(origin, true, false);
                } else {
                    // Request for location permission.
                    geoCallback = callback;
                    // Parked here because the answer arrives later, in the dialog listeners or in
                    // onRequestPermissionsResult.
                    geoOrigin = origin;

                    // Android reports a rationale is due when either permission was denied before,
                    // so an explanation is shown before asking again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website763153.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website763153.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Show popup explaining why permission is needed
                        final String msg = getString(R.string.location_permission_request);
                        // OK starts the runtime request with code 1; Cancel denies the parked
                        // prompt directly.
                        final DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website763153.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog by back or an outside tap also denies, so the page
                        // prompt is not left unanswered.
                        final DialogInterface.OnCancelListener cancelLis = new DialogInterface.OnCancelListener () {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Website763153.this);
                        builder
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, lis)
                                .setNegativeButton(android.R.string.cancel, lis)
                                .setOnCancelListener(cancelLis)
                                .create()
                                .show();
                    } else {
                        // Permission not granted and not previously rejected, prompt immediately
                        ActivityCompat.requestPermissions(Website763153.this, locationPermissions, 1);
                    }
                }
            } else {
                // Reject geolocation request
                callback.invoke(origin, false, false);
            }
        }
    }


    private final class PageWebViewClient extends WebViewClient {
        String lastUrl = "";


        /**
         * Acts only when the failing URL is the current page, so failures of images or other
         * subresources are ignored. The page is swapped for about:blank, and the dialog appears
         * only while the activity is resumed and not finishing.
         */
        private void showLoadError(final WebView view, String url) {
            if ((currentUrl != null) && currentUrl.equals(url)) {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website763153.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // currentUrl still holds the failed page, because onPageStarted never
                            // records about:blank.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }


        /**
         * Starts the intent built for the given URI and scheme.  Returns true on success.  If no app can handle it a
         * "no app found" message is displayed.
         */
        private boolean launchExternalUri(Uri uri, String act) {
            boolean result = false;

            // Recorded before the attempt so an about:blank navigation can later replay this link.
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, act);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                // Any failure, not just a missing handler, shows the generic no-app message and
                // returns false.
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return result;
        }


        /**
         * Launches the given action on the given intent.  Returns true on success.  If the action fails and the error
         * code is non-zero an appropriate "not available" message will be displayed, using the builtin strings.
         */
        private boolean launchIntentAction(String action, Uri uri, int errorMessageRes) {
            boolean result = false;

            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                // Passing 0 suppresses the toast, so the failure is only visible in the return
                // value.
                if (errorMessageRes != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                }
            }

            return result;
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
            // Do nothing
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Re-enables refresh and persists cookies after each completed load.
            pageLoading = false;
            if (refreshItem != null) {
                refreshItem.setEnabled(true);
            }

            CookieSyncManager.getInstance().sync();

            // Clear history if initial (blank) page
            if (url.equals("about:blank")) {
                // This empties the back stack, so after a load error the back key leaves the
                // activity instead of returning to the failed page.
                view.clearHistory();
            }
        }


        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // about:blank is excluded so currentUrl keeps pointing at the real page for refresh
            // and retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            updateRefreshIcon();
        }


        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            // Both error overloads funnel into showLoadError; this one receives the failing URL as
            // a string.
            showLoadError(view, failingUrl);
        }


        @TargetApi(Build.VERSION_CODES.N)
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            // The request overload passes the request URL, which also fires for subresources and
            // is filtered out by showLoadError.
            showLoadError(view, request.getUrl().toString());
        }


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Let the default handling cancel loads with certificate errors
            super.onReceivedSslError(view, handler, error);
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }


        /**
         * Handler for any URL scheme.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            boolean handled = false;

            // Internal URIs never reach the WebView; they count as handled even when opening
            // fails, with a toast naming the URI.
            if (UriUtils.isInternalUri(uri)) {
                boolean success = IntentHelper.openUri(Website763153.this, uri);

                if (!success) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                handled = true;
            } else if ("tel".equals(scheme)) {
                // The number is rewritten as a dial URI and opened with ACTION_DIAL, which shows
                // the dialer without placing the call.
                uri = UriBuilder.withCode(UriUtils.toDialUri(uri), 5432);
                launchIntentAction(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
                handled = true;
            } else if (!externalHandling
                    && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = UriBuilder.withCode(uri, 5432);
                launchExternalUri(uri, scheme);
                handled = true;
            } else if ("mailto".equals(scheme)) {
                uri = UriBuilder.withCode(uri, 5418);
                launchIntentAction(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                handled = true;
            } else if ("geo".equals(scheme)) {
                uri = UriBuilder.withCode(uri, 5418);
                launchIntentAction(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                handled = true;
            } else if ("market".equals(scheme)) {
                uri = UriBuilder.withCode(uri, 5432);
                launchIntentAction(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                handled = true;
            } else if ("vnd.youtube".equals(scheme)) {
                uri = UriBuilder.withCode(uri, 5383);
                launchIntentAction(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                handled = true;
            } else if (externalHandling) {
                boolean success = false;
                // Checks the scheme and opens the related external view for this URI.
                Uri externalUri = null;
                try {
                    // Web URIs return false right away, so the WebView loads them itself.
                    if (UriUtils.isWebUri(uri)) {
                        // Let web view do default handling/loading
                        lastUrl = url;
                        return false;
                    } else {
                        externalUri = UriBuilder.toExternalUri(uri);
                        success = true;
                    }
                } catch (Exception e) {
                    // Fall back to the failure message below
                }
                if (success) {
                    try {
                        IntentHelper.openUrl(view.getContext(), externalUri.toString());
                    } catch (ActivityNotFoundException e) {
                        // A missing handler only shows a toast; success stays true, so the URL is
                        // still recorded and reported as handled.
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        // Fall back to the failure message below
                        success = false;
                    }
                }
                if (success) {
                    lastUrl = externalUri.toString();
                    handled = true;
                } else {
                    // The failure toast shows the most specific form available: the formatted web
                    // URI, then the converted external URI, otherwise the raw URI.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUri.toString();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                    handled = true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // Some unhandled URI.  Ignore it!
                handled = false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Reopen the last link if it used one of the handled schemes
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    handled = "andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme);
                }

                // The recursive call's result is ignored; this navigation is always reported as
                // handled.
                if (handled) {
                    handleUrlScheme(view, lastUri);
                    handled = true;
                } else {
                    view.loadUrl(lastUrl);
                    handled = true;
                }
            } else {
                // Any other URL is recorded and left for the WebView to load.
                lastUrl = url;
                handled = false;
            }

            return handled;
        }


        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On newer API levels the request overload is used, and it routes through the same
            // scheme handling.
            return handleUrlScheme(view, request.getUrl());
        }


        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            boolean result = false;
            // A null or empty URL is consumed as handled, so nothing is loaded.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                // Ignore it!
                result = true;
            } else {
                result = handleUrlScheme(view, Uri.parse(url));
            }
            return result;
        }

    }
}
