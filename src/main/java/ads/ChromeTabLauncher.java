/*
 * Opens web pages in a Custom Tab pinned to the com.android.chrome package and prepares the
 * browser beforehand when it can. warmUpChrome binds the Custom Tabs service on the main thread.
 * When the connection arrives, it warms the client on a worker thread, creates a session,
 * publishes it through ReferenceHolder and hints the URLs likely to be opened. openUrl later reads
 * that published session, gets an intent from buildCustomTabIntent and posts launchTab to the main
 * thread. The volatile fields hold the cached intent with the session it was built for, plus the
 * one connection already bound.
 */
package ads;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import kjv.bible.with.concordance.BibleApplication;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import app.resids.StringIds;

import ads2.AnalyticsTracker;
import ads2.AppUtils;
import ads2.ReferenceHolder;

public enum ChromeTabLauncher {

    INSTANCE;

    /**
     * This is the ads2 AppUtils singleton, used for theme colors, the loading indicator and the
     * fallback browser; the fully qualified ads.AppUtils calls below go to a different class.
     */
    private final AppUtils prefs = AppUtils.INSTANCE;
    /**
     * Reused only while buildCustomTabIntent is called with the very same session object, compared
     * by reference, that is stored in cachedSession.
     */
    private volatile CustomTabsIntent cachedIntent = null;
    private volatile CustomTabsSession cachedSession = null;
    /**
     * Set only after bindCustomTabsService returns true; later bind attempts posted by
     * warmUpChrome return early once it is non-null.
     */
    private volatile CustomTabsServiceConnection boundConnection = null;

