/*
 * Loads a URL from the launch intent into a WebView and passes some link schemes to other apps.
 * onCreate reads the URL extra, pads the content for insets and configures the WebView. It
 * installs a chrome client for progress, popups and JavaScript dialogs, but only when the cached
 * online check passes. It also installs a view client that tracks page state and intercepts
 * special schemes. The pageError flag is shared between the client callbacks: onPageStarted clears
 * it, a main-frame error sets it, and onPageFinished hides the WebView while it is set. Back
 * navigation walks the WebView history before finishing, and onDestroy destroys the popup WebViews
 * and then the main one.
 */
package kjv.bible.with.concordance.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import kjv.bible.with.concordance.BibleApplication;

import app.resids.BaseActivity;
import app.resids.LayoutIds;
import app.resids.StringIds;
import app.resids.ViewIds;

import ads2.SnackbarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a URL in a WebView.
 * Hands mailto, tel, sms and map links to other apps.
 */
public class WebViewActivity extends BaseActivity {

    // WebView instance for rendering the URL
    private WebView webView;
    // The hosting activity, checked before the WebView is detached
    private AppCompatActivity host;
    /**
     * Set from the "whoUrl" extra, and null only when the intent has no extras at all.
     */
    private String pendingUrl;
    // Flag to track page loading errors
    private boolean pageError;
    // WebViews created for popup windows, destroyed with the activity
    private final List<WebView> popupWebViews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;

        // Initialize edge-to-edge display
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        host = this; // Assign activity reference
        setContentView(LayoutIds.activity_web_view);

        ProgressBar progress = findViewById(ViewIds.progress_bar);
        // The bar stays hidden until the first page starts loading.
        progress.setVisibility(View.GONE);
        progress.setProgress(0);
        webView = findViewById(ViewIds.web_view);

