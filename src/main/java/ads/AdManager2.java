/*
 * Starts the Mobile Ads SDK once and runs the fallback chain that fills a container with an ad,
 * through one shared manager. initAds sets sdkReady either when MobileAds.initialize completes or
 * after a 3000 ms delay, whichever comes first, and then calls the registered AdReadyListener
 * objects on the main thread. loadNativeAd tries an AdMob native ad with a 15 s timeout. A
 * failure, a timeout, an unmet precondition or a frequency other than 1 moves on to
 * loadNativeAdInternal, which tries an AdMob banner sized per activity with a 10 s timeout and
 * otherwise falls back to pangleAdLoader.loadNative or BannerWebView. Static failure counters and
 * times, shared with NativeAdLoadCallback, send a path to the web banner after more than 3
 * failures until 30 s have passed. nativeLoading and bannerLoading keep one request of each kind
 * in flight, and releaseAds cancels the timeouts and destroys the held native ad.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kjv.bible.with.concordance.BibleApplication;

import app.resids.ColorRes;
import app.resids.StringIds;
import app.resids.ViewIds;

import ads2.AnalyticsTracker;
import ads2.AppUtils;
import ads2.InterstitialAdManager2;

public class AdManager2 {

    /**
     * Single-shot callback: dispatchPendingListeners calls it on the main thread when sdkReady
     * first becomes true and then clears the list, so a listener added after that is not called by
     * this class.
     */
    public interface AdReadyListener {
        void onAdsReady();
    }

    /**
     * Weak references, so registering does not keep a listener's owner alive; an owner collected
     * before dispatch is simply skipped.
     */
    private static final List<WeakReference<AdReadyListener>> listeners = new ArrayList<>();
    /**
     * Strong references to the wrappers made by runWhenInitialized; each wrapper removes itself
     * when it runs.
     */
    private static final List<AdReadyListener> pendingActions = new ArrayList<>();
    /**
     * Set by the first initAds call that passes its checks, so MobileAds.initialize and the 3000
     * ms fallback are scheduled at most once per process.
     */
    public static final AtomicBoolean mobileAdsInitialized = new AtomicBoolean(false);
    /**
     * Becomes true in dispatchPendingListeners and is not reset in this class; each load path
     * checks it before building an AdMob request.
     */
    public static final AtomicBoolean sdkReady = new AtomicBoolean(false);
    /**
     * Allows one native request at a time; cleared by the timeout, onAdFailedToLoad,
     * NativeAdLoadCallback, each early exit after it is set, and releaseAds.
     */
    static final AtomicBoolean nativeLoading = new AtomicBoolean(false);
    /**
     * Allows one banner request at a time; set in loadNativeAdInternal and cleared when
     * loadBannerAd loads, fails, times out or gives up, and by releaseAds.
     */
    private static final AtomicBoolean bannerLoading = new AtomicBoolean(false);
    /**
     * The NativeAd currently shown, held weakly; NativeAdLoadCallback destroys the previous one
     * before replacing it, and releaseAds destroys and clears it.
     */
    WeakReference<NativeAd> nativeAdRef = new WeakReference<>(null);
    /**
     * Main-thread handler on which AttachStateListener posts and cancels detachCleanup.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Handler and runnable of the current native timeout, kept so loadNativeAd, its AdListener,
     * NativeAdLoadCallback and releaseAds can cancel it.
     */
    Handler nativeHandler;
    Runnable nativeTimeout;
    /**
     * Same pair for the current 10 s banner timeout.
     */
    private Handler bannerHandler;
    private Runnable bannerTimeout;
    /**
     * Failure counters and last-failure times, shared by all callers; more than 3 failures sends
     * that path to BannerWebView until 30000 ms after the last failure, and a load or impression
     * sets both back to 0.
     */
    public static int nativeFailCount = 0, bannerFailCount = 0;
    public static long nativeFailTime = 0, bannerFailTime = 0;
    /**
     * Delayed cleanup posted by AttachStateListener 30000 ms after the native view detaches;
     * cancelled on re-attach or by releaseAds.
     */
    Runnable detachCleanup;
    /**
     * Listener on the current native view, replaced by NativeAdLoadCallback for each new ad.
     */
    View.OnAttachStateChangeListener attachListener;
    final AppUtils adHelper = AppUtils.INSTANCE;

    /**
     * The only instance comes from InstanceHolder.
     */
    private AdManager2() { }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialization
     * makes that creation happen once even across threads.
     */
    private static abstract class InstanceHolder {
        private static final AdManager2 INSTANCE = new AdManager2();
        static AdManager2 getInstance() {
            return INSTANCE;
        }
    }

    public static AdManager2 getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * A null listener is ignored; adding the same listener twice makes it run twice at dispatch.
     */
    public static void addListener(AdReadyListener listener) {
        if (listener != null) {
            WeakReference<AdReadyListener> ref = new WeakReference<>(listener);
            listeners.add(ref);
        }
    }

    public static void removeListener(AdReadyListener listener) {
        listeners.removeIf(new WeakReferencePredicate(listener));
    }

    /**
     * Runs the action at once when the SDK is ready, else when it becomes ready. The pending list
     * keeps the listener reachable, since addListener holds it only weakly.
     */
    public static void runWhenInitialized(Runnable action) {
        // Already ready: the action runs at once on the caller's thread instead of being posted.
        if (sdkReady.get()) {
            action.run();
            return;
        }
        AdReadyListener listener = new AdReadyListener() {
            @Override
            public void onAdsReady() {
                // Drops the strong reference before running, so the wrapper can be collected
                // afterwards even if the action throws.
                pendingActions.remove(this);
                action.run();
            }
        };
        pendingActions.add(listener);
        addListener(listener);
    }

    /**
     * True when the reference was cleared or points to listener itself; false only for a live,
     * different listener.
     */
    public static boolean isListenerStale(AdReadyListener listener, WeakReference<AdReadyListener> l) {
        AdReadyListener existing = l.get();
        return existing == null || existing == listener;
    }

    /**
     * Falls back to the application context. Returns without touching mobileAdsInitialized when
     * there is no context, ads are off, the SDK is already ready or isOnlineCached reports
     * offline, so a later call can still start the SDK.
     */
    public void initAds(Context context) {
        context = context != null ? context : BibleApplication.getAppContext();
        if (context == null || !BibleApplication.adsEnabled || sdkReady.get()) return;

        if (!ads.AppUtils.INSTANCE.isOnlineCached(context)) {
            return;
        }

        // compareAndSet lets only the first caller that gets here schedule the fallback and call
        // MobileAds.initialize.
        if (mobileAdsInitialized.compareAndSet(false, true)) {
            // Marks the SDK ready after 3000 ms even if initialization has not completed;
            // whichever of this and the completion callback comes first dispatches, and the other
            // finds sdkReady set and does nothing.
            new Handler(Looper.getMainLooper()).postDelayed(this::dispatchListeners, 3000);

            MobileAds.initialize(context, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus b) {
                    dispatchPendingListeners();
                }
            });
        }
    }

    private void dispatchListeners() { dispatchPendingListeners(); }

    private boolean dispatchPendingListeners() {
        // Only the first caller flips sdkReady and returns true; any later caller returns false
        // without dispatching.
        if (!sdkReady.compareAndSet(false, true)) return false;
        if (!listeners.isEmpty()) {
            // Listeners run on the main thread whatever thread called this.
            new Handler(Looper.getMainLooper()).post(() -> {
                // A copy is iterated because a listener may add or remove listeners during the
                // loop; clear afterwards drops every entry, including any added during the loop,
                // which are therefore not called.
                List<WeakReference<AdReadyListener>> listenersCopy = new ArrayList<>(listeners);
                for (WeakReference<AdReadyListener> ref : listenersCopy) {
                    AdReadyListener l = ref.get();
                    if (l != null) l.onAdsReady();
                }
                listeners.clear();
            });
        }
        return true;
    }

    /**
     * Loads an interstitial through InterstitialAdManager2 with the application context.
     */
    public void preloadAd(Context context, String adUnitId) {
        if (context == null) context = BibleApplication.getAppContext();
        if (context == null) return;

        // When ads are off, the SDK is not ready, an interstitial is already loaded or adUnitId is
        // empty, no interstitial is requested and only PangleAdLoader.initTracking runs.
        if ((!BibleApplication.adsEnabled || !sdkReady.get() || BibleApplication.interstitialLoaded) || adUnitId.isEmpty()) {
            // Fallback init tracking
            PangleAdLoader.initTracking(context);
            return;
        }
        InterstitialAdManager2.loadInterstitial(context.getApplicationContext(), adUnitId);
    }

    /**
     * Entry point of the chain: a native ad first, then loadNativeAdInternal, which goes on to
     * pangleAdLoader.loadNative or BannerWebView.
     */
    public void loadNativeAd(Context context, Activity activity, FrameLayout bannerLayout, PangleAdLoader pangleAdLoader, AdManager adManager) {
        if (context == null) return;

        // One flag per request, shared by the timeout, the AdListener and NativeAdLoadCallback, so
        // only the first outcome of this request acts.
        AtomicBoolean nativeDone = new AtomicBoolean(false);

        // Web banner when personalizedAds is false or after more than 3 native failures. For
        // example, with nativeFailCount at 4 and the last failure at t=0, a call at t=10 s keeps
        // the count and a call at t=31 s resets it. Both calls show the web banner, so only the
        // next call can reach AdMob again.
        if (!BibleApplication.personalizedAds || nativeFailCount > 3) {
            if (System.currentTimeMillis() - nativeFailTime > 30000) {
                nativeFailCount = 0;
                nativeFailTime = 0;
            }
            BannerWebView.INSTANCE.showBanner(context, activity, bannerLayout);
            return;
        }

        // The unit is J0 for rhtqitkd.StrengWhere and q1 otherwise, but here it only gates the
        // request; the AdLoader below picks its unit by its own rule.
        String adUnitIdNative = activity.getLocalClassName().equals("rhtqitkd.StrengWhere") ? context.getResources().getString(StringIds.J0) : context.getResources().getString(StringIds.q1);

        // Unmet preconditions count as a native failure and go straight to the banner path; an
        // exception there is recorded to Crashlytics instead of propagating.
        if (!BibleApplication.adsEnabled || adUnitIdNative.isEmpty() || !AdManager2.sdkReady.get()) {
            AdManager2.nativeLoading.set(false);
            if (nativeHandler != null && nativeTimeout != null) nativeHandler.removeCallbacks(nativeTimeout);
            nativeFailCount++;
            nativeFailTime = System.currentTimeMillis();
            try {
                loadNativeAdInternal(context, activity, bannerLayout, pangleAdLoader, adManager);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return;
        }

        // Another native request is in flight, so this call does nothing, not even the fallback.
        if (!AdManager2.nativeLoading.compareAndSet(false, true)) return;

        // Cancels any timeout left from an earlier request, because only the newest is kept in the
        // fields and the old one could no longer be cancelled.
        if (nativeHandler != null && nativeTimeout != null) {
            nativeHandler.removeCallbacks(nativeTimeout);
        }

        nativeHandler = new Handler(Looper.getMainLooper());
        // After 15000 ms with no result, this claims nativeDone so that a late load or failure is
        // ignored. It then logs a 15 s timeout, counts a failure, sets BibleApplication.dataReady
        // to false and moves on to the banner path.
        nativeTimeout = new Runnable() {
            @Override
            public void run() {
                if (!nativeDone.compareAndSet(false, true)) return;
                AdManager2.nativeLoading.set(false);

                AnalyticsTracker.INSTANCE.trackAd("native", "timeout", "admob", 0, "Timeout " + (15000 / 1000) + "s", null);
                nativeFailCount++;
                nativeFailTime = System.currentTimeMillis();
                BibleApplication.dataReady = false;
                loadNativeAdInternal(context, activity, bannerLayout, pangleAdLoader, adManager);
            }
        };
        nativeHandler.postDelayed(nativeTimeout, 15000);

        // Only a frequency of 1 requests a native ad; any other value cancels the timeout just
        // posted and goes to the banner path.
        int loadAd = adManager.getNativeFrequency(context);
        if (loadAd == 1) {
            // With the container missing, detached or hidden, or the activity finishing, the
            // request is dropped with no fallback at all.
            if (bannerLayout == null || !bannerLayout.isAttachedToWindow() || bannerLayout.getVisibility() != View.VISIBLE || activity.isFinishing()) {
                AdManager2.nativeLoading.set(false);
                if (nativeHandler != null && nativeTimeout != null) nativeHandler.removeCallbacks(nativeTimeout);
                return;
            }

            AdLoader.Builder builder;
            boolean useBigMedia = true;
            // rhtqitkd.BelongAnswere, and WonderfOccasio when pollIntervalMs is 2, use unit q1
            // without big media; every other activity uses J0 with useBigMedia true.
            if (activity.getLocalClassName().equals("rhtqitkd.BelongAnswere") || (activity.getLocalClassName().equals("WonderfOccasio") && BibleApplication.pollIntervalMs == 2)) {
                builder = new AdLoader.Builder(activity, context.getResources().getString(StringIds.q1));
                useBigMedia = false;
            } else {
                builder = new AdLoader.Builder(activity, context.getResources().getString(StringIds.J0));
            }

            boolean finalUseBigMedia = useBigMedia;
            builder.forNativeAd(new NativeAdLoadCallback(this, nativeDone, activity, bannerLayout, adManager, context, finalUseBigMedia));

            // Video creatives start muted.
            VideoOptions adOptions = new VideoOptions.Builder().setStartMuted(true).build();
            builder.withNativeAdOptions(
                    new NativeAdOptions.Builder().setVideoOptions(adOptions).build()
            );

            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

            builder.withAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    AnalyticsTracker.INSTANCE.trackAd("native", "clicked", "admob", 0, "", null);
                }

                @Override
                public void onAdClosed() {
                    AnalyticsTracker.INSTANCE.trackAd("native", "closed", "admob", 0, "", null);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // If the load or the timeout already claimed nativeDone, this failure is
                    // ignored.
                    if (!nativeDone.compareAndSet(false, true)) return;
                    if (nativeHandler != null && nativeTimeout != null) nativeHandler.removeCallbacks(nativeTimeout);
                    AdManager2.nativeLoading.set(false);

                    AnalyticsTracker.INSTANCE.trackAd("native", "failed", "admob", loadAdError.getCode(), loadAdError.getMessage(), null);
                    nativeFailCount++;
                    nativeFailTime = System.currentTimeMillis();
                    BibleApplication.dataReady = false;

                    // Same fallback as the timeout: the banner path.
                    loadNativeAdInternal(context, activity, bannerLayout, pangleAdLoader, adManager);
                }

                @Override
                public void onAdImpression() {
                    AdManager2.nativeFailCount = 0;
                    AdManager2.nativeFailTime = 0;
                    BibleApplication.dataReady = true;
                    BibleApplication.trackingAllowed = false;
                }
            }).build().loadAd(adRequestBuilder.build());

        } else {
            // Frequency not 1: no native request; the flag is cleared so later calls are not
            // blocked.
            AdManager2.nativeLoading.set(false);
            if (nativeHandler != null && nativeTimeout != null) nativeHandler.removeCallbacks(nativeTimeout);
            loadNativeAdInternal(context, activity, bannerLayout, pangleAdLoader, adManager);
        }
    }

    /**
     * Banner path. With more than 3 failures or personalizedAds false, the web banner is shown. The
     * count resets once 30000 ms have passed since the last failure, e.g. a 4th failure at t=0
     * keeps the web banner at t=20s, while at t=31s the count resets but this call still shows the
     * web banner.
     */
    public void loadNativeAdInternal(Context context, Activity activity, FrameLayout bannerLayout, PangleAdLoader pangleAdLoader, AdManager adManager) {
        if (context == null) return;

        String adUnitIdBanner;
        if (!BibleApplication.personalizedAds || bannerFailCount > 3) {
            if (System.currentTimeMillis() - bannerFailTime > 30000) {
                bannerFailCount = 0;
                bannerFailTime = 0;
            }
            AdManager2.bannerLoading.set(false);
            BannerWebView.INSTANCE.showBanner(context, activity, bannerLayout);
            return;
        }

        // Banner unit S for rhtqitkd.StrengWhere, R for every other activity.
        if (activity.getLocalClassName().equals("rhtqitkd.StrengWhere")) {
            adUnitIdBanner = context.getResources().getString(StringIds.S);
        } else adUnitIdBanner = context.getResources().getString(StringIds.R);

        // No usable AdMob banner: goes directly to pangleAdLoader.loadNative without counting a
        // banner failure.
        if (!BibleApplication.adsEnabled || adUnitIdBanner.isEmpty() || !sdkReady.get()) {
            AdManager2.bannerLoading.set(false);
            pangleAdLoader.loadNative(context, activity, bannerLayout, adManager);
            return;
        }

        // Another banner request is in flight, so this call stops without fallback.
        if (!AdManager2.bannerLoading.compareAndSet(false, true)) return;

        // Registers bannerLayout with adManager and empties it while the activity is alive, so the
        // new banner does not stack on an old view.
        adManager.setBannerContainer(bannerLayout);
        if (!activity.isFinishing() && !activity.isDestroyed() && adManager.getBannerLayout() != null) {
            adManager.getBannerLayout().removeAllViews();
        }

        // Read now and captured by the posted runnable below, so the size uses the orientation at
        // call time.
        int orientation = context.getResources().getConfiguration().orientation;
        if (activity.getLocalClassName().equals("rhtqitkd.StrengWhere")) {
            if (adManager.getBannerLayout() != null) {
                // Size the banner to the container once it has been laid out
                adManager.getBannerLayout().post(adManager.setHideCallback(new Runnable() {
                    @Override
                    public void run() {
                        // If the container is gone by the time the runnable runs, 200 dp tall and
                        // 300 dp wide are used.
                        int height;
                        if (adManager.getBannerLayout() != null) {
                            height = adHelper.pxToDp(context, adManager.getBannerLayout().getHeight());
                        } else {
                            height = 200;
                        }
                        int width;
                        if (adManager.getBannerLayout() != null) {
                            width = adHelper.pxToDp(context, adManager.getBannerLayout().getWidth());
                        } else {
                            width = 300;
                        }
                        // Navigation bar height, converted from px to dp like the container size.
                        int barHeight = adHelper.pxToDp(context, adHelper.getNavigationBarHeight(context));
                        // Example with a 360x300 dp container and a 24 dp bar: portrait gives 290x266,
                        // landscape gives 306x230.
                        int adHeight = height - barHeight;
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            adHeight = height - 70;
                            width = width - barHeight - 30;
                        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            adHeight -= 10;
                            width -= 70;
                        }
                        // A non-positive size, e.g. a 60 dp tall container in landscape giving 60
                        // - 70 = -10, falls back to AdSize(-1, -2), the Mobile Ads full-width,
                        // automatic-height size.
                        AdSize adSize = width > 0 && adHeight > 0 ? new AdSize(width, adHeight) : new AdSize(-1, -2);
                        loadBannerAd(context, activity, adSize, bannerLayout, adUnitIdBanner, adManager, pangleAdLoader);
                    }
                }));
                // bannerLoading stays set until loadBannerAd resolves, times out or returns early.
                return;
            }
            // No container: the flag is cleared, nothing is shown and there is no fallback.
            AdManager2.bannerLoading.set(false);
            return;
        }

        if (activity.getLocalClassName().equals("WonderfOccasio")) {
            // WonderfOccasio: medium rectangle in portrait, full banner in landscape, standard
            // banner for any other orientation value.
            loadBannerAd(context, activity, orientation == Configuration.ORIENTATION_PORTRAIT ? AdSize.MEDIUM_RECTANGLE : orientation == Configuration.ORIENTATION_LANDSCAPE ? AdSize.FULL_BANNER : AdSize.BANNER, bannerLayout, adUnitIdBanner, adManager, pangleAdLoader);
            return;
        }

        if (activity.getLocalClassName().equals("rhtqitkd.BelongAnswere")) {
            // rhtqitkd.BelongAnswere: full width with automatic height in portrait,
            // adManager.getAdSize in landscape, standard banner otherwise.
            loadBannerAd(context, activity, orientation == Configuration.ORIENTATION_PORTRAIT ? new AdSize(-1, -2) : orientation == Configuration.ORIENTATION_LANDSCAPE ? adManager.getAdSize(context, activity) : AdSize.BANNER, bannerLayout, adUnitIdBanner, adManager, pangleAdLoader);
            return;
        }

        // Any other activity gets no banner; only the flag is cleared.
        AdManager2.bannerLoading.set(false);
    }

    /**
     * Requests one AdView into bannerLayout with a 10 s timeout; a timeout or failure counts a
     * banner failure and falls back to pangleAdLoader.loadNative, while a load adds the view and
     * resets the count.
     */
    private void loadBannerAd(Context context, Activity activity, AdSize adSize, FrameLayout bannerLayout, String adUnitIdBanner, AdManager adManager, PangleAdLoader pangleAdLoader) {
        if (context == null) return;

        // A container without a window token or not shown ends the chain with no fallback; the
        // rhtqitkd.StrengWhere path reaches here from a posted runnable, after the checks in
        // loadNativeAdInternal.
        if (bannerLayout == null || bannerLayout.getWindowToken() == null || !bannerLayout.isShown()) {
            AdManager2.bannerLoading.set(false);
            return;
        }

        // These conditions are read again at this point; failing any of them skips AdMob for
        // pangleAdLoader.loadNative.
        if (!BibleApplication.adsEnabled || !BibleApplication.personalizedAds || adUnitIdBanner.isEmpty()) {
            AdManager2.bannerLoading.set(false);
            try {
                pangleAdLoader.loadNative(context, activity, bannerLayout, adManager);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return;
        }

        // Cancels any earlier banner timeout before the fields are overwritten and it could no
        // longer be cancelled.
        if (bannerHandler != null && bannerTimeout != null) {
            bannerHandler.removeCallbacks(bannerTimeout);
        }
        bannerHandler = new Handler(Looper.getMainLooper());
        // bannerDone makes the 10 s timeout and onAdFailedToLoad and onAdLoaded below mutually exclusive.
        // Only the first to set it acts.
        AtomicBoolean bannerDone = new AtomicBoolean(false);
        // After 10000 ms with no result: claims bannerDone, counts a failure and falls back,
        // leaving the unloaded AdView out of the container.
        bannerTimeout = new Runnable() {
            @Override
            public void run() {
                if (!bannerDone.compareAndSet(false, true)) return;
                AdManager2.bannerLoading.set(false);
                bannerFailCount++;
                bannerFailTime = System.currentTimeMillis();
                try {
                    pangleAdLoader.loadNative(context, activity, bannerLayout, adManager);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        };
        bannerHandler.postDelayed(bannerTimeout, 10_000);

        // A new AdView for each request replaces the one held by adManager; it is added to the
        // container only in onAdLoaded.
        adManager.setBannerAd(new AdView(activity));
        adManager.getBannerAd().setAdSize(adSize);
        adManager.getBannerAd().setAdUnitId(adUnitIdBanner);

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        adManager.setBannerContainer(bannerLayout);

        if (!activity.isFinishing() && !activity.isDestroyed()) {
            // These two activities get the ColorRes.h background behind the banner.
            if (activity.getLocalClassName().equals("WonderfOccasio") || activity.getLocalClassName().equals("rhtqitkd.StrengWhere"))
                adManager.getBannerLayout().setBackgroundColor(activity.getColor(ColorRes.h));
        }

        adManager.getBannerAd().loadAd(adRequestBuilder.build());
        adManager.getBannerAd().setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                AnalyticsTracker.INSTANCE.trackAd("banner", "clicked", "admob", 0, "", null);
            }

            @Override
            public void onAdClosed() {
                AnalyticsTracker.INSTANCE.trackAd("banner", "closed", "admob", 0, "", null);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Ignored when the timeout or a load already claimed bannerDone.
                if (!bannerDone.compareAndSet(false, true)) return;
                if (bannerHandler != null) bannerHandler.removeCallbacks(bannerTimeout);
                AdManager2.bannerLoading.set(false);

                // Removes the AdView from the container if it is there, counts the failure, sets
                // networkReady false and falls back.
                adManager.setBannerContainer(bannerLayout);

                if (!activity.isFinishing() && !activity.isDestroyed() && adManager.getBannerAd() != null)
                    adManager.getBannerLayout().removeView(adManager.getBannerAd());

                AnalyticsTracker.INSTANCE.trackAd("banner", "failed", "admob", loadAdError.getCode(), loadAdError.getMessage(), null);
                bannerFailCount++;
                bannerFailTime = System.currentTimeMillis();
                BibleApplication.networkReady = false;
                try {
                    pangleAdLoader.loadNative(context, activity, bannerLayout, adManager);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onAdImpression() {
                AdManager2.bannerFailCount = 0;
                AdManager2.bannerFailTime = 0;
                BibleApplication.dataReady = true;
                BibleApplication.networkReady = true;
                BibleApplication.trackingAllowed = false;
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
                if (!bannerDone.compareAndSet(false, true)) return;
                if (bannerHandler != null) bannerHandler.removeCallbacks(bannerTimeout);
                AdManager2.bannerLoading.set(false);

                adManager.setBannerContainer(bannerLayout);

                // The AdView fills the container and is centered both ways.
                FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    adManager.getBannerLayout().addView(adManager.getBannerAd(), bannerParams);
                }
                BibleApplication.dataReady = true;
                AdManager2.bannerFailCount = 0;
                AdManager2.bannerFailTime = 0;
            }
        });
    }

    /**
     * Binds the ad's assets to views found by ViewIds inside nativeView, then registers the ad;
     * useBigMedia comes from loadNativeAd through NativeAdLoadCallback and is false for the q1
     * activities.
     */
    public void populateNativeAd(NativeAd nativeAd, NativeAdView nativeView, boolean useBigMedia) {
        if (nativeAd == null || nativeView == null) return;
        // Media is bound only with useBigMedia and sessionCounter above 250; at exactly 250 the
        // media view is left as inflated.
        if (useBigMedia && BibleApplication.sessionCounter > 250) {
            // Set media view if available
            MediaView mediaViewInLayout = nativeView.findViewById(ViewIds.L);
            if (mediaViewInLayout != null) {
                nativeView.setMediaView(mediaViewInLayout);
            }

            if (nativeAd.getMediaContent() != null) {
                if (mediaViewInLayout != null) {
                    mediaViewInLayout.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
                    mediaViewInLayout.setMediaContent(nativeAd.getMediaContent());
                }
            } else if (mediaViewInLayout != null) {
                mediaViewInLayout.setVisibility(View.GONE);
            }
        }

        nativeView.setHeadlineView(nativeView.findViewById(ViewIds.k0));
        nativeView.setBodyView(nativeView.findViewById(ViewIds.z));
        nativeView.setCallToActionView(nativeView.findViewById(ViewIds.z1));
        nativeView.setIconView(nativeView.findViewById(ViewIds.z0));

        // When getIcon() is null the first entry of getImages() is used. With neither, the icon is hidden.
        ImageView iconView = (ImageView) nativeView.getIconView();
        if (iconView != null) {
            if (nativeAd.getIcon() != null) {
                Drawable iconDrawable = nativeAd.getIcon().getDrawable();
                if (iconDrawable != null) {
                    iconView.setImageDrawable(iconDrawable);
                    // The drawable branch makes the icon visible; the images branch below leaves
                    // its visibility as inflated.
                    nativeView.getIconView().setVisibility(View.VISIBLE);
                } else {
                    // No drawable: loadImage chooses how to load by URI scheme and hides the icon
                    // when it cannot.
                    Uri iconUri = nativeAd.getIcon().getUri();
                    loadImage(iconUri, iconView);
                }
            } else {
                List<NativeAd.Image> images = nativeAd.getImages();
                if (!images.isEmpty() && images.get(0) != null) {
                    Drawable iconDrawable = images.get(0).getDrawable();
                    if (iconDrawable != null) {
                        iconView.setImageDrawable(iconDrawable);
                    } else {
                        Uri fallbackUri = images.get(0).getUri();
                        loadImage(fallbackUri, iconView);
                    }
                } else {
                    iconView.setVisibility(View.GONE);
                }
            }
        }

        TextView headlineView = (TextView) nativeView.getHeadlineView();
        String headline = nativeAd.getHeadline();
        // A missing headline leaves the inflated text in place.
        if (headlineView != null && headline != null) {
            headlineView.setText(headline);
        }

        TextView bodyView = (TextView) nativeView.getBodyView();
        String body = nativeAd.getBody();
        String advertiser = nativeAd.getAdvertiser();

        if (bodyView != null) {
            bodyView.setVisibility(View.VISIBLE);
            // Body text falls back to the advertiser, then to the headline; an empty body and a
            // null advertiser repeat the headline in the body view.
            if (body != null && !body.isEmpty()) {
                bodyView.setText(body);
            } else if (advertiser != null && !advertiser.isEmpty()) {
                bodyView.setText(advertiser);
            } else if (headline != null) {
                bodyView.setText(headline);
            }
        }

        Button ctaView = (Button) nativeView.getCallToActionView();
        String cta = nativeAd.getCallToAction();
        // The application context supplies the default call-to-action string D1 when the ad has
        // none; if that context is null the button keeps its inflated text.
        Context ctx = BibleApplication.getAppContext();
        if (ctaView != null) {
            ctaView.setVisibility(View.VISIBLE);
            if (cta != null && !cta.isEmpty()) {
                ctaView.setText(cta);
            } else if (ctx != null) {
                ctaView.setText(ctx.getResources().getString(StringIds.D1));
            }
        }

        // Called after every asset view is set, since the Mobile Ads SDK registers the asset views
        // for clicks and impressions when the ad is attached.
        nativeView.setNativeAd(nativeAd);
    }

    /**
     * Loads by scheme: http and https through the Volley ImageLoader from adHelper.getBitmapCache,
     * content and file through setImageURI. A null URI, a missing scheme, any other scheme or a
     * missing loader hides the view.
     */
    private void loadImage(Uri uri, ImageView view) {
        if (uri == null) {
            view.setVisibility(View.GONE);
            return;
        }

        String scheme = uri.getScheme();
        if (scheme == null) {
            view.setVisibility(View.GONE);
            return;
        }

        switch (scheme) {
            case "http":
            case "https":
                ImageLoader cache = adHelper.getBitmapCache();
                if (cache != null) {
                    // The listener sets the bitmap when it arrives; 0 for both resource ids means
                    // no placeholder and no error image.
                    cache.get(uri.toString(), ImageLoader.getImageListener(view, 0, 0));
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
                break;
            case "content":
            case "file":
                try {
                    view.setImageURI(uri);
                    view.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    view.setVisibility(View.GONE);
                }
                break;
            default:
                view.setVisibility(View.GONE);
        }
    }

    /**
     * Tears down this manager's ad state: cancels both timeouts and the pending detach cleanup,
     * unhooks attachListener, destroys the held NativeAd and clears both loading flags so the next
     * load can start. Fields are nulled after use, so a second call finds nothing left to cancel.
     */
    public void releaseAds(AdManager adManager, Activity activity) {
        if (nativeHandler != null && nativeTimeout != null) {
            nativeHandler.removeCallbacks(nativeTimeout);
            nativeHandler = null;
            nativeTimeout = null;
        }
        if (bannerHandler != null && bannerTimeout != null) {
            bannerHandler.removeCallbacks(bannerTimeout);
            bannerHandler = null;
            bannerTimeout = null;
        }
        if (detachCleanup != null) {
            mainHandler.removeCallbacks(detachCleanup);
            detachCleanup = null;
        }

        // Unhooked here so a later detach of this view does not call releaseAds again through the
        // listener.
        View nativeView = adManager.getNativeAd();
        if (nativeView != null && attachListener != null) {
            try {
                nativeView.removeOnAttachStateChangeListener(attachListener);
            } catch (Exception ignored) {
            }
        }
        attachListener = null;

        NativeAd currentNative = nativeAdRef.get();
        if (currentNative != null) {
            currentNative.destroy();
        }
        nativeAdRef.clear();

        if (adManager.getNativeAd() != null)
            adManager.clearNativeAd(activity);

        // Only a NativeAdView as first child is removed, so a banner stays; wasPaused is set even
        // when the activity is finishing and the views are left in place.
        if (adManager.getBannerLayout() != null && adManager.getBannerLayout().getChildAt(0) instanceof NativeAdView) {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                adManager.getBannerLayout().removeAllViews();
            }
            BibleApplication.wasPaused = true;
        }

        // Cleared last so a request cut off by this release does not block the next load.
        AdManager2.nativeLoading.set(false);
        AdManager2.bannerLoading.set(false);
    }
}
