/*
 * Loads, retries and shows one Pangle interstitial ad, with all state kept in static fields shared
 * by every caller. loadAd starts a request only when none is in flight and the app flags allow it.
 * The first of a load callback, an error callback or a 20-second timeout settles that request. The
 * error and timeout paths schedule at most two delayed reloads inside a two-minute failure window.
 * showAd shows the stored ad through a one-at-a-time gate, which the ad's dismiss or click
 * callbacks reopen.
 */
package ads2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest;

import java.util.concurrent.atomic.AtomicBoolean;

import kjv.bible.with.concordance.BibleApplication;
import app.resids.StringIds;
import ads.ChromeTabLauncher;

public abstract class InterstitialAdManager {
    /**
     * True while a request is in flight; blocks overlapping loadAd calls.
     */
    private static final AtomicBoolean loading = new AtomicBoolean(false);
    private static Handler timeoutHandler;
    private static Runnable timeoutRunnable;
    /**
     * Failures counted inside the window that starts at lastFailureTime; after the second, no
     * automatic reload is scheduled.
     */
    private static int failCount = 0;
    private static long lastFailureTime = 0;
    /**
     * Gate that lets only one showAd proceed until the ad is dismissed or clicked, or until the
     * show attempt fails.
     */
    private static final AtomicBoolean showing = new AtomicBoolean(false);
    private static volatile PAGInterstitialAd interstitialAd;
    /**
     * The 20-second timeout of the newest request, together with the handler it is posted to.
     */
    private static Runnable retryRunnable;
    private static Handler retryHandler;

    /**
     * Package-level accessors used by the listener and runnable callbacks, so they read the fields
     * as they stand when the callback runs.
     */
    static long getLastFailureTime() { return lastFailureTime; }
    static int getFailCount() { return failCount; }
    static AtomicBoolean getLoading() { return loading; }
    static AtomicBoolean getShowing() { return showing; }

    static Runnable getRetryRunnable() { return retryRunnable; }
    static Handler getRetryHandler() { return retryHandler; }
    static Handler getTimeoutHandler() { return timeoutHandler; }
    static Runnable getTimeoutRunnable() { return timeoutRunnable; }

    static void setLastFailureTime(long v) { lastFailureTime = v; }
    static void setFailCount(int v) { failCount = v; }
    static void setTimeoutHandler(Handler h){ timeoutHandler = h; }
    static void setTimeoutRunnable(Runnable r){ timeoutRunnable = r; }

    static void clearTimers() { releaseTimers(); }

    public static void setInterstitialAd(PAGInterstitialAd ad) {
        interstitialAd = ad;
    }

