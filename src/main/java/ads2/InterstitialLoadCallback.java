/*
 * Receives the outcome of one InterstitialAd.load started by
 * InterstitialAdManager2.loadInterstitial. The handled flag shared with that load's timeout lets
 * only the first of success, failure or timeout act. Success caches the ad, resets the failure
 * window and attaches an InterstitialContentCallback. Failure counts toward the 120 s window and
 * schedules up to two reloads using the appContext and adUnitId kept here.
 */
package ads2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import kjv.bible.with.concordance.BibleApplication;

import ads.PangleAdLoader;

class InterstitialLoadCallback extends InterstitialAdLoadCallback
{
    final AtomicBoolean handled;
    final Context appContext;
    final String adUnitId;

    InterstitialLoadCallback(AtomicBoolean handled, Context appContext, String adUnitId)
    {
        this.handled = handled;
        this.appContext = appContext;
        this.adUnitId = adUnitId;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError)
        {
            // Returns when the timeout already fired for this load.
            if (!handled.compareAndSet(false, true))
                return;
            if (InterstitialAdManager2.getTimeoutHandler() != null && InterstitialAdManager2.getTimeoutRunnable() != null)
            {
                // handled would already make the timeout return; removing it just drops the queued
                // runnable.
                InterstitialAdManager2.getTimeoutHandler().removeCallbacks(InterstitialAdManager2.getTimeoutRunnable());
            }
            InterstitialAdManager2.setCachedAd(null);
            BibleApplication.interstitialLoaded = false;
            long now = System.currentTimeMillis();
            if (now - InterstitialAdManager2.getLastFailTimeMillis() > 120000)
            {
                InterstitialAdManager2.setFailCount(0);
                InterstitialAdManager2.setLastFailTimeMillis(now);
            }
            InterstitialAdManager2.setFailCount(InterstitialAdManager2.getFailCount() + 1);

            // Example: failures at 0 s and 30 s give counts 1 and 2, with reloads after 10 s and
            // 15 s; a third before 120 s gives 3, clears loading and schedules nothing, so only an
            // outside loadInterstitial call loads again.
            if (InterstitialAdManager2.getFailCount() <= 2)
            {
                InterstitialAdManager2.getLoading().set(false);
                InterstitialAdManager2.cancelPending();
                InterstitialAdManager2.setRetryHandler(new Handler(Looper.getMainLooper()));
                InterstitialAdManager2.setRetryRunnable(() -> InterstitialAdManager2.loadInterstitial(appContext, adUnitId));

                long delay = InterstitialAdManager2.getFailCount() == 1 ? 10000 : 15000;
                InterstitialAdManager2.getRetryHandler().postDelayed(InterstitialAdManager2.getRetryRunnable(), delay);
                if (InterstitialAdManager2.getFailCount() == 1)
                {
                    PangleAdLoader.initTracking(appContext.getApplicationContext());
                }
            }
            else
            {
                InterstitialAdManager2.getLoading().set(false);
            }
            AnalyticsTracker.INSTANCE.trackAd("interstitial", "failed", "admob", adError.getCode(), adError.getMessage(), null);
        }

    @Override
    public void onAdLoaded(InterstitialAd ad)
    {
        onLoaded(ad);
    }

    public void onLoaded(InterstitialAd ad)
        {
            if (!handled.compareAndSet(false, true))
                return;
            if (InterstitialAdManager2.getTimeoutHandler() != null && InterstitialAdManager2.getTimeoutRunnable() != null)
            {
                InterstitialAdManager2.getTimeoutHandler().removeCallbacks(InterstitialAdManager2.getTimeoutRunnable());
            }

            BibleApplication.interstitialLoaded = true;

            // Records the load time that showInterstitial checks with AppUtils.isWithinHours(1,
            // ...) before reusing the ad.
            BibleApplication.lastRewardTime = System.currentTimeMillis();

            InterstitialAdManager2.getLoading().set(false);
            InterstitialAdManager2.setCachedAd(ad);
            InterstitialAdManager2.cancelPending();
            // Zeroing this makes the next failure open a fresh window, since now minus 0 exceeds
            // 120 s.
            InterstitialAdManager2.setFailCount(0);
            InterstitialAdManager2.setLastFailTimeMillis(0L);

            // Passing this lets the content callback reuse appContext and adUnitId for reloads
            // after a failed show.
            ad.setFullScreenContentCallback(new InterstitialContentCallback(this, ad));
        }
}
