/*
 * Loads PAG SDK banner and native ads into a host FrameLayout through one shared instance, and
 * shows the BannerWebView fallback when an SDK ad can't be shown. init starts the SDK and records
 * success in BibleApplication.loadingDone. The request methods check
 * BibleApplication.inForeground, which init sets, before asking the SDK for anything. loadNative
 * hands over to requestBanner on a timeout, an SDK error, a missing unit id or a failed attach,
 * and requestBanner picks a size and unit per activity before loadBanner makes the request. Each
 * ad kind keeps a loading flag, a main-thread timeout and a failure counter with a timestamp,
 * which together throttle requests and route to the fallback after repeated failures.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize;
import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGImageItem;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGMediaView;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdData;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdLoadListener;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeRequest;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kjv.bible.with.concordance.BibleApplication;

import app.resids.StringIds;
import app.resids.ViewIds;

import ads2.AnalyticsTracker;
import ads2.AppUtils;
import ads2.InterstitialAdManager;

/**
 * Process-wide single instance reached through getInstance, since the constructor is private. Its
 * mutable fields are shared by every activity that asks for ads.
 */
public class PangleAdLoader {

    /**
     * Stops native requests from overlapping. loadNative sets it with compareAndSet, and it is
     * cleared on load, error, timeout or destroy.
     */
    private final AtomicBoolean nativeLoading = new AtomicBoolean(false);
    /**
     * Stops banner requests from overlapping. requestBanner sets it, and it is cleared by each
     * early exit there, by each loadBanner outcome and by destroy.
     */
    private final AtomicBoolean bannerLoading = new AtomicBoolean(false);
    /**
     * Counts banner and native failures per kind. Once a count is above 3, that request path
     * serves the fallback instead of calling the SDK. A successful load or an expired cool-down
     * resets it to 0.
     */
    private int nativeFailCount = 0;
    private int bannerFailCount = 0;
    /**
     * Wall-clock millis of the latest counted failure, or 0 after a reset. The 60-second cool-down
     * is measured from it.
     */
    private long nativeFailTime = 0;
    private long bannerFailTime = 0;
    /**
     * Main-thread handler and pending timeout runnable of the latest native request, kept so a
     * later request, a load callback or destroy can cancel it.
     */
    private Handler nativeTimeoutHandler;
    private Runnable nativeTimeoutTask;
    /**
     * Main-thread handler and pending timeout runnable of the latest banner request, kept so a
     * later request, a load callback or destroy can cancel it.
     */
    private Handler bannerTimeoutHandler;
    private Runnable bannerTimeoutTask;
    /**
     * The banner ad currently held, if any. It is destroyed before each new banner or native
     * request and by destroy.
     */
    private PAGBannerAd bannerAd;

    private PangleAdLoader() {}

    /**
     * Builds the SDK configuration from the pangleAppId string resource and the app's package
     * name, using the application context when none is passed. It returns null only when no
     * context can be found.
     */
    private static PAGConfig buildConfig(Context context) {
        if (context == null) {
            context = BibleApplication.getAppContext();
        }
        if (context == null) {
            return null;
        }
        String appId = context.getResources().getString(StringIds.pangleAppId);
        return new PAGConfig.Builder()
                .appId(appId)
                .setPackageName(context.getPackageName())
                .debugLog(true)
                .build();
    }

