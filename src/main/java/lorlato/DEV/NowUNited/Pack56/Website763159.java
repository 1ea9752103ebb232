/*
 * Shows one web page in a WebView inside a toolbar activity and decides, link by link, whether a
 * navigation stays in the view or goes to another app through an intent. WebClient records the
 * last URL it decided on in lastUrl, and the activity records the last real page start in
 * currentUrl; refresh, retry after a load error and the back key all reuse these. ChromeClient
 * answers page geolocation prompts, parking the page's callback in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult resolves it. onCreate must run before anything
 * else touches webView, because it finds the view, installs both clients and picks the first page
 * to load.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Website763159 extends AndromoActivity {

    /**
     * Index 0 is fine location and 1 is coarse; each is checked separately, and both are requested
     * together under request code 1, which onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions =
            { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
    
    /**
     * Static, so every instance shares it; here it is only used to answer isParentReachable.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

    WebView webView;
    /**
     * -1 means not yet resolved; onCreate fills it at most once per instance.
     */
    int themeId = -1;
    private int requestCode = -1;
    /**
     * Read by handleUrl: when true, sms and smsto links skip their own branch and non-web links
     * are converted and opened outside the view.
     */
    private boolean openLinksExternally = false;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu built
     * mid-load starts with refresh disabled.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = true;
    private boolean zoomEnabled = true;
    /**
     * Set together with pendingGeoOrigin while a permission answer is outstanding, and cleared
     * together once onRequestPermissionsResult has answered the page.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection; a null webView skips
     * the call, and any lookup or invocation failure is silently ignored.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate, e.g. an estimated 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both permissions must already be granted; if either one is missing, the request
                // path below runs.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website763159.this, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Website763159.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
                    // The third argument false means the answer is not retained, so the next
                    // prompt from this origin repeats this check.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any dialog or request so the later dialog listeners and
                    // onRequestPermissionsResult can answer this page.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // The rationale dialog appears only when the system reports that either
                    // permission deserves an explanation first.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website763159.this, locationPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(Website763159.this, locationPermissions[1])) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case AlertDialog.BUTTON_POSITIVE:
                                        // OK only starts the request; the page gets its answer
                                        // later in onRequestPermissionsResult under code 1.
                                        ActivityCompat.requestPermissions(Website763159.this, locationPermissions, 1);
                                        break;
                                    case AlertDialog.BUTTON_NEGATIVE:
                                        // Cancel denies the page at once without asking the
                                        // system.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog by back or outside tap is also treated as a
                        // denial.
                        DialogInterface.OnCancelListener cancelListener = new AlertDialog.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Website763159.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // No rationale is needed, so both permissions are requested directly.
                        ActivityCompat.requestPermissions(Website763159.this, locationPermissions, 1);
                    }
                }
            } else {
                // With geolocation switched off, the page is denied without any prompt.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class WebClient extends WebViewClient {

        /**
         * Starts empty, so an about:blank navigation before any other decision parses an empty
         * string in handleUrl.
         */
        String lastUrl = "";

        /**
         * Only failures of the main page, matched against currentUrl, are acted on; failures for
         * other URLs such as sub-resources fall through with no effect.
         */
        private void handleLoadError(final WebView webView, final String url) {
            
            if (currentUrl != null && currentUrl.equals(url)) {
                // Loading blank replaces the error page; onPageStarted skips about:blank, so
                // currentUrl still holds the failed URL for Retry and refresh.
                webView.loadUrl("about:blank");
                
                // The dialog is shown only while the activity is resumed and not finishing.
                if (pageActive && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website763159.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // Reads currentUrl at click time, so it retries whatever page last
                                // started.
                                webView.loadUrl(currentUrl);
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

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            // Re-enables the refresh item that startRefreshAnimation disabled; it is null until
            // the options menu exists.
            if (refreshItem != null) {
                refreshItem.setEnabled(true);
            }
            // Pushes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // Clearing history once the blank page finishes keeps the back key in onKeyDown
                // from stepping back onto the blank entry or the failed page behind it.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Keeps currentUrl on the last real page so refresh and retry reload it rather than
            // the blank page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both onReceivedError overloads funnel into handleLoadError with the failing URL as a
            // string.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This overload also reports sub-resource failures; the URL comparison in
            // handleLoadError filters them out.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Only untrusted-certificate errors are cancelled here; every other SSL error falls
            // through to the base WebViewClient behaviour.
            if (error.getPrimaryError() == SslError.SSL_UNTRUSTED) {
                handler.cancel();
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Records the URI in lastUrl before launching and returns whether startActivity succeeded;
         * any exception shows errorMsgId as a toast unless it is 0. Callers in handleUrl ignore
         * the result and report the link as handled either way.
         */
        private boolean startIntent(String action, Uri uri, int errorMsgId) {
            lastUrl = uri.toString();
            
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMsgId != 0) {
                    Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like startIntent, but IntentHelper builds the intent from the URI and scheme, and every
         * failure shows the generic no-app toast.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Returns true when the URL was handled outside the WebView.
        private boolean handleUrl(WebView view, Uri uri) {
            // Branches are tested in order and the first match wins: internal, tel, sms/smsto,
            // mailto, geo, market, vnd.youtube, then either the external-links mode or the in-view
            // mode.
            String scheme = uri.getScheme();
            String urlStr = uri.toString();
            
            if (UriUtils.isInternalUri(uri)) {
                if (!IntentHelper.openUri(Website763159.this, uri)) {
                    String message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                // Internal URIs count as handled even when opening them fails; the failure only
                // produces a toast.
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the converted number filled in rather than
                // placing the call.
                startIntent(Intent.ACTION_DIAL, UriBuilder.withCode(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalUri(UriBuilder.withCode(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriBuilder.withCode(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriBuilder.withCode(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriBuilder.withCode(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriBuilder.withCode(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (openLinksExternally) {
                Uri resolvedUri = null;
                String resolvedUrl = null;

                try {
                    // Returning false here lets ordinary web pages keep loading inside the WebView
                    // even in this mode.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = urlStr;
                        return false;
                    }

                    resolvedUri = UriBuilder.toExternalUri(uri);
                    resolvedUrl = resolvedUri.toString();

                    try {
                        // A missing handler app only produces a toast; the link is still reported
                        // as handled below.
                        IntentHelper.openUrl(view.getContext(), resolvedUrl);
                    } catch (android.content.ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    
                    lastUrl = resolvedUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) {
                        String message = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    } else if (resolvedUri != null) {
                        String message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(resolvedUri));
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        lastUrl = resolvedUrl;
                        return true;
                    } else {
                        String message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                    
                    lastUrl = urlStr;
                    return true;
                }
            } else {
                // In-view mode: most URLs load in the WebView, with two special cases below.
                String localUrlPrefix = "file:///android_asset/webkit/";
                
                // Only this exact asset prefix, with nothing after it, is let through at once
                // without touching lastUrl.
                if (localUrlPrefix.equals(urlStr)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(urlStr)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    
                    String lastScheme = lastUri != null ? lastUri.getScheme() : null;
                    // The list matches the schemes routed out earlier plus one more, so only a
                    // link that previously left the view is relaunched.
                    boolean isHandledScheme = lastUri != null && ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                            || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
                    
                    if (isHandledScheme) {
                        handleUrl(view, lastUri);
                        return true;
                    } else {
                        view.loadUrl(lastUrl);
                        return true;
                    }
                }

                // Every other URL loads normally and becomes the new lastUrl.
                lastUrl = urlStr;
                return false;
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload passes its Uri straight to handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
            // A null or empty URL string is consumed by returning true, so nothing loads.
            if (urlStr != null && !urlStr.equals("")) {
                return handleUrl(view, Uri.parse(urlStr));
            } else {
                lastUrl = urlStr;
                return true;
            }
        }
    }

    /**
     * Disables refresh while a page loads; onPageFinished turns it back on.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setEnabled(false);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website763159_activity_title);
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
        return sharedHelper.isParentReachable(this, "material");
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

        // Resolved only on the first onCreate of this instance.
        if (themeId == -1) {
            themeId = ThemeResolver.resolveThemeId(this);
        }

        setToolbarTitle(R.string.Website763159_activity_title);

        // Must come before any CookieSyncManager.getInstance() call in onPause, onResume or
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        
        // The view setting is applied only when the flag is on; ChromeClient checks the same flag
        // before prompting.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        
        webView.setWebViewClient(new WebClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name under the app's data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        
        // Mixed content and third-party cookies are configured only on Lollipop and later, where
        // these calls exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag drives all five zoom settings together; the on-screen zoom buttons stay hidden
        // even when pinch zoom is enabled.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that views its MIME type; if none exists, the raw URL
        // goes to IntentHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(downloadUrl), mimeType);
                try {
                    Website763159.this.startActivity(i);
                } catch (android.content.ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), downloadUrl);
                }
            }
        });

        // The start page is chosen in order: the navigation extra, then saved state, then the
        // configured content URL. getStringExtra gives null when the extra is absent, hence the
        // null check below.
        String navigationPage = "";
        Intent intent = getIntent();
        
        if (intent != null) {
            navigationPage = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Website763159" + navigationPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website763159_webview_content));
        }
    }

    /**
     * Assigned in onCreateOptionsMenu; null before the menu exists, so every use checks for null.
     */
    MenuItem refreshItem;
    /**
     * Last page start that was not about:blank; null until the first page begins loading.
     */
    private String currentUrl;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);

        // The menu can be created after loading has begun, so refresh is disabled here too.
        if (pageLoading) {
            startRefreshAnimation();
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
        // Back walks the WebView history first; the activity's own back handling runs only when
        // there is nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loading currentUrl instead of reloading means refresh after an error returns
                    // to the failed page rather than the blank one.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * True between onResume and onPause; handleLoadError reads it before showing its dialog.
     */
    private boolean pageActive;

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing until onResume restarts
        // both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        pageActive = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 with a pending page callback is handled here; anything else goes to the
        // superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            if (grantResults.length > 0) {
                boolean allGranted = true;
                
                // Any single denial makes the answer false, e.g. fine granted but coarse denied
                // gives false.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
                
                pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
            } else {
                // An empty result, as when the request is interrupted, is treated as a denial.
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
            }
            
            // Cleared so a later result under code 1 cannot answer the same page twice.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        pageActive = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restoreState when no navigation extra is given.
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
        // The layout must contain webView1, which onCreate looks up and casts to WebView.
        setContentView(R.layout.webview_main);
    }
}