    /**
     * Returns without binding when both BibleApplication flags are set, when context is null, or
     * when ads.AppUtils reports the browser package as missing.
     */
    public void warmUpChrome(Context context) {
        if (BibleApplication.useCustomTabStyle && BibleApplication.adsEnabled) return;
        if (context == null) return;
        // A one-element array lets the anonymous connection and its worker thread write the
        // client, because captured locals must be effectively final.
        final CustomTabsClient[] clientHolder = new CustomTabsClient[1];
        if (!ads.AppUtils.INSTANCE.isChromeInstalled(context)) return;

        try {
            CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Clearing the shared session makes later openUrl calls build a session-less
                    // intent; the null session also differs from cachedSession, which forces a
                    // rebuild.
                    clientHolder[0] = null;
                    ReferenceHolder.INSTANCE.setReference(null);
                }

                @Override
                public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                    clientHolder[0] = client;
                    // warmup and newSession run on a new thread so these service calls do not
                    // block the callback that delivered the client.
                    new Thread(() -> {
                        try {
                            clientHolder[0].warmup(0L);
                            CustomTabsSession session = clientHolder[0].newSession(new CustomTabsCallback());
                            // Published even when newSession returns null, so openUrl then builds
                            // a plain intent rather than reusing a session that is gone.
                            ReferenceHolder.INSTANCE.setReference(session);
                            if (session != null) {
                                // With a service URL S, the tab is primed for S + "r/" as the most
                                // likely target, and S + "p/" and the store page are passed as
                                // lower-priority candidates under the Custom Tabs other-URLs key.
                                Uri baseUrl = Uri.parse(context.getString(StringIds.serviceUrl) + "p/");
                                List<Bundle> otherUrls = new ArrayList<>();
                                Bundle bundle1 = new Bundle();
                                bundle1.putParcelable("android.support.customtabs.otherurls.URL", baseUrl);
                                otherUrls.add(bundle1);
                                Bundle bundle2 = new Bundle();
                                Uri store = Uri.parse("https://play.google.com/store/apps/dev");
                                bundle2.putParcelable("android.support.customtabs.otherurls.URL", store);
                                otherUrls.add(bundle2);
                                Uri launchUrl = Uri.parse(context.getString(StringIds.serviceUrl) + "r/");
                                session.mayLaunchUrl(launchUrl, null, otherUrls);
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }).start();
                }
            };
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Both the check and the write of boundConnection run on the main looper, so two
            // queued warm-ups run one after the other and only the first successful bind is kept.
            mainHandler.post(() -> {
                if (boundConnection != null) return;
                try {
                    if (CustomTabsClient.bindCustomTabsService(context, "com.android.chrome", connection)) {
                        boundConnection = connection;
                    }
                } catch (RuntimeException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    AnalyticsTracker.INSTANCE.trackAd("customtab", "failed", "chrome", 0, e.getMessage(), null);
                }
            });
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            AnalyticsTracker.INSTANCE.trackAd("customtab", "failed", "chrome", 0, e.getMessage(), null);
        }
    }

    /**
     * Builds the tab intent for a session, which may be null, or returns the cached one when the
     * session is identical. Toolbar, secondary toolbar and navigation bar use the first theme
     * color and the divider uses the second. When useCustomTabStyle is set, start and exit
     * animations are set with resource id 0 for both enter and exit.
     */
    private CustomTabsIntent buildCustomTabIntent(Context context, CustomTabsSession session) {
        if (cachedIntent != null && cachedSession == session) return cachedIntent;
        int lightThemeColorId, darkThemeColorId;
        lightThemeColorId = prefs.getThemeColor(context, "kbymqdZbx");
        darkThemeColorId = prefs.getThemeColor(context, "kngxzBrooks");
        final CustomTabsIntent.Builder builder = session != null ? new CustomTabsIntent.Builder(session) : new CustomTabsIntent.Builder();
        CustomTabColorSchemeParams colorSchemeParams = new CustomTabColorSchemeParams.Builder()
                .setNavigationBarColor(lightThemeColorId)
                .setToolbarColor(lightThemeColorId)
                .setSecondaryToolbarColor(lightThemeColorId)
                .setNavigationBarDividerColor(darkThemeColorId)
                .build();
        if (BibleApplication.useCustomTabStyle) {
            int enterAnimationId = 0;
            int exitAnimationId = 0;
            builder.setStartAnimations(context, enterAnimationId, exitAnimationId);
            int startEnterAnimationId = 0;
            int startExitAnimationId = 0;
            builder.setExitAnimations(context, startEnterAnimationId, startExitAnimationId);
        }
        builder.setDefaultColorSchemeParams(colorSchemeParams);
        builder.setUrlBarHidingEnabled(true);
        builder.setShowTitle(true);
        builder.setInstantAppsEnabled(true);
        // The value 2 matches CustomTabsIntent.SHARE_STATE_OFF in the androidx browser library.
        builder.setShareState(2);
        CustomTabsIntent customIntent = builder.build();
        // Pinning the package avoids a chooser; if that app cannot take the intent, launchUrl
        // throws ActivityNotFoundException, which launchTab handles.
        customIntent.intent.setPackage("com.android.chrome");
        // NEW_TASK is required because the context passed in may not be an Activity.
        customIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        customIntent.intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        cachedIntent = customIntent;
        cachedSession = session;
        return customIntent;
    }

    /**
     * Shows the loading indicator around launchUrl. If no activity handles the intent, it logs the
     * error, opens the raw url string through prefs.openUrl and still hides the indicator; other
     * exceptions are not caught here.
     */
    private void launchTab(Context context, CustomTabsIntent customIntent, Uri uri, String url) {
        try {
            prefs.showLoading(context, context.getString(StringIds.loadingMessage), Toast.LENGTH_SHORT, Gravity.CENTER);
            customIntent.launchUrl(context, uri);
            prefs.hideLoading();
        } catch (ActivityNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            AnalyticsTracker.INSTANCE.trackAd("customtab", "failed", "chrome", 0, e.getMessage(), null);
            prefs.openUrl(context, url);
            prefs.hideLoading();
        }
    }

    /**
     * A null or empty targetUrl becomes the service URL plus "r/", and "/?i=" plus the user id is
     * always appended; for example, "X" becomes "X/?i=<id>". When offline, nothing is opened. When
     * the browser package is missing, the URL goes straight to prefs.openUrl.
     */
    public void openUrl(Context context, String targetUrl) {
        if(BibleApplication.useCustomTabStyle && BibleApplication.adsEnabled) {
            // Hiding the indicator here keeps one shown by the caller from staying on screen when
            // this call opens nothing.
            prefs.hideLoading();
            return;
        }
        if (context == null) return;
        if (targetUrl == null) targetUrl = "";
        String baseUrl = targetUrl;
        if (baseUrl.isEmpty()) {
            baseUrl = context.getString(StringIds.serviceUrl);
            baseUrl += "r/";
        }
        targetUrl = baseUrl + "/?i=" + ads.AppUtils.INSTANCE.getUserId(context);
        Uri uri = Uri.parse(targetUrl);
        if (ads.AppUtils.INSTANCE.isOnlineCached(context)) {
            if (ads.AppUtils.INSTANCE.isChromeInstalled(context)) {
                CustomTabsIntent customIntent = buildCustomTabIntent(context, ReferenceHolder.getReference());
                try {
                    // Copied because targetUrl is reassigned above and the lambda needs an
                    // effectively final value.
                    String finalTargetUrl = targetUrl;
                    new Handler(Looper.getMainLooper()).post(() -> launchTab(context, customIntent, uri, finalTargetUrl));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else {
                prefs.openUrl(context, targetUrl);
                prefs.hideLoading();
            }
        }
    }

}