        // Extract the URL passed via intent extras
        BaseBundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing key yields an empty string rather than null, so an empty URL still reaches
            // the load step below.
            pendingUrl = extras.getString("whoUrl", "");
            if (pendingUrl != null) {
                if (analytics != null) {
                    analytics.trackScreen(this, pendingUrl);
                }
            }
        }

        // Pad the content view for the window insets
        View bottom = findViewById(ViewIds.content_root);
        if (bottom != null) {
            ViewCompat.setOnApplyWindowInsetsListener(bottom, (v, insets) -> {
                Insets padding = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                // All four sides are padded by the system-bar insets.
                v.setPadding(padding.left, padding.top, padding.right, padding.bottom);
                return insets;
            });
        }

        // Configure the WebView
        if (webView != null) {
            if (!BibleApplication.legacyMode) {
                // A hardware layer is used unless the legacy-mode flag is set.
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            WebSettings webSettings = webView.getSettings();

            CookieManager cookieManager = CookieManager.getInstance();
            // Third-party cookies are accepted for this WebView only.
            cookieManager.setAcceptThirdPartyCookies(webView, true);

            // Popup windows, progress and JavaScript dialogs are handled only when the check allows it
            if (deviceChecks.isOnlineCached(context)) {
                // When the check fails, no chrome client is set, so load progress never advances
                // the bar.
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        super.onProgressChanged(view, newProgress);
                        // newProgress runs from 0 to 100 and feeds the bar directly.
                        progress.setProgress(newProgress);
                    }

                    @Override
                    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                        WebView newWebView = new WebView(view.getContext());
                        popupWebViews.add(newWebView);
                        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                        transport.setWebView(newWebView);
                        // setWebView must come before sendToTarget so the opener receives the new
                        // view when the message is delivered.
                        resultMsg.sendToTarget();

                        newWebView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                // The request-based overload forwards to the string overload
                                // below.
                                return shouldOverrideUrlLoading(view, request.getUrl().toString());
                            }

                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                if (url != null && !url.isEmpty()) {
                                    // Non-empty popup URLs are handed to appUtils.openUrl;
                                    // returning false still lets the popup WebView load the URL
                                    // itself.
                                    appUtils.openUrl(context, url);
                                }
                                return false;
                            }
                        });

                        // Returning true tells the WebView that the popup window was created.
                        return true;
                    }

                    // Cancel JavaScript alert, confirm and prompt dialogs
                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                        // Returning true after cancel suppresses the WebView's own dialog; the
                        // page sees the dialog as dismissed, so confirm yields false and prompt
                        // yields null.
                        result.cancel();
                        return true;
                    }

                    @Override
                    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                        result.cancel();
                        return true;
                    }

                    @Override
                    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                        result.cancel();
                        return true;
                    }

                });
            }

            webSettings.setJavaScriptEnabled(true);
            // With multiple windows supported, window.open calls from scripts reach
            // onCreateWindow.
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setSupportMultipleWindows(true);
            // Media can start playing without a user gesture.
            webSettings.setMediaPlaybackRequiresUserGesture(false);

            // Register the WebView with the Mobile Ads SDK
            MobileAds.registerWebView(webView);

            // Track page state and hand special URL schemes to other apps
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Cleared at each page start so an error from an earlier page does not hide
                    // the new one.
                    pageError = false;
                    webView.requestFocus();
                    progress.setProgress(0);
                    progress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    progress.setVisibility(View.GONE);
                    if (pageError) {
                        // INVISIBLE hides a failed page but keeps its layout space.
                        webView.setVisibility(View.INVISIBLE);
                    } else {
                        webView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Only main-frame errors count; a failing subresource leaves the page visible.
                    if (request.isForMainFrame()) {
                        pageError = true;
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Despite its name, this flag becomes true for every intercepted scheme, and
                    // returning true stops the WebView from loading the URL. It is set before each
                    // start call, so the URL is consumed even if no app can handle it.
                    boolean mailto = false;

                    if (MailTo.isMailTo(url)) {
                        MailTo mt = MailTo.parse(url);
                        // Missing parts become empty strings, so "mailto:" with no address puts a
                        // single empty string in EXTRA_EMAIL.
                        String to = (mt.getTo() != null) ? mt.getTo() : "";
                        String subject = (mt.getSubject() != null) ? mt.getSubject() : "";
                        String body = (mt.getBody() != null) ? mt.getBody() : "";

                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                        // The message/rfc822 type shows only email-capable apps in the chooser.
                        emailIntent.setType("message/rfc822");

                        try {
                            mailto = true;
                            startActivity(Intent.createChooser(emailIntent, "Send email using:"));
                        } catch (ActivityNotFoundException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                    // Handle phone calls (tel: URI scheme)
                    if (url.startsWith("tel:")) {
                        // ACTION_DIAL opens the dialer with the number filled in and places no
                        // call.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        try {
                            mailto = true;
                            appUtils.startActivityThrottled(WebViewActivity.this, callIntent);
                        } catch (ActivityNotFoundException ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }

                    // Handle SMS/messaging (sms: or smsto: URI schemes)
                    if (url.startsWith("sms:") || url.startsWith("smsto:")) {
                        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            mailto = true;
                            appUtils.startActivityThrottled(WebViewActivity.this, smsIntent);
                        } catch (ActivityNotFoundException ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }

                    // whatsapp: links are consumed without opening anything
                    if (url.startsWith("whatsapp:")) {
                        // whatsapp: links are consumed without starting anything.
                        mailto = true;
                    }

                    // Open map: locations in Google Maps
                    if (url.startsWith("map:")) {
                        String query = "http://maps.google.com/maps?q=" + url.substring(4);

                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(query));
                        try {
                            mailto = true;
                            appUtils.startActivityThrottled(WebViewActivity.this, mapIntent);
                        } catch (ActivityNotFoundException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                    // A URL matching none of the schemes returns false, so the WebView loads it
                    // itself.
                    return mailto;
                }
            });

            // Load the URL when the check passes, otherwise show a snackbar
            if (deviceChecks.isOnlineCached(context) && pendingUrl != null) {
                // Short values are appended to the base URL
                if (pendingUrl.length() < 5) {
                    // Values shorter than 5 characters are treated as paths: "ab" loads base_url +
                    // "ab/", and an empty value loads base_url + "/".
                    webView.loadUrl(context.getResources().getString(StringIds.base_url) + pendingUrl + "/");
                } else {
                    webView.loadUrl(pendingUrl);
                }
            } else {
                // Reached when the online check fails or when the intent had no extras.
                SnackbarHelper.INSTANCE.showSnackbar(
                        context,
                        findViewById(android.R.id.content),
                        String.valueOf(getResources().getText(StringIds.load_unavailable)),
                        "LONG",
                        0
                );
            }
        }

        // Manage back navigation within the WebView history
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView != null && webView.canGoBack()) {
                    // Back steps through the page history first.
                    webView.goBack();
                } else {
                    // The activity finishes only when there is no history left.
                    appUtils.finishSafely(WebViewActivity.this);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (deviceChecks.isOnlineCached(context)) {
            // The online check runs again on each call, separately from onPause.
            if (webView != null) webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (deviceChecks.isOnlineCached(context)) {
            if (webView != null) webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Popup WebViews are destroyed before the main one.
        for (WebView popup : popupWebViews) {
            popup.destroy();
        }
        popupWebViews.clear();
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            // The view is detached from its parent only while the host is neither finishing nor
            // destroyed; otherwise it stays attached and is destroyed in place.
            if (host != null && !host.isFinishing() && !host.isDestroyed() && parent != null) {
                parent.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            // Set to null so the back callback and onResume/onPause see null and skip the WebView.
            webView = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            WindowInsetsControllerCompat c = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            try {
                // Turns off light-status-bar appearance so the status-bar icons stay light; any
                // exception is ignored.
                c.setAppearanceLightStatusBars(false);
            } catch (Exception ignored) {}
        }
    }
}
