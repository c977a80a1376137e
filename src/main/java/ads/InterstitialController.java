/*
 * Decides what happens on a screen event and how a banner container gets filled, driven by static
 * flags in BibleApplication and AdManager2. onScreenEvent checks several readiness flags. When
 * they all pass, each event code tries the two interstitial managers in a set order and, if both
 * return false, may open the service URL. Otherwise it exits the process or reopens the main
 * activity. showBanner throttles full loads per activity, picks a native layout id for certain
 * activities, resets AdManager2 failure state after 30 seconds and dispatches on
 * adManager.getNativeCount to one loader. One instance is shared through getInstance.
 */
package ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Date;

import kjv.bible.with.concordance.BibleApplication;

import app.resids.LayoutIds;
import app.resids.StringIds;
import app.resids.ViewIds;

import ads2.AppUtils;
import ads2.ConnectionSpeedProbe;
import ads2.InterstitialAdManager;
import ads2.InterstitialAdManager2;

public class InterstitialController {

    /**
     * Raw map from an activity's local class name to the Long millis of its last full banner load,
     * hence the cast on get.
     */
    private final ConcurrentHashMap lastShownTimes = new ConcurrentHashMap<>();

    /**
     * The nested holder is initialized on the first getInstance call, and JVM class initialization
     * creates the instance exactly once, even across threads.
     */
    private static abstract class InstanceHolder {
        static final InterstitialController INSTANCE = new InterstitialController();
        static InterstitialController get() {
            return INSTANCE;
        }
    }

    private InterstitialController() {}

    public static InterstitialController getInstance() {
        return InstanceHolder.get();
    }

    /**
     * A pending rewardedReady flag swallows exactly one event and is reset. Past that,
     * showAdsOnResume is always set, and the branch depends on six conditions: online,
     * syncPending, networkValidated, not forceregim, settingsReady and not reviewRequested.
     */
    public void onScreenEvent(boolean forceregim, int event, Context context, AppCompatActivity activity) {
        if (context == null) return;
            if (BibleApplication.rewardedReady) {
                BibleApplication.rewardedReady = false;
                return;
            }
            Context lastForeground = context;
            BibleApplication.showAdsOnResume = true;
            String targetUrl = lastForeground.getString(StringIds.serviceUrl);
            targetUrl += "r/";
            if (ads.AppUtils.INSTANCE.isOnlineCached(lastForeground) && BibleApplication.syncPending &&
                    BibleApplication.networkValidated &&
                    !forceregim && BibleApplication.settingsReady && !BibleApplication.reviewRequested) {
                String probeUrl = targetUrl;
                AdManager adManager = AdManager.getInstance();
                // Event 0 behaves like the failed-condition branch. Events 1 and 2 try both
                // interstitial managers in opposite orders, and the second is tried only if the
                // first returns false. Event 4 opens through ads2 AppUtils instead of a Custom
                // Tab. Event 3 and any other value reach default.
                switch (event) {
                    case 0:
                        // System.exit(0) ends the process at once, so the main-activity line below
                        // never runs in that case.
                        if(ads.AppUtils.INSTANCE.isExitingApp(lastForeground)) System.exit(0);
                        if (BibleApplication.failedTasks.get() == 0) AppUtils.INSTANCE.openMainActivity(lastForeground, "ShowInter");
                        break;
                    case 1:
                        if (!BibleApplication.warmStartDone && ads.AppUtils.INSTANCE.isOnlineCached(lastForeground))
                            adManager.scheduleInterstitial(lastForeground, 20000);
                        if (!InterstitialAdManager.showAd(lastForeground, activity) && !InterstitialAdManager2
                                .showInterstitial(lastForeground, activity)) {
                            if (!BibleApplication.firstLaunchDone) ChromeTabLauncher.INSTANCE.openUrl(lastForeground, probeUrl);
                        }
                        break;
                    case 2:
                        if (!BibleApplication.adsEnabled && ads.AppUtils.INSTANCE.isOnlineCached(lastForeground))
                            adManager.scheduleNativeLoad(lastForeground, 50);
                        if (!InterstitialAdManager2.showInterstitial(lastForeground, activity) &&
                        !InterstitialAdManager.showAd(lastForeground, activity)) {
                            if (!BibleApplication.firstLaunchDone)
                                ChromeTabLauncher.INSTANCE.openUrl(lastForeground, probeUrl);
                        }
                        break;
                    case 4:
                        if (!BibleApplication.firstLaunchDone)
                            AppUtils.INSTANCE.openUrl(lastForeground, probeUrl);
                        break;
                    default:
                        if (!BibleApplication.firstLaunchDone)
                            ChromeTabLauncher.INSTANCE.openUrl(lastForeground, probeUrl);
                        break;
                }
            } else {
                // Reached when any condition above fails: it exits if the app is leaving;
                // otherwise it reopens the main activity, but only while the failedTasks counter
                // is 0.
                if (ads.AppUtils.INSTANCE.isExitingApp(lastForeground)) System.exit(0);
                if (BibleApplication.failedTasks.get() == 0) AppUtils.INSTANCE.openMainActivity(lastForeground, "ShowInter");
            }
    }

