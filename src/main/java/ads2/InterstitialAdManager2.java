/*
 * Keeps one AdMob interstitial cached in static state, loads it with a 20 s timeout, retries after
 * failures and shows it for one request at a time. Each load's outcome is handled by exactly one
 * of InterstitialLoadCallback or the timeout runnable, and InterstitialContentCallback handles the
 * shown ad. Those callbacks change the same fields through the package-private accessors: loading
 * blocks overlapping loads, requestInFlight blocks overlapping shows, and failCount with
 * lastFailTimeMillis limit retries to two per 120 s window. Retries and timeouts are posted to the
 * main looper.
 */
package ads2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import kjv.bible.with.concordance.BibleApplication;

import ads.AdManager2;
import ads.ChromeTabLauncher;
import ads.PangleAdLoader;

import app.resids.StringIds;

public abstract class InterstitialAdManager2
{
    private static volatile InterstitialAd cachedAd = null;
    /**
     * Marks the start of the current 120 s failure window, not the latest failure; it changes only
     * when a failure falls outside the window, and is zeroed after a successful load.
     */
    private static long lastFailTimeMillis = 0L;
    private static final AtomicBoolean loading = new AtomicBoolean(false);
    private static Handler retryHandler = null;
    private static Runnable retryRunnable = null;
    private static Handler timeoutHandler = null;
    private static Runnable timeoutRunnable = null;
    /**
     * Failures counted in the current window; a retry is scheduled only while it is 1 or 2.
     */
    private static int failCount = 0;
    private static final AtomicBoolean requestInFlight = new AtomicBoolean(false);

    /**
     * Empty callback swapped onto an ad after dismissal or show failure so its
     * InterstitialContentCallback stops getting events.
     */
    private static final FullScreenContentCallback interstitialCallback = new FullScreenContentCallback()
    {
    };

    static long getLastFailTimeMillis()
    {
        return lastFailTimeMillis;
    }

    static int getFailCount()
    {
        return failCount;
    }

    static AtomicBoolean getRequestInFlight()
    {
        return requestInFlight;
    }

    static FullScreenContentCallback getInterstitialCallback()
    {
        return interstitialCallback;
    }

    static Runnable getTimeoutRunnable()
    {
        return timeoutRunnable;
    }

    static Handler getTimeoutHandler()
    {
        return timeoutHandler;
    }

    static AtomicBoolean getLoading()
    {
        return loading;
    }

    static Handler getRetryHandler()
    {
        return retryHandler;
    }

    static Runnable getRetryRunnable()
    {
        return retryRunnable;
    }

    static void setLastFailTimeMillis(long value)
    {
        lastFailTimeMillis = value;
    }

    static void setFailCount(int value)
    {
        failCount = value;
    }

    static void setRetryHandler(Handler handler)
    {
        retryHandler = handler;
    }

    static void setRetryRunnable(Runnable runnable)
    {
        retryRunnable = runnable;
    }

    static void setCachedAd(InterstitialAd ad)
    {
        replaceAd(ad);
    }

    static void cancelPending()
    {
        clearPendingCallbacks();
    }

    private static void replaceAd(InterstitialAd newAd)
    {
    
        cachedAd = newAd;
    }

    /**
     * A pair is cleared only when both handler and runnable are set; nulling them lets later calls
     * see that nothing is pending.
     */
    private static void clearPendingCallbacks()
    {
        if (retryHandler != null && retryRunnable != null)
        {
            retryHandler.removeCallbacks(retryRunnable);
            retryHandler = null;
            retryRunnable = null;
        }

        if (timeoutHandler != null && timeoutRunnable != null)
        {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
            timeoutRunnable = null;
        }
    }

    public static InterstitialAd getCachedAd()
    {
        return cachedAd;
    }

