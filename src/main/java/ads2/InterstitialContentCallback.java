/*
 * Reacts to the full-screen events of one loaded interstitial, attached by
 * InterstitialLoadCallback.onLoaded, and updates InterstitialAdManager2's shared state through its
 * package-private accessors. Dismissal and show failure drop the cached ad and detach this
 * callback. A show failure also counts toward the same 120 s failure window as load failures and
 * may schedule a reload.
 */
package ads2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import kjv.bible.with.concordance.BibleApplication;

import ads.PangleAdLoader;

/**
 * Events for one shown ad. Every path except onAdShowedFullScreenContent() clears
 * requestInFlight, so the next showInterstitial can proceed.
 */
class InterstitialContentCallback extends FullScreenContentCallback
{
    /**
     * Supplies the context and ad unit id used when a show failure schedules a reload.
     */
    final InterstitialLoadCallback loadCallback;
    final InterstitialAd ad;

    InterstitialContentCallback(InterstitialLoadCallback loadCallback, InterstitialAd ad)
    {
        this.loadCallback = loadCallback;
        this.ad = ad;
    }

    @Override
    public void onAdShowedFullScreenContent()
        {
            // requestInFlight stays set here, so no second show can start while this ad is on
            // screen.
            AppUtils.INSTANCE.clearRestartFlag();
        }

        /**
         * The ad stays cached, but with interstitialLoaded false showInterstitial will not show it until
         * a new load succeeds.
         */
        @Override
        public void onAdClicked()
        {
            AnalyticsTracker.INSTANCE.trackAd("interstitial", "clicked", "admob", 0, "", null);
            BibleApplication.interstitialLoaded = false;
            // Clearing loading lets a new loadInterstitial start right away.
            InterstitialAdManager2.getLoading().set(false);
            InterstitialAdManager2.getRequestInFlight().set(false);
        }

        @Override
        public void onAdDismissedFullScreenContent()
        {
            ad.setFullScreenContentCallback(InterstitialAdManager2.getInterstitialCallback());
            // No reload is scheduled here; a new ad arrives only when loadInterstitial is called
            // again.
            InterstitialAdManager2.setCachedAd(null);
            BibleApplication.interstitialLoaded = false;
            InterstitialAdManager2.getLoading().set(false);
            InterstitialAdManager2.getRequestInFlight().set(false);
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError)
        {
            ad.setFullScreenContentCallback(InterstitialAdManager2.getInterstitialCallback());
            InterstitialAdManager2.setCachedAd(null);
            BibleApplication.interstitialLoaded = false;
            InterstitialAdManager2.getRequestInFlight().set(false);
            long now = System.currentTimeMillis();
            // Same window rule as load failures: the first show failure after a quiet period gets
            // count 1 and a reload in 10 s, the second within 120 s gets 15 s, and from the third
            // on none.
            if (now - InterstitialAdManager2.getLastFailTimeMillis() > 120000)
            {
                InterstitialAdManager2.setFailCount(0);
                InterstitialAdManager2.setLastFailTimeMillis(now);
            }
            InterstitialAdManager2.setFailCount(InterstitialAdManager2.getFailCount() + 1);
            if (InterstitialAdManager2.getFailCount() <= 2)
            {
                InterstitialAdManager2.getLoading().set(false);
                // Cancels any queued retry or load timeout before posting this retry, keeping at
                // most one pending.
                InterstitialAdManager2.cancelPending();
                InterstitialAdManager2.setRetryHandler(new Handler(Looper.getMainLooper()));
                Context appContext = loadCallback.appContext;
                String adUnitId = loadCallback.adUnitId;
                InterstitialAdManager2.setRetryRunnable(() -> InterstitialAdManager2.loadInterstitial(appContext, adUnitId));
                long delay = InterstitialAdManager2.getFailCount() == 1 ? 10000L : 15000L;
                InterstitialAdManager2.getRetryHandler().postDelayed(InterstitialAdManager2.getRetryRunnable(), delay);
                if (InterstitialAdManager2.getFailCount() == 1)
                {
                    PangleAdLoader.initTracking(loadCallback.appContext.getApplicationContext());
                }
            }
            else
            {
                InterstitialAdManager2.getLoading().set(false);
            }
            AnalyticsTracker.INSTANCE.trackAd("interstitial", "failed", "admob", adError.getCode(), adError.getMessage(), null);
        }
}