    /**
     * hiden is copied into BannerWebView.clearOnShow before loading. The method returns silently
     * when the container, context or activity is null, when offline, or when networkValidated or
     * settingsReady is false.
     */
    public void showBanner(Context context, AppCompatActivity activity,
                           boolean hiden, FrameLayout adContainer,
                           AdManager adManager, AdManager2 adManager2,
                           PangleAdLoader pangleAdLoader
    ) {
        if (adContainer == null) return;
        if (context == null || activity == null) return;
        String activityName = activity.getLocalClassName();
        long currentTime = System.currentTimeMillis();
        Long lastShownTime = (Long) lastShownTimes.get(activityName);
        // Within 5000 ms of the last full load for the same activity, the web banner is shown
        // instead and the timestamp is not updated. For example, with the last load at 10000, a
        // call at 13000 differs by 3000 and takes this path, while one at 15000 differs by 5000
        // and does not.
        if (lastShownTime != null && currentTime - lastShownTime < 5000) {
            BannerWebView.INSTANCE.showBanner(context, activity, adContainer);
            return;
        }
        if (!ads.AppUtils.INSTANCE.isOnlineCached(context)) return;
        if (!BibleApplication.networkValidated || !BibleApplication.settingsReady) return;

        // An rttMillis of 0 skips the check; above 5000 ms the web banner is shown without
        // recording a timestamp, unless skipLatencyCheck is set.
        if (ConnectionSpeedProbe.rttMillis != 0 && !BibleApplication.skipLatencyCheck) {
            if (ConnectionSpeedProbe.rttMillis > 5000) {
                BannerWebView.INSTANCE.showBanner(context, activity, adContainer);
                return;
            }
        }
        // Stamped before loading, so even a failed load blocks full loads for this activity for
        // the next 5 seconds.
        lastShownTimes.put(activityName, System.currentTimeMillis());
        BibleApplication.trackingAllowed = true;
        // The variable holds a LayoutIds value passed to setRequestCount, and only the three named
        // activities call it; any other activity leaves adManager's current value unchanged.
        int nativeRequestCount = LayoutIds.nativeAdFull;
        if (activityName.equals("rhtqitkd.BelongAnswere")) {
            nativeRequestCount = LayoutIds.nativeAdAnswer;
            adManager.setRequestCount(nativeRequestCount);
        } else if (activityName.equals("WonderfOccasio")) {
            // pollIntervalMs of 1 selects nativeAdLarge; every other value selects
            // nativeAdDefault.
            if (BibleApplication.pollIntervalMs == 1) nativeRequestCount = LayoutIds.nativeAdLarge;
            else if (BibleApplication.pollIntervalMs == 2) nativeRequestCount = LayoutIds.nativeAdDefault;
            else nativeRequestCount = LayoutIds.nativeAdDefault;
            adManager.setRequestCount(nativeRequestCount);
        } else if (activityName.equals("rhtqitkd.StrengWhere")) {
            int sessionCode = BibleApplication.sessionCounter;
            // Thresholds are inclusive: a sessionCounter of 160 gives nativeAdTiny, 200 gives
            // nativeAdSmall, and 651 or more gives nativeAdFull.
            if (sessionCode <= 160) nativeRequestCount = LayoutIds.nativeAdTiny;
            else if (sessionCode <= 210) nativeRequestCount = LayoutIds.nativeAdSmall;
            else if (sessionCode <= 250) nativeRequestCount = LayoutIds.nativeAdCompact;
            else if (sessionCode <= 320) nativeRequestCount = LayoutIds.nativeAdMedium;
            else if (sessionCode <= 450) nativeRequestCount = LayoutIds.nativeAdLarge;
            else if (sessionCode <= 650) nativeRequestCount = LayoutIds.nativeAdTall;
            else nativeRequestCount = LayoutIds.nativeAdFull;
            adManager.setRequestCount(nativeRequestCount);
        }
        BannerWebView.INSTANCE.clearOnShow = hiden;
        int adTypeCode = adManager.getNativeCount(context);
        adManager.setBannerContainer(adContainer);
        // A failure time of 0 makes the difference larger than 30000, so after a reset the
        // counters are reset again on every call until a new failure time is stored; each reset
        // also sets dataReady.
        if (System.currentTimeMillis() - AdManager2.nativeFailTime > 30000) {
            AdManager2.nativeFailCount = 0;
            AdManager2.nativeFailTime = 0;
            BibleApplication.dataReady = true;
        }
        if (System.currentTimeMillis() - AdManager2.bannerFailTime > 30000) {
            AdManager2.bannerFailCount = 0;
            AdManager2.bannerFailTime = 0;
            BibleApplication.networkReady = true;
        }
        // Codes outside 0 to 4 load nothing, but startupTime is still updated below.
        switch (adTypeCode) {
            case 0: {

                // Code 0 clears and hides the existing banner layout only while the activity is
                // neither finishing nor destroyed.
                if (adManager.getBannerLayout() != null &&
                        !activity.isFinishing() && !activity.isDestroyed()) {
                    adManager.getBannerLayout().removeAllViews();
                    adManager.getBannerLayout().setVisibility(View.GONE);
                }
                if (activity.getLocalClassName().equals("rhtqitkd.BelongAnswere")) {
                    LinearLayout container = activity.findViewById(ViewIds.bannerHolder);
                    if (container != null) {
                        container.setPadding(0, 0, 0, 0);
                    }
                }
                break;
            }
            case 4: {

                // Code 4 prefers loadNativeAdInternal when networkReady is set, while code 2
                // prefers loadNativeAd when dataReady is set; both fall back to the Pangle loader
                // when neither flag is set.
                if (BibleApplication.networkReady) {
                    adManager2.loadNativeAdInternal(context, activity, adContainer, pangleAdLoader, adManager);
                } else if (BibleApplication.dataReady) {
                    adManager2.loadNativeAd(context, activity, adContainer, pangleAdLoader, adManager);
                } else {
                    pangleAdLoader.loadNative(context, activity, adContainer, adManager);
                }
                break;
            }
            // Code 1 uses only the Pangle loader, and its exceptions are logged to Crashlytics
            // rather than thrown.
            case 1: {
                try {
                    pangleAdLoader.loadNative(context, activity, adContainer, adManager);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                break;
            }
            case 2: {

                if (BibleApplication.dataReady) {
                    adManager2.loadNativeAd(context, activity, adContainer, pangleAdLoader, adManager);
                } else if (BibleApplication.networkReady) {
                    adManager2.loadNativeAdInternal(context, activity, adContainer, pangleAdLoader, adManager);
                } else {
                    pangleAdLoader.loadNative(context, activity, adContainer, adManager);
                }


                break;
            }

            case 3: {
                BannerWebView.INSTANCE.showBanner(context, activity, adContainer);
                break;
            }

        }
        // Set at the end of every call that got past the early returns, whichever branch ran.
        BibleApplication.startupTime = (new Date()).getTime();
    }

}