    /**
     * A null context falls back to the app context, and a finishing or destroyed Activity is
     * swapped for its application context. Nothing loads while a load is running or while
     * networkValidated or warmStartDone is false.
     */
    public static void loadInterstitial(Context context, String adUnitId)
    {
        if (context == null)
        {
            context = BibleApplication.getAppContext();
        }
        if (context == null)
        {
            return;
        }
        if (context instanceof Activity)
        {
            Activity activity = (Activity)context;
            if (activity.isFinishing() || activity.isDestroyed())
            {
                context = context.getApplicationContext();
            }
        }

        if (loading.get())
        {
            return;
        }
        if (!BibleApplication.networkValidated)
        {
            return;
        }
        if (!BibleApplication.warmStartDone)
        {
            return;
        }
        loading.set(true);
        // One flag per load, shared by the load callback and the timeout below; whichever sets it
        // first handles the outcome and the other returns, so a load finishing after the timeout
        // is ignored.
        AtomicBoolean handled = new AtomicBoolean(false);
        Context appContext = context;
    
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAdLoadCallback loadCallback = new InterstitialLoadCallback(handled, appContext, adUnitId);

        // The SDK load call is posted to the main looper, while the timeout below is armed
        // immediately.
        new Handler(Looper.getMainLooper()).post(() -> InterstitialAd.load(appContext, adUnitId, adRequest, loadCallback));

        // Removes the timeout of any earlier load so it cannot fire against this load's state.
        if (timeoutHandler != null && timeoutRunnable != null)
        {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        timeoutHandler = new Handler(Looper.getMainLooper());
        timeoutRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (!handled.compareAndSet(false, true))
                    return;
                loading.set(false);
                AnalyticsTracker.INSTANCE.trackAd("interstitial", "timeout", "admob", 0, "Timeout 20s", null);
                replaceAd(null);
                BibleApplication.interstitialLoaded = false;

                long now = System.currentTimeMillis();
                // Example: the first failure sees lastFailTimeMillis 0, so the count resets and a
                // window opens at now; a second timeout 60 s later makes failCount 2 and retries
                // after 20 s; a third inside 120 s reaches 3 and schedules nothing.
                if (now - lastFailTimeMillis > 120000)
                {
                    failCount = 0;
                    lastFailTimeMillis = now;
                }
                failCount++;

                if (failCount <= 2)
                {
                    // Drops any queued retry so only one waits at a time; this also nulls the
                    // timeout fields that point at this runnable.
                    clearPendingCallbacks();
                    retryHandler = new Handler(Looper.getMainLooper());
                    retryRunnable = () -> loadInterstitial(appContext, adUnitId);
                    long delay = failCount == 1 ? 15000L : 20000L;
                    retryHandler.postDelayed(retryRunnable, delay);
                    if (failCount == 1)
                    {
                        PangleAdLoader.initTracking(appContext.getApplicationContext());
                    }
                }
            }
        };
        timeoutHandler.postDelayed(timeoutRunnable, 20000);
    }

    public static boolean showInterstitial(Context context, AppCompatActivity activity)
    {
        if (context == null)
        {
            return false;
        }
        // Stays true after a successful show until InterstitialContentCallback clears it on click,
        // dismissal or failure; a call meanwhile returns false.
        if (!requestInFlight.compareAndSet(false, true))
        {
            return false;
        }

        boolean shown = false;
        try
        {

            if (ads.AppUtils.INSTANCE.isExitingApp(context))
            {
                ChromeTabLauncher.INSTANCE.openUrl(context, "");
                shown = true;
            }
            else
            {
                // lastRewardTime is set when a load succeeds; when AppUtils.isWithinHours(1,
                // lastRewardTime) is false the cached ad is discarded and a preload requested, so
                // getCachedAd returns null below and this call shows nothing.
                if (!AppUtils.INSTANCE.isWithinHours(1, BibleApplication.lastRewardTime))
                {
                    BibleApplication.interstitialLoaded = false;
                    replaceAd(null);
                    AdManager2.getInstance().preloadAd(context, context.getResources().getString(StringIds.ad_unit_id));
                }

                InterstitialAd adToShow = getCachedAd();
                // interstitialLoaded is set true only by a successful load and cleared on every failure,
                // click and dismissal path.
                if (adToShow != null && BibleApplication.interstitialLoaded)
                {
                    try
                    {
                        adToShow.show(activity);
                        shown = true;
                    }
                    catch (Exception e)
                    {
                        // A show that throws is logged to Crashlytics and the ad dropped, so the
                        // next show needs a new load.
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                        BibleApplication.interstitialLoaded = false;
                        replaceAd(null);
                        shown = false;
                    }
                }
            }
        }
        finally
        {
            // Only an unshown result releases requestInFlight here; a shown ad releases it through
            // its content callback.
            if (!shown)
            {
                requestInFlight.set(false);
            }
        }
        return shown;
    }
}