    /**
     * Starts the SDK asynchronously. It does nothing when no context is available, an init has
     * already started or succeeded, the cached online check fails, or the app id resource is
     * empty.
     */
    public void init(Context context) {
        if (context == null) {
            context = BibleApplication.getAppContext();
        }
        if (context == null || BibleApplication.inForeground || BibleApplication.loadingDone || !ads.AppUtils.INSTANCE.isOnlineCached(context) || context.getResources().getString(StringIds.pangleAppId).isEmpty()) {
            return;
        }
        // Set before the asynchronous call, so a second init returns early even while the first is
        // still pending. requestBanner, loadBanner and loadNative all require this flag.
        BibleApplication.inForeground = true;
        PAGSdk.init(context, buildConfig(context), new PAGSdk.PAGInitCallback() {
            @Override
            public void success() {
                // Only success sets this, and initTracking requires it before loading an
                // interstitial.
                BibleApplication.loadingDone = true;
            }

            @Override
            public void fail(int code, String msg) {
                // The failure code is recorded as a Crashlytics exception, but the SDK's message
                // text is not included.
                BibleApplication.loadingDone = false;
                Exception e = new Exception("Pangle init fail: " + code);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
    }

    /**
     * Loads an interstitial for the pangleInterstitialId unit. It only does so when init has set
     * inForeground and loadingDone, splashShown is false and the unit id is non-empty; otherwise
     * it does nothing. It is static, so it needs no instance.
     */
    public static void initTracking(Context context) {
        if (context == null) {
            context = BibleApplication.getAppContext();
        }
        if (context != null && BibleApplication.inForeground && BibleApplication.loadingDone && !BibleApplication.splashShown && !context.getResources().getString(StringIds.pangleInterstitialId).isEmpty()) {
            InterstitialAdManager.loadAd(context.getResources().getString(StringIds.pangleInterstitialId));
        }
    }

    /**
     * Chooses a banner size and unit for the hosting activity, matched by getLocalClassName, and
     * hands off to loadBanner. In some cases it shows the BannerWebView fallback instead. For the
     * StrengWhere screen the size depends on the measured container, so that work is posted to run
     * after layout. A call made while another banner request is in flight just returns.
     */
    public void requestBanner(Context context, Activity activity, FrameLayout bannerLayout, AdManager adManager) {
        if (context == null) {
            return;
        }

        // Too many recent failures: use the fallback banner until the cool-down has passed.
        if (bannerFailCount > 3) {
            // Worked example: a fourth failure at t=0 makes the count 4. A call at t=30 s shows
            // the fallback and keeps the count. A call at t=61 s resets count and time but still
            // shows the fallback, so only the next call reaches the SDK again.
            if ((System.currentTimeMillis() - bannerFailTime) > 60000L) {
                bannerFailCount = 0;
                bannerFailTime = 0;
            }
            // Cleared on every early exit so a stale in-flight flag can't block later calls.
            bannerLoading.set(false);
            BannerWebView.INSTANCE.showBanner(context, activity, bannerLayout);
            return;
        }

        // Without the inForeground flag from init, or with either banner unit id empty, no SDK
        // request is made.
        if (!BibleApplication.inForeground || context.getResources().getString(StringIds.pangleSmallBannerId).isEmpty() || context.getResources().getString(StringIds.pangleLargeBannerId).isEmpty()) {
            bannerLoading.set(false);
            BannerWebView.INSTANCE.showBanner(context, activity, bannerLayout);
            return;
        }

        // Allows only one banner request at a time. Every path below that doesn't reach loadBanner
        // must clear this flag again.
        if (!bannerLoading.compareAndSet(false, true)) {
            return;
        }

        // Releases the previous banner before requesting a new one, so at most one SDK banner is
        // held.
        if (getBannerAd() != null) {
            getBannerAd().destroy();
            setBannerAd(null);
        }

        // The container is registered with adManager before getBannerLayout is read back below.
        adManager.setBannerContainer(bannerLayout);
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && adManager.getBannerLayout() != null) {
            adManager.getBannerLayout().removeAllViews();
        }

        // Read now, before the posted runnable runs, so the size choice uses the orientation at
        // request time.
        int orientation = context.getResources().getConfiguration().orientation;

        if (activity != null && activity.getLocalClassName().equals("rhtqitkd.StrengWhere")) {

            if (adManager.getBannerLayout() != null) {
                // Posted to the container so it has been laid out and reports real sizes. The
                // runnable goes through adManager.setHideCallback, and whatever that returns is
                // what gets posted.
                adManager.getBannerLayout().post(adManager.setHideCallback(new Runnable() {
                    @Override
                    public void run() {
                        // These defaults remain only if the container is gone by the time the
                        // runnable runs.
                        int height = 200;
                        int width = 300;
                        int navBarHeight = 0;
                        if (adManager.getBannerLayout() != null) {
                            height = AppUtils.INSTANCE.pxToDp(context, adManager.getBannerLayout().getHeight());
                        }
                        if (adManager.getBannerLayout() != null) {
                            width = AppUtils.INSTANCE.pxToDp(context, adManager.getBannerLayout().getWidth());
                        }
                        // All sizes are converted from pixels to dp before the arithmetic below.
                        navBarHeight = AppUtils.INSTANCE.pxToDp(context, AppUtils.INSTANCE.getNavigationBarHeight(context));
                        int adHeight = height - navBarHeight;
                        // Worked example, portrait: a 360x300 dp container with a 48 dp navigation
                        // bar gives adHeight 300-48-10=242 and width 360-70=290. Landscape ignores
                        // the bar for the height (height-70) and subtracts it from the width
                        // instead (width-bar-30). Any other orientation keeps height minus bar and
                        // the full width.
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            adHeight = height - 70;
                            width = width - navBarHeight - 30;
                        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            adHeight = adHeight - 10;
                            width = width - 70;
                        }
                        PAGBannerSize bannerSize;
                        // Non-positive space, such as from a container still measuring 0 px,
                        // selects 728x90. The 300x250 choice needs only both values to be above
                        // zero.
                        if (width <= 0 || adHeight <= 0) {
                            bannerSize = PAGBannerSize.BANNER_W_728_H_90;
                        } else {
                            bannerSize = PAGBannerSize.BANNER_W_300_H_250;
                        }
                        // This branch always uses the large unit, whatever size was chosen.
                        loadBanner(context, activity, bannerSize, bannerLayout, context.getResources().getString(StringIds.pangleLargeBannerId), adManager);
                    }
                }));
            } else {
                // No container to measure, so nothing is loaded and the in-flight flag is cleared.
                bannerLoading.set(false);
            }

        } else if (activity != null && activity.getLocalClassName().equals("WonderfOccasio")) {

            // The WonderfOccasio screen always uses the large unit. Portrait gets 300x250, while
            // landscape and any other orientation get 728x90.
            PAGBannerSize bannerSize;
            String unitId;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                bannerSize = PAGBannerSize.BANNER_W_300_H_250;
                unitId = context.getResources().getString(StringIds.pangleLargeBannerId);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                bannerSize = PAGBannerSize.BANNER_W_728_H_90;
                unitId = context.getResources().getString(StringIds.pangleLargeBannerId);
            } else {
                bannerSize = PAGBannerSize.BANNER_W_728_H_90;
                unitId = context.getResources().getString(StringIds.pangleLargeBannerId);
            }
            loadBanner(context, activity, bannerSize, bannerLayout, unitId, adManager);

        } else if (activity != null && activity.getLocalClassName().equals("rhtqitkd.BelongAnswere")) {

            // The BelongAnswere screen uses the small unit at 320x50 only in portrait. Otherwise
            // it uses the large unit at 728x90.
            PAGBannerSize bannerSize;
            String unitId;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                bannerSize = PAGBannerSize.BANNER_W_320_H_50;
                unitId = context.getResources().getString(StringIds.pangleSmallBannerId);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                bannerSize = PAGBannerSize.BANNER_W_728_H_90;
                unitId = context.getResources().getString(StringIds.pangleLargeBannerId);
            } else {
                bannerSize = PAGBannerSize.BANNER_W_728_H_90;
                unitId = context.getResources().getString(StringIds.pangleLargeBannerId);
            }
            loadBanner(context, activity, bannerSize, bannerLayout, unitId, adManager);

        } else {
            // Any other activity gets no banner and no fallback, and the flag is cleared so a
            // later request can run.
            bannerLoading.set(false);
        }
    }

    /**
     * Requests one banner and resolves it once. Whichever of the 10-second timeout, onError or
     * onAdLoaded first claims the done flag acts, and the others do nothing. Timeout and error
     * both count a failure and show the fallback. A load attaches the ad and resets the failure
     * count.
     */
    private void loadBanner(Context context, Activity activity, PAGBannerSize size, FrameLayout bannerLayout, String unitId, AdManager adManager) {
        if (context == null) {
            return;
        }
        // Set once by whichever of timeout, error or load fires first.
        final AtomicBoolean done = new AtomicBoolean(false);

        // Checked again because on the StrengWhere path this runs later from a posted runnable.
        // Exceptions from the fallback here are recorded to Crashlytics rather than thrown.
        if (!BibleApplication.inForeground || context.getResources().getString(StringIds.pangleSmallBannerId).isEmpty() || context.getResources().getString(StringIds.pangleLargeBannerId).isEmpty()) {
            bannerLoading.set(false);
            try {
                BannerWebView.INSTANCE.showBanner(context, activity, bannerLayout);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return;
        }

        // Cancels the previous request's timeout so it can't fire into this request's counters and
        // fallback.
        if (bannerTimeoutHandler != null && bannerTimeoutTask != null) {
            bannerTimeoutHandler.removeCallbacks(bannerTimeoutTask);
        }
        // Uses the main looper, so the timeout and its fallback run on the UI thread.
        bannerTimeoutHandler = new Handler(Looper.getMainLooper());
        bannerTimeoutTask = new Runnable() {
            @Override
            public void run() {
                if (done.compareAndSet(false, true)) {
                    bannerLoading.set(false);
                    // A timeout counts toward the cool-down exactly like an SDK error.
                    bannerFailCount++;
                    bannerFailTime = System.currentTimeMillis();
                    try {
                        BannerWebView.INSTANCE.showBanner(context, activity, bannerLayout);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        };
        bannerTimeoutHandler.postDelayed(bannerTimeoutTask, 10000);

        // The request carries only the chosen size. The listener closes over this call's done
        // flag, container and activity.
        PAGBannerAd.loadAd(unitId, new com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest(size), new PAGBannerAdLoadListener() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                if (done.compareAndSet(false, true)) {
                    if (bannerTimeoutHandler != null && bannerTimeoutTask != null) {
                        bannerTimeoutHandler.removeCallbacks(bannerTimeoutTask);
                    }
                    bannerLoading.set(false);
                    AnalyticsTracker.INSTANCE.trackAd("banner", "failed", "pangle", 0, errorMsg, null);
                    bannerFailCount++;
                    bannerFailTime = System.currentTimeMillis();
                    try {
                        BannerWebView.INSTANCE.showBanner(context, activity, bannerLayout);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }

            @Override
            public void onAdLoaded(PAGBannerAd ad) {
                // A load arriving after the timeout or an error is dropped here: the ad is neither
                // stored nor shown.
                if (!done.compareAndSet(false, true)) return;

                if (bannerTimeoutHandler != null && bannerTimeoutTask != null) {
                    bannerTimeoutHandler.removeCallbacks(bannerTimeoutTask);
                }

                // Stored before its view is added so that destroy or the next request can release
                // it.
                setBannerAd(ad);
                bannerLoading.set(false);

                PAGBannerAd bannerView = getBannerAd();
                bannerView.setAdInteractionListener(new PAGBannerAdInteractionListener() {
                    @Override
                    public void onAdShowed() {
                        // Showing a banner clears BibleApplication.trackingAllowed. loadNative
                        // also clears it when a native ad loads.
                        BibleApplication.trackingAllowed = false;
                    }

                    @Override
                    public void onAdClicked() {
                        AnalyticsTracker.INSTANCE.trackAd("banner", "clicked", "pangle", 0, "", null);
                    }

                    @Override
                    public void onAdDismissed() {
                        AnalyticsTracker.INSTANCE.trackAd("banner", "closed", "pangle", 0, "", null);
                    }
                });

                adManager.setBannerContainer(bannerLayout);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                // The view is added only to a live activity, but the failure count below is reset
                // either way.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && adManager.getBannerLayout() != null) {
                    adManager.getBannerLayout().addView(bannerView.getBannerView(), params);
                }
                bannerFailCount = 0;
                bannerFailTime = 0;
            }
        });
    }

    /**
     * Cancels both pending timeouts, destroys the held banner and clears both loading flags so the
     * next request can start. Failure counters and the init flags are left unchanged.
     */
    public void destroy() {
        Handler nativeHandler = nativeTimeoutHandler;
        // A handler is dropped only together with its task. Cancelling the task keeps a stale
        // timeout from showing the fallback after teardown.
        if (nativeHandler != null) {
            Runnable nativeTask = nativeTimeoutTask;
            if (nativeTask != null) {
                nativeHandler.removeCallbacks(nativeTask);
                nativeTimeoutHandler = null;
                nativeTimeoutTask = null;
            }
        }
        Handler bannerHandler = bannerTimeoutHandler;
        if (bannerHandler != null) {
            Runnable bannerTask = bannerTimeoutTask;
            if (bannerTask != null) {
                bannerHandler.removeCallbacks(bannerTask);
                bannerTimeoutHandler = null;
                bannerTimeoutTask = null;
            }
        }
        if (getBannerAd() != null) {
            try {
                // Exceptions from the SDK's destroy are swallowed so the flags below are still
                // cleared.
                getBannerAd().destroy();
            } catch (Exception ignored) {}
            setBannerAd(null);
        }
        nativeLoading.set(false);
        bannerLoading.set(false);
    }

    /**
     * Loads a native ad, inflates a layout for it and places it in the container. The outcome is
     * decided once between a 15-second timeout, onError and onAdLoaded through the done flag.
     * Failure paths other than the cool-down hand over to requestBanner, while the cool-down path
     * shows BannerWebView directly. A non-null activity is needed for inflation and the lifecycle
     * checks.
     */
    public void loadNative(Context context, Activity activity, FrameLayout bannerLayout, AdManager adManager) {
        if (context == null || activity == null) {
            return;
        }

        final AtomicBoolean done = new AtomicBoolean(false);

        // Same 60-second cool-down rule as requestBanner, using the native counters. nativeLoading
        // is not touched here because no request was started.
        if (nativeFailCount > 3) {
            if ((System.currentTimeMillis() - nativeFailTime) > 60000L) {
                nativeFailCount = 0;
                nativeFailTime = 0;
            }
            BannerWebView.INSTANCE.showBanner(context, activity, bannerLayout);
            return;
        }

        // Counted as a native failure even though nothing was requested, so four such calls in a
        // row also start the cool-down.
        if (!BibleApplication.inForeground || context.getResources().getString(StringIds.pangleNativeId).isEmpty()) {
            nativeFailCount++;
            nativeFailTime = System.currentTimeMillis();
            try {
                requestBanner(context, activity, bannerLayout, adManager);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return;
        }

        // Placed after the fallbacks above, so those paths never set this flag and need not clear
        // it.
        if (!nativeLoading.compareAndSet(false, true)) {
            return;
        }

        // Releases any held banner, since the native ad will replace the container's content.
        if (getBannerAd() != null) {
            getBannerAd().destroy();
            setBannerAd(null);
        }

        if (nativeTimeoutHandler != null && nativeTimeoutTask != null) {
            nativeTimeoutHandler.removeCallbacks(nativeTimeoutTask);
        }
        nativeTimeoutHandler = new Handler(Looper.getMainLooper());
        nativeTimeoutTask = new Runnable() {
            @Override
            public void run() {
                if (done.compareAndSet(false, true)) {
                    nativeLoading.set(false);
                    AnalyticsTracker.INSTANCE.trackAd("native", "timeout", "pangle", 0, "Timeout 15s", null);
                    nativeFailCount++;
                    nativeFailTime = System.currentTimeMillis();
                    requestBanner(context, activity, bannerLayout, adManager);
                }
            }
        };
        // At 15 seconds this timeout is longer than the banner's 10, and it falls back to a banner
        // request.
        nativeTimeoutHandler.postDelayed(nativeTimeoutTask, 15000);

        // Media is skipped for the BelongAnswere screen, and for WonderfOccasio when
        // BibleApplication.pollIntervalMs is 2. Every other case attaches it. It is computed
        // before the request so the callback can reuse it.
        boolean includeMedia = !activity.getLocalClassName().equals("rhtqitkd.BelongAnswere") && (!activity.getLocalClassName().equals("WonderfOccasio") || !(BibleApplication.pollIntervalMs == 2));

        com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeRequest request = new com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeRequest();
        PAGNativeAd.loadAd(context.getResources().getString(StringIds.pangleNativeId), request, new PAGNativeAdLoadListener() {
            @Override
            public void onAdLoaded(PAGNativeAd ad) {
                // A load after the timeout or an error is ignored, since the path that won has
                // already updated the counters.
                if (!done.compareAndSet(false, true)) return;

                if (nativeTimeoutHandler != null && nativeTimeoutTask != null) {
                    nativeTimeoutHandler.removeCallbacks(nativeTimeoutTask);
                }
                nativeLoading.set(false);
                BibleApplication.trackingAllowed = false;

                PAGNativeAdData nativeAdData = ad.getNativeAdData();
                // With no ad data the method stops after clearing the loading flag. Nothing is
                // shown and the failure count stays as it was.
                if (nativeAdData == null) {
                    return;
                }

                // The value returned by adManager.getRequestCount is used as the layout resource
                // id to inflate.
                View adView = activity.getLayoutInflater().inflate(adManager.getRequestCount(), null);

                // Coloring depends on the screen. BelongAnswere tints the background layer and the
                // button text. StrengWhere and WonderfOccasio tint the button background, make its
                // text white and tint the title. Other screens keep the layout's colors.
                int themeColor = AppUtils.INSTANCE.getThemeColor(context, "kbymqdZbx");
                LinearLayout adLayerBg = adView.findViewById(ViewIds.adLayer);
                Button btnCta = adView.findViewById(ViewIds.adCta);
                TextView tvAdTitle = adView.findViewById(ViewIds.adTitle);

                if (activity.getLocalClassName().equals("rhtqitkd.BelongAnswere")) {
                    if (adLayerBg != null) {
                        adLayerBg.setBackgroundColor(themeColor);
                    }
                    if (btnCta != null) {
                        btnCta.setTextColor(themeColor);
                    }
                } else if (activity.getLocalClassName().equals("rhtqitkd.StrengWhere") || activity.getLocalClassName().equals("WonderfOccasio")) {
                    if (btnCta != null) {
                        btnCta.setBackgroundTintList(ColorStateList.valueOf(themeColor));
                        btnCta.setTextColor(Color.WHITE);
                    }
                    if (tvAdTitle != null) {
                        tvAdTitle.setTextColor(themeColor);
                    }
                }

                TextView tvAdContent = adView.findViewById(ViewIds.adContent);
                ImageView ivAdIcon = adView.findViewById(ViewIds.adIcon);

                // Each field is filled only when the ad supplies a value, and the title view is
                // also null-checked.
                if (nativeAdData.getTitle() != null && tvAdTitle != null) {
                    tvAdTitle.setText(nativeAdData.getTitle());
                }
                if (nativeAdData.getDescription() != null) {
                    tvAdContent.setText(nativeAdData.getDescription());
                }

                PAGImageItem icon = nativeAdData.getIcon();
                if (icon != null && icon.getImageUrl() != null) {
                    // The icon is fetched asynchronously through the shared Volley ImageLoader
                    // when one exists. Passing 0 for both the default and error resources sets no
                    // placeholder image.
                    ImageLoader loader = AppUtils.INSTANCE.getBitmapCache();
                    if (loader != null) {
                        loader.get(icon.getImageUrl(), ImageLoader.getImageListener(ivAdIcon, 0, 0));
                    }
                }

                if (btnCta != null) {
                    String cta = nativeAdData.getButtonText();
                    // A null or empty button text from the ad is replaced by the adCtaDefault
                    // string.
                    btnCta.setText(TextUtils.isEmpty(cta) ? context.getString(StringIds.adCtaDefault) : cta);
                }

                // The same four views are passed below as both the click views and the creative
                // views.
                List<View> clickViews = new ArrayList<>();
                clickViews.add(tvAdTitle);
                clickViews.add(tvAdContent);
                clickViews.add(ivAdIcon);
                clickViews.add(btnCta);

                ad.registerViewForInteraction(
                    (ViewGroup) adView,
                    clickViews,
                    clickViews,
                    null,
                    new PAGNativeAdInteractionListener() {
                        @Override
                        public void onAdShowed() {}

                        @Override
                        public void onAdClicked() {
                            AnalyticsTracker.INSTANCE.trackAd("native", "clicked", "pangle", 0, "", null);
                        }

                        @Override
                        public void onAdDismissed() {
                            AnalyticsTracker.INSTANCE.trackAd("native", "closed", "pangle", 0, "", null);
                        }
                    }
                );

                // MediaView serves here only as a container. Its children are replaced by the
                // SDK's media view, and only while the activity is alive and both views exist.
                if (includeMedia) {
                    MediaView mediaView = (MediaView) adView.findViewById(ViewIds.adMedia);
                    PAGMediaView pagMediaView = nativeAdData.getMediaView();
                    if (!activity.isFinishing() && !activity.isDestroyed() && mediaView != null && pagMediaView != null) {
                        mediaView.removeAllViews();
                        mediaView.addView(pagMediaView);
                    }
                }

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                // On a live activity the container's content is replaced with the ad view. The
                // counters are reset even when the activity is finishing and nothing was added.
                try {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        adManager.setBannerContainer(bannerLayout);
                        adManager.getBannerLayout().removeAllViews();
                        adManager.getBannerLayout().addView(adView, params);
                    }
                    nativeFailCount = 0;
                    nativeFailTime = 0;
                } catch (Exception e) {
                    // An exception while attaching counts as a native failure and falls back to a
                    // banner request. If that request throws, the exception is recorded instead of
                    // propagated.
                    nativeFailCount++;
                    nativeFailTime = System.currentTimeMillis();
                    try {
                        requestBanner(context, activity, bannerLayout, adManager);
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // The error is resolved once, like the timeout: cancel the timer, count a failure,
                // then fall back to the banner path.
                if (done.compareAndSet(false, true)) {
                    if (nativeTimeoutHandler != null && nativeTimeoutTask != null) {
                        nativeTimeoutHandler.removeCallbacks(nativeTimeoutTask);
                    }
                    nativeLoading.set(false);
                    // Removes the native view that adManager reports, if any, before the banner
                    // takes over the container.
                    adManager.setBannerContainer(bannerLayout);
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        if (adManager.getNativeAd() != null) {
                            adManager.getBannerLayout().removeView(adManager.getNativeAd());
                        }
                    }
                    AnalyticsTracker.INSTANCE.trackAd("native", "failed", "pangle", 0, errorMsg, null);
                    nativeFailCount++;
                    nativeFailTime = System.currentTimeMillis();
                    requestBanner(context, activity, bannerLayout, adManager);
                }
            }
        });
    }

    /**
     * Returns the single instance, created the first time the holder class is initialised.
     */
    public static PangleAdLoader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public PAGBannerAd getBannerAd() {
        return bannerAd;
    }

    public void setBannerAd(PAGBannerAd bannerAd) {
        this.bannerAd = bannerAd;
    }

    /**
     * Its static field is initialised on the first getInstance call, giving lazy creation guarded
     * by JVM class initialisation. The class itself is never instantiated.
     */
    private abstract static class SingletonHolder {
        private static final PangleAdLoader INSTANCE = new PangleAdLoader();
    }
}