    // Load interstitial ad with retry & timeout
    public static void loadAd(final String adUnitId) {
        // When any of these conditions fails, the call does nothing and schedules no retry.
        if (!loading.get() && BibleApplication.networkValidated && BibleApplication.warmStartDone) {
            loading.set(true);

            // Per-request flag: the first callback to flip it handles the outcome. A late load or
            // error after the timeout, or a timeout after a result, is ignored.
            final AtomicBoolean completed = new AtomicBoolean(false);

            PAGInterstitialAd.loadAd(adUnitId, new PAGInterstitialRequest(), new PAGInterstitialAdLoadListener() {
                @Override
                public void onAdLoaded(PAGInterstitialAd ad) {
                    if (completed.compareAndSet(false, true)) {
                        if (getRetryHandler() != null && getRetryRunnable() != null)
                            getRetryHandler().removeCallbacks(getRetryRunnable());
                        // showAd passes lastActiveTime to isWithinHours to decide whether to drop
                        // this ad and request a reload.
                        BibleApplication.splashShown = true;
                        BibleApplication.lastActiveTime = System.currentTimeMillis();
                        getLoading().set(false);
                        setInterstitialAd(ad);
                        // Cancels both this request's timeout and any reload still pending.
                        clearTimers();
                        setFailCount(0);
                        setLastFailureTime(0);

                        ad.setAdInteractionListener(new PAGInterstitialAdInteractionListener() {
                            @Override
                            public void onAdShowed() {
                                AppUtils.INSTANCE.clearRestartFlag();
                            }

                            @Override
                            public void onAdDismissed() {
                                // With the ad dropped, the next showAd shows nothing until a later
                                // loadAd succeeds.
                                setInterstitialAd(null);
                                BibleApplication.splashShown = false;
                                getLoading().set(false);
                                getShowing().set(false);
                            }

                            @Override
                            public void onAdClicked() {
                                AnalyticsTracker.INSTANCE.trackEvent("Pangle", "Interstitial", "Clicked");
                                BibleApplication.splashShown = false;
                                getLoading().set(false);
                                getShowing().set(false);
                            }
                        });
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    if (completed.compareAndSet(false, true)) {
                        if (getRetryHandler() != null && getRetryRunnable() != null)
                            getRetryHandler().removeCallbacks(getRetryRunnable());
                        setInterstitialAd(null);
                        BibleApplication.splashShown = false;

                        long now = System.currentTimeMillis();
                        // The window is measured from its first failure, because lastFailureTime
                        // moves only after more than 120 s. Example: failures at 0 s and 11 s give
                        // counts 1 and 2, with reloads after 10 s and then 15 s. A third failure
                        // at 30 s gives count 3 and no reload.
                        if (now - getLastFailureTime() > 120_000) {
                            setFailCount(0);
                            setLastFailureTime(now);
                        }
                        setFailCount(getFailCount() + 1);

                        if (getFailCount() <= 2) {
                            getLoading().set(false);
                            clearTimers();
                            setTimeoutHandler(new Handler(Looper.getMainLooper()));
                            setTimeoutRunnable(() -> loadAd(adUnitId));
                            long delay = (getFailCount() == 1) ? 10_000 : 15_000;
                            getTimeoutHandler().postDelayed(getTimeoutRunnable(), delay);
                        } else {
                            // Giving up still clears loading, so a later outside call to loadAd
                            // can start again.
                            getLoading().set(false);
                        }

                        AnalyticsTracker.INSTANCE.trackEvent("Pangle", "Interstitial", "Failed: " + msg);
                    }
                }
            });

            // Cancel the previous request's timeout before the handler reference is replaced; once
            // replaced, it could no longer be removed.
            if (retryHandler != null && retryRunnable != null) retryHandler.removeCallbacks(retryRunnable);
            retryHandler = new Handler(Looper.getMainLooper());
            retryRunnable = new Runnable() {
                public void run() {
                    // Fires only if neither callback arrived within 20 s. Loading is cleared here,
                    // but the SDK request itself is not cancelled.
                    if (completed.compareAndSet(false, true)) {
                        getLoading().set(false);
                        AnalyticsTracker.INSTANCE.trackAd("interstitial", "timeout", "pangle", 0, "Timeout 20s", null);
                        setInterstitialAd(null);
                        BibleApplication.splashShown = false;

                        long now = System.currentTimeMillis();
                        if (now - getLastFailureTime() > 120_000) {
                            setFailCount(0);
                            setLastFailureTime(now);
                        }
                        setFailCount(getFailCount() + 1);

                        if (getFailCount() <= 2) {
                            clearTimers();
                            setTimeoutHandler(new Handler(Looper.getMainLooper()));
                            setTimeoutRunnable(() -> loadAd(adUnitId));
                            // Reloads after a timeout wait longer than after an error: 15 s then
                            // 20 s, against 10 s then 15 s.
                            long delay = (getFailCount() == 1) ? 15_000 : 20_000;
                            getTimeoutHandler().postDelayed(getTimeoutRunnable(), delay);
                        }
                    }
                }
            };
            retryHandler.postDelayed(retryRunnable, 20_000);
        }
    }

    // Show ad safely
    public static boolean showAd(Context context, AppCompatActivity activityContext) {
        if (context == null) return false;
        // Only one caller gets past this point until the gate is reopened.
        if (!showing.compareAndSet(false, true)) return false;
        boolean shown = false;
        try {
            if (ads.AppUtils.INSTANCE.isExitingApp(context)) {
                // Exit path reports success and keeps the show gate closed
                ChromeTabLauncher.INSTANCE.openUrl(context, "");
                shown = true;
                return true;
            }
            // When isWithinHours(1, lastActiveTime) is false, the stored ad is dropped and a
            // reload is requested. The check below then fails unless the load callback has already
            // set a new ad.
            if (!AppUtils.INSTANCE.isWithinHours(1, BibleApplication.lastActiveTime)) {
                BibleApplication.splashShown = false;
                setInterstitialAd(null);
                loadAd(context.getResources().getString(StringIds.i));
            }
            // splashShown is set on load and cleared on dismiss, click, error and timeout, so both
            // conditions must hold.
            if (getInterstitialAd() != null && BibleApplication.splashShown) {
                shown = true;
                getInterstitialAd().show(activityContext);
            }
        } finally {
            // Reopen the gate whenever nothing was shown; after a real show it stays closed until
            // the ad's listener reopens it.
            if (!shown) showing.set(false);
        }
        return shown;
    }

    public static  PAGInterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    // Fully release timers
    private static void releaseTimers() {
        // Each handler and runnable pair is cleared only when both of its fields are set.
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
            timeoutRunnable = null;
        }
        if (retryHandler != null && retryRunnable != null) {
            retryHandler.removeCallbacks(retryRunnable);
            retryHandler = null;
            retryRunnable = null;
        }
    }
}
