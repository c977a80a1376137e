/*
 * Coordinates the app's ad lifecycle from one process-wide instance. It keeps the current banner
 * AdView and weak references to the native ad view, the banner container and a WebView, and
 * forwards activity pause, resume and teardown to them. requestAd is the per-screen entry point:
 * it counts screens in BibleApplication.activeTasks and decides when InterstitialController shows
 * an interstitial, using frequency values read from shared preferences with resource-string
 * defaults. scheduleAds and the schedule methods defer SDK startup onto short-lived single-thread
 * executors, and destroyAds releases the held ad objects in a fixed order.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kjv.bible.with.concordance.BibleApplication;

import app.resids.StringIds;

import ads2.InterstitialAdManager2;

public class AdManager {

	/**
	 * Returns the one instance held by SingletonHolder, which the JVM creates the first time the
	 * holder class is used.
	 */
	public static AdManager getInstance() {
		return SingletonHolder.getInstance();
    }

	/**
	 * Lazy holder idiom: INSTANCE is built during class initialization, which the JVM runs once
	 * and thread-safely.
	 */
	private static abstract class SingletonHolder {
		private static final AdManager INSTANCE = new AdManager();
		static AdManager getInstance() {
			return INSTANCE;
        }
    }

	private AdManager() {

	}

	/**
	 * Time of the last requestAd call in epoch milliseconds; 0 means none yet, so the first call
	 * always passes the 3-second throttle.
	 */
	private long lastRequestTime = 0;
	/**
	 * Only stored and returned here; requestAd counts screens in BibleApplication.activeTasks
	 * instead.
	 */
	private int requestCount;
	private AdView bannerAd;
	/**
	 * Weak references let the activity's views be collected without an explicit clear, so the
	 * getters may return null even after a set.
	 */
	private WeakReference nativeAdRef;
	private WeakReference webViewRef;
	private WeakReference bannerLayoutRef;
	/**
	 * Set through setHideCallback; onPause and destroyAds remove it from the banner container's
	 * message queue.
	 */
	private Runnable hideCallback;

	/**
	 * Records the container first, so later calls see it even on the early returns. When
	 * isOnlineCached reports true the method returns here; otherwise, with clearAds and a live
	 * activity, the container is emptied and set to GONE.
	 */
	public void setBannerLayout(Context context, Activity activity, boolean clearAds, FrameLayout layout) {
		if(context == null) return;
		bannerLayoutRef = new WeakReference<>(layout);
		if(AppUtils.INSTANCE.isOnlineCached(context)) return;
		if (clearAds && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
			if (bannerLayoutRef != null) {
				((FrameLayout) bannerLayoutRef.get()).removeAllViews();
				((FrameLayout) bannerLayoutRef.get()).setVisibility(View.GONE);
            }
        }
    }

	public AdView getBannerAd() {
		return bannerAd;
    }
	public void setBannerAd(AdView bannerAd) {
		this.bannerAd = bannerAd;
    }

	/**
	 * While isOnlineCached reports true the WebView is paused. The pending hide callback is then
	 * taken off the container's queue, and the banner AdView is paused last.
	 */
	public void onPause() {
        if (AppUtils.INSTANCE.isOnlineCached(BibleApplication.getAppContext())) if (webViewRef != null && ((WebView)webViewRef.get()) != null) ((WebView)webViewRef.get()).onPause();

        if (bannerLayoutRef != null && bannerLayoutRef.get() != null && hideCallback != null) ((FrameLayout)bannerLayoutRef.get()).removeCallbacks(hideCallback);

        // Pause banner ad
        if (bannerAd != null) {
			bannerAd.pause();
        }
    }

	/**
	 * Returns the callback just stored, so a caller can assign and post it in one expression.
	 */
	public Runnable setHideCallback(Runnable hideCallback) {
		return this.hideCallback = hideCallback;
    }

	public NativeAdView getNativeAd() {
		return nativeAdRef != null ? (NativeAdView)nativeAdRef.get() : null;
    }

	public void setNativeAd(NativeAdView nativeAd) {
		nativeAdRef = new WeakReference<>(nativeAd);

    }
	public void setRequestCount(int count) {
		this.requestCount = count;
    }
	public int getRequestCount() {
		return requestCount;
    }
	/**
	 * Interstitial mode from the "inters" preference. requestAd treats 1 and 2 as preload choices
	 * and 0 as no interstitial. A missing preference falls back to the resource default (parsed, 2
	 * if unparsable), and a null context gives 0.
	 */
	public int getInterstitialFrequency(Context context) {
		if(context == null) return 0;
		android.content.SharedPreferences prefs = ads2.AppUtils.INSTANCE.getPreferences(context);
        if (prefs != null) {
            return prefs.getInt("inters", ads2.AppUtils.INSTANCE.parseIntOrDefault(context.getString(StringIds.intersDefault), 2));
        }
        return 2; // default value
    }
	public void setBannerContainer(FrameLayout layout) {
		bannerLayoutRef = new WeakReference<FrameLayout>(layout);
    }
	/**
	 * Maps three activity class names to one-letter codes for the banner page query; any other
	 * name passes through unchanged. Example: an activity named WonderfOccasio yields
	 * ".banner.html?f=m". A null activity yields an empty string.
	 */
	public String getBannerPagePath(Activity activity) {
		if(activity == null) return "";
		String localClassName = activity.getLocalClassName();
        switch (localClassName) {
            case "rhtqitkd.BelongAnswere": localClassName = "v"; break;
            case "rhtqitkd.StrengWhere": localClassName = "d"; break;
            case "WonderfOccasio": localClassName = "m"; break;
        }
        return ".banner.html?f=" + localClassName;
    }
	/**
	 * Mirror of onPause: the banner AdView resumes first, then the WebView when isOnlineCached
	 * reports true.
	 */
	public void onResume(Context context) {
        if(context == null) return;
        
        // Resume banner ad
        if (bannerAd != null) {
			bannerAd.resume();
        }

        if (AppUtils.INSTANCE.isOnlineCached(context)) if (webViewRef != null && ((WebView)webViewRef.get()) != null) ((WebView)webViewRef.get()).onResume();
    }
	/**
	 * Value of "nat", defaulting through the natDefault resource string with 1 as the parse
	 * fallback; 1 also when preferences are unavailable, 0 for a null context.
	 */
	public int getNativeFrequency(Context context) {
		if(context == null) return 0;
		android.content.SharedPreferences prefs = ads2.AppUtils.INSTANCE.getPreferences(context);
        if (prefs != null) {
            return prefs.getInt("nat", ads2.AppUtils.INSTANCE.parseIntOrDefault(context.getString(StringIds.natDefault), 1));
        }
        return 1;
    }
	/**
	 * Runs once per screen shown. Background SDK loads are scheduled before the throttle, so they
	 * are requested even by calls that return early.
	 */
	public void requestAd(Context context, AppCompatActivity activity, boolean isSplash, InterstitialController interstitialController, AdManager2 instance, PangleAdLoader pangle) {
        if(context == null) return;

        if(!isSplash && BibleApplication.settingsReady) {
			scheduleNativeLoad(context, 50);
			if(!BibleApplication.legacyMode) scheduleInterstitial(context, BibleApplication.timeoutMs);
        }
        // lastRequestTime is updated before the check, so a burst of calls each under 3 s apart
        // keeps being throttled until a 3-second gap occurs. Because the test needs diff > 0, an
        // identical timestamp or a clock that moved backwards passes.
        long now2 = System.currentTimeMillis();
		long diff = now2 - lastRequestTime;
        lastRequestTime = now2;
        if (diff < 3000 && diff > 0) {
            return;
        }
		// Screen counter shared through BibleApplication; only calls that pass the throttle
		// increment it.
		BibleApplication.activeTasks.incrementAndGet();
        int n = getInterstitialFrequency(context);
        int firstN = getFirstInterstitial(context);
        int nextN = getOtherInterFrequency(context);
		// Preloads one screen before each showing. With firstN 3 and nextN 3 this fires at counts
		// 2, 5, 8, while the show checks below fire at 3, 6, 9. nextN must be nonzero for the
		// modulo. Mode 1 starts PangleAdLoader tracking, and mode 2 preloads the preloadAdUnit ad
		// unit.
		if (AppUtils.INSTANCE.isOnlineCached(context) && BibleApplication.notificationsOn && BibleApplication.warmStartDone && !isSplash && (BibleApplication.activeTasks.get() - (firstN - 1)) % nextN == 0) {
            if (n == 1) {
                PangleAdLoader.initTracking(context);
            } else if (n == 2) {
				instance.preloadAd(context, context.getResources().getString(StringIds.preloadAdUnit));
            }
        }
        if (n != 0) {
            if(!isSplash) {
                // Cached-ad mode ("1" in resources): a ready cached interstitial is shown at most
                // once until cachedAdShown is reset. It is shown as event 2 when cachedAdEnabled,
                // otherwise as event 4 and only on the first counted screen; with no cached ad
                // nothing is shown.
                if (context.getString(StringIds.cachedAdMode).equals("1") && !BibleApplication.cachedAdShown) {
					if (InterstitialAdManager2.getCachedAd() != null) {
                        if (BibleApplication.cachedAdEnabled) {
							BibleApplication.cachedAdShown = true;
							interstitialController.onScreenEvent(isSplash, 2, context, activity);
							return;
                        }
						if (BibleApplication.activeTasks.get() == 1) {
							BibleApplication.cachedAdShown = true;
							interstitialController.onScreenEvent(isSplash, 4, context, activity);
							return;
                        }
                    }
                } else {
					// The first pass through this branch jumps the counter to firstN, so the check
					// below matches activeTasks == firstN and shows at once.
					if (!BibleApplication.approvedFlag) {
						BibleApplication.activeTasks.set(this.getFirstInterstitial(context));
						BibleApplication.approvedFlag = true;
                    }
					// showAdsOnResume forces a show whatever the count, and firstLaunchDone is
					// cleared afterward.
					if (BibleApplication.showAdsOnResume) {
						interstitialController.onScreenEvent(isSplash, n, context, activity);
						BibleApplication.firstLaunchDone = false;
					} else if (BibleApplication.activeTasks.get() == firstN) {
						interstitialController.onScreenEvent(isSplash, n, context, activity);
                    } else if ((BibleApplication.activeTasks.get() - firstN) % nextN == 0) {
						interstitialController.onScreenEvent(isSplash, n, context, activity);
                    }
                }
            }
        }
    }
	/**
	 * Anchored adaptive banner sized to the screen width in dp; returns null without a context or
	 * activity.
	 */
	public AdSize getAdSize(Context context, Activity activity) {
        if(context == null || activity == null) return null;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to dp, truncating: a 1080-pixel-wide screen at density 3.0 gives 360.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }
	/**
	 * Interval between interstitials after the first, and the divisor in requestAd; returns 3 for
	 * a null context or when preferences are unavailable.
	 */
	public int getOtherInterFrequency(Context context) {
		if(context == null) return 3;
		android.content.SharedPreferences prefs = ads2.AppUtils.INSTANCE.getPreferences(context);
        if (prefs != null) {
            return prefs.getInt("other_inter", ads2.AppUtils.INSTANCE.parseIntOrDefault(context.getString(StringIds.otherInterDefault), 3));
        }
        return 3;
    }
	/**
	 * Startup scheduling. With an old WebView (major version below 91) or legacy mode, and no
	 * fresh install, native init waits 10 s instead of 50 ms and the Facebook setup waits 15 s.
	 */
	public void scheduleAds(Context context) {
        if(context != null) {
        // Check WebView version
		boolean wvOldOnBg = ads2.AppUtils.INSTANCE.getWebViewMajorVersion(context) < 91;

        SharedPreferences prefs = ads2.AppUtils.INSTANCE.getPreferences(context.getApplicationContext());
        boolean wasFreshInstall = false;
        if (prefs != null) {
			// Once the app-open ad has been shown, the BibleApplication.initialized value is used;
			// before that, checkAndResetFlag decides with the prefs.
			if(BibleApplication.appOpenShown) wasFreshInstall = BibleApplication.initialized;
			else wasFreshInstall = ads2.AppUtils.INSTANCE.checkAndResetFlag(context, prefs, false);
        }
        boolean wvOld = BibleApplication.legacyMode || wvOldOnBg;
        boolean wasFreshInstallFinal = wasFreshInstall;
        // Example: WebView major version 88, legacyMode false, not a fresh install: wvOld and
        // wasDelayed are true, so native init is scheduled at 10 s and timeoutMs becomes 60 000.
        boolean wasDelayed = (wvOld && !wasFreshInstallFinal);
        
        if (wasDelayed) {
			scheduleNativeLoad(context, 10_000);
        } else {
			scheduleNativeLoad(context, 50);
        }
		
        // Schedule Ads based on conditions
        
		if (!BibleApplication.legacyMode && !wvOld || wasFreshInstall) {
			if (wvOld) BibleApplication.timeoutMs = 40_000;
        } else {
			BibleApplication.timeoutMs = 60_000;
        }
		scheduleInterstitial(context, BibleApplication.timeoutMs);

        // If it was a delayed load, configure the ads after a delay
        if (wasDelayed) {
            try {
                // One thread per delayed setup; runDelayedSetup shuts it down after handing the
                // work to the main thread.
                ScheduledExecutorService delayedScheduler = Executors.newSingleThreadScheduledExecutor();
                delayedScheduler.schedule(() -> runDelayedSetup(delayedScheduler), 15, TimeUnit.SECONDS);
            } catch (Exception e) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            configureAds();
        }
        }
    }

	/**
	 * Turns on Facebook SDK auto-init, automatic event logging and advertiser ID collection, only
	 * when the SDK reports it is not initialized.
	 */
	private void configureAds() {
        // Facebook setup, skipped when already done
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.setAutoInitEnabled(true);
            FacebookSdk.fullyInitialize();
            FacebookSdk.setAutoLogAppEventsEnabled(true);
            FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        }
    }
	/**
	 * Runs on the scheduler thread. The setup is posted to the main looper, then the executor is
	 * shut down so its thread can exit; shutdown does not cancel the task already running.
	 */
	private void runDelayedSetup(ScheduledExecutorService schedulerToShutdown) {
        new Handler(Looper.getMainLooper()).post(this::configureAds);
        schedulerToShutdown.shutdown();
    }
	/**
	 * Schedules AdManager2.initAds on a new single-thread executor after delayMs. Nothing is
	 * scheduled when ads are disabled, when AdManager2 already reports sdkReady or
	 * mobileAdsInitialized, or when isOnlineCached reports false.
	 */
	public void scheduleNativeLoad(Context context, int delayMs) {
        if(context == null) return;
        // Only schedule if ads are generally enabled and native isn't already ready
		if(!BibleApplication.adsEnabled || AdManager2.sdkReady.get() || AdManager2.mobileAdsInitialized.get() || !AppUtils.INSTANCE.isOnlineCached(context)) return;
        try {
            ScheduledExecutorService updateScheduler = Executors.newSingleThreadScheduledExecutor();
            updateScheduler.schedule(() -> {
                try {
					AdManager2.getInstance().initAds(context.getApplicationContext());
                } finally {
                    updateScheduler.shutdown();
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
	/**
	 * Schedules PangleAdLoader init after delayMs. It is skipped in legacy mode with ads enabled,
	 * while in the foreground, after loadingDone, or when isOnlineCached reports false.
	 */
	public void scheduleInterstitial(Context context, int delayMs) {
        if(context == null) return;
		if((BibleApplication.legacyMode && BibleApplication.adsEnabled) || BibleApplication.inForeground || BibleApplication.loadingDone || !AppUtils.INSTANCE.isOnlineCached(context)) return;
        try {
            ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.schedule(() -> {
                PangleAdLoader.getInstance().init(context.getApplicationContext());
                scheduler.shutdown();
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
	/**
	 * Detaches and empties the native ad view only while the activity is alive; the reference is
	 * dropped in every case.
	 */
	public void clearNativeAd(Activity activity) {
        NativeAdView currentAd = getNativeAd();

        // 1. Clear Views
        if (currentAd != null) {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                ViewParent parent = currentAd.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(currentAd);
                }
                currentAd.removeAllViews();
            }
        }

        // 2. Clear reference
        if (nativeAdRef != null) {
            nativeAdRef.clear();
            nativeAdRef = null;
        }
    }
	public int getNativeCount(Context context) {
		if(context == null) return 0;
		android.content.SharedPreferences prefs = ads2.AppUtils.INSTANCE.getPreferences(context);
        if (prefs != null) {
            return prefs.getInt("natives", ads2.AppUtils.INSTANCE.parseIntOrDefault(context.getString(StringIds.nativesDefault), 2));
        }
        return 2;
    }
	/**
	 * Teardown order: AdManager2 and the Pangle loader release their ads first, then the banner
	 * AdView, the native view, the hide callback, the banner container and the WebView. For a
	 * finishing or destroyed activity, views are not detached, but the banner ad and the WebView
	 * are still destroyed.
	 */
	public void destroyAds(Activity activity, AdManager2 instance, PangleAdLoader pangle, AdManager ads) {
		instance.releaseAds(ads, activity);

		pangle.destroy();
		if(pangle.getBannerAd() != null) {
			try {
				// Errors from destroying the Pangle banner are swallowed so teardown continues,
				// and the reference is cleared either way.
				pangle.getBannerAd().destroy();
			} catch (Throwable t) {
			}
			pangle.setBannerAd(null);
		}

        // 1. Destroy banner ad
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            if (bannerAd != null) {
				// An empty AdListener replaces the old one, so callbacks arriving during
				// destruction reach only no-op methods.
				bannerAd.setAdListener(new AdListener() {
				});
				ViewParent parent = bannerAd.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(bannerAd);
                }
				bannerAd.destroy();
				bannerAd.removeAllViews();
				bannerAd = null;
            }
        }
        // Covers an activity that was already finishing: the banner view is not detached, but the
        // ad is still destroyed.
        if (bannerAd != null) {
			bannerAd.destroy();
			bannerAd = null;
        }
        
		NativeAdView currentAd = nativeAdRef != null ? (NativeAdView)nativeAdRef.get() : null;
        if (currentAd != null) {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                ViewParent parent = currentAd.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(currentAd);
                }
                currentAd.removeAllViews();
            }
        }
        if (nativeAdRef != null) {
            nativeAdRef.clear();
        }
        nativeAdRef = null;
        
        // The hide callback is removed while the container reference still exists, because it is
        // queued on that container. It is forgotten even if the container was already collected.
        if (bannerLayoutRef != null && hideCallback != null) {
            FrameLayout bannerLayout = (FrameLayout)bannerLayoutRef.get();
            if (bannerLayout != null) bannerLayout.removeCallbacks(hideCallback);
            hideCallback = null;
        }

        if (bannerLayoutRef != null) {
            FrameLayout bannerLayout = (FrameLayout)bannerLayoutRef.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && bannerLayout != null) bannerLayout.removeAllViews();
            bannerLayoutRef.clear();
            bannerLayoutRef = null;
        }
        
        if (webViewRef != null) {
            WebView currentWebview = (WebView)webViewRef.get();
            if (currentWebview != null) {
                try {
                    // A blank page replaces the banner content before destroy; failures here are
                    // ignored.
                    currentWebview.loadUrl("about:blank");
                } catch (Throwable t) {}
                ViewParent parent = currentWebview.getParent();
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(currentWebview);
                    }
                    currentWebview.removeAllViews();
                }
                // destroy runs even when the activity is gone and the view stays attached to its
                // parent.
                currentWebview.destroy();
            }
        }
        if (webViewRef != null) {
            webViewRef.clear();
            webViewRef = null;
        }
    }
	/**
	 * Screen count at which the first interstitial is shown; 3 is the fallback, 0 for a null
	 * context.
	 */
	public int getFirstInterstitial(Context context) {
		if(context == null) return 0;
		android.content.SharedPreferences prefs = ads2.AppUtils.INSTANCE.getPreferences(context);
        if (prefs != null) {
            return prefs.getInt("first_inter", ads2.AppUtils.INSTANCE.parseIntOrDefault(context.getString(StringIds.firstInterDefault), 3));
        }
        return 3;
    }
	public FrameLayout getBannerLayout() {
        FrameLayout layout = bannerLayoutRef != null ? (FrameLayout)bannerLayoutRef.get() : null;
        return layout;
    }
	/**
	 * Hides the banner container when the noBanner or gpelaiaFire preference is true. It also
	 * zeroes the padding of baseLayout for BelongAnswere or of templateView for StrengWhere.
	 * activityName must be non-null once a flag is set.
	 */
	public void hideBannerIfDisabled(Context context, LinearLayout baseLayout, RelativeLayout templateView, String activityName) {
        if(context == null) return;
		android.content.SharedPreferences prefs = ads2.AppUtils.INSTANCE.getPreferences(context);
        boolean noBanner = false;
        boolean gpFeature = false;
        if (prefs != null) {
            noBanner = prefs.getBoolean("noBanner", false);
            gpFeature = prefs.getBoolean("gpelaiaFire", false);
        }

        if (noBanner || gpFeature) {
            // Hide banner views
            if (bannerLayoutRef != null && ((FrameLayout)bannerLayoutRef.get()) != null) {
                ((FrameLayout)bannerLayoutRef.get()).removeAllViews();
                 ((FrameLayout)bannerLayoutRef.get()).setVisibility(View.GONE);
            }
            
            // Adjust layout padding
            if (activityName.equals("BelongAnswere")) {
                baseLayout.setPadding(0, 0, 0, 0);
            } else if (activityName.equals("StrengWhere")) {
                templateView.setPadding(0, 0, 0, 0);
            }
        }
    }
}
