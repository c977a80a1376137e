/*
 * Loads one app-open ad at a time and shows it once per load. The loaded ad sits in an atomic
 * slot, and further state is shared through static fields on BibleApplication. Call setActivity
 * before a load finishes, because onAdLoaded keeps the ad only when the remembered activity is a
 * live SplashActivity; otherwise the ad goes through release. showAd displays the stored ad while
 * it is fresh. The dismiss, error and release paths clear the slot and flags so that a later
 * loadAd fetches a new ad.
 */
package ads;

import android.app.Activity;
import android.content.Context;

import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdLoadListener;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenRequest;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kjv.bible.with.concordance.BibleApplication;
import app.resids.StringIds;
import ads2.AnalyticsTracker;
import ads2.AppUtils;

public class AppOpenAdManager {

  /**
   * Claimed by showAd before it shows an ad, so a second call cannot show it again. It is cleared
   * by onAdDismissed, onError, release, or a failed readiness check in showAd.
   */
  private final AtomicBoolean loading = new AtomicBoolean(false);
  private final AtomicReference<PAGAppOpenAd> adRef = new AtomicReference<>(null);
  /**
   * Held weakly so this process-wide singleton does not keep the activity alive. It is null until
   * setActivity runs and again after release.
   */
  private WeakReference activityRef;

  // An ad is usable only while it is younger than 4 hours.
  private boolean isAdReady() {
    return adRef.get() != null && AppUtils.INSTANCE.isWithinHours(4, BibleApplication.lastAdTime);
  }

  /**
   * Class initialization creates INSTANCE once, on the first getInstance call, even when several
   * threads make that first call at once.
   */
  private abstract static class InstanceHolder {
    private static final AppOpenAdManager INSTANCE = new AppOpenAdManager();

    static AppOpenAdManager instance() {
      return INSTANCE;
    }
  }

  private AppOpenAdManager() {}

  public static AppOpenAdManager getInstance() {
    return InstanceHolder.instance();
  }

  public void release() {
    // getAndSet hands the stored ad to exactly one caller and empties the slot in the same step.
    // BibleApplication.appOpenLoading is not reset here.
    PAGAppOpenAd ad = adRef.getAndSet(null);
    if (ad != null) {
      ad.setAdInteractionListener(null);
    }
    loading.set(false);
    activityRef = null;
  }

  /**
   * Falls back to the application context. It requests an ad only when the cached online check
   * passes, the network is validated and no load is in flight. If a fresh ad is already held, it
   * sets adsShown and returns without a request.
   */
  public void loadAd(Context context) {
    if (context == null) {
      context = BibleApplication.getAppContext();
    }
    if (context != null)
      if(ads.AppUtils.INSTANCE.isOnlineCached(context))
        if (BibleApplication.networkValidated && !BibleApplication.appOpenLoading) {
          if (isAdReady()) {
            BibleApplication.adsShown = true;
            return;
          }
          // Set before the request so that another loadAd call during the load returns early. Both
          // load callbacks clear it.
          BibleApplication.appOpenLoading = true;
          PAGAppOpenRequest request = new PAGAppOpenRequest();
          request.setTimeout(10000);

          PAGAppOpenAd.loadAd(context.getResources().getString(StringIds.appOpenAdId), request, new PAGAppOpenAdLoadListener() {
            @Override
            public void onAdLoaded(PAGAppOpenAd ad) {
              BibleApplication.appOpenLoading = false;
              Activity activity = activityRef != null ? (Activity) activityRef.get() : null;
              // Keep the ad only while the launch activity is still alive.
              if (activity == null || activity.isFinishing() || activity.isDestroyed() || !activity.getClass().getSimpleName().equals("SplashActivity")) {
                adRef.set(ad);
                AppOpenAdManager.this.release();
                return;
              }
              adRef.set(ad);
              // Starts the four-hour window that isAdReady checks.
              BibleApplication.lastAdTime = new Date().getTime();
              BibleApplication.adsShown = true;
              ad.setAdInteractionListener(new PAGAppOpenAdInteractionListener() {
                @Override
                public void onAdClicked() {
                  AnalyticsTracker.INSTANCE.trackAd("openapp", "clicked", "pangle", 0, "", null);
                }

                @Override
                public void onAdDismissed() {
                  // Emptying the slot and zeroing lastAdTime make isAdReady false, so the next
                  // loadAd requests a new ad. Resetting loading lets showAd run again.
                  adRef.set(null);
                  loading.set(false);
                  BibleApplication.approvedFlag = true;
                  BibleApplication.adsShown = false;
                  BibleApplication.lastAdTime = 0L;
                  AnalyticsTracker.INSTANCE.trackAd("openapp", "closed", "pangle", 0, "", null);
                }

                @Override
                public void onAdShowed() {
                  BibleApplication.approvedFlag = true;
                  BibleApplication.adsShown = false;
                  AdTracker.getInstance().recordImpression();
                }
              });
            }

            @Override
            public void onError(int code, String message) {
              adRef.set(null);
              loading.set(false);
              BibleApplication.appOpenLoading = false;
              BibleApplication.adsShown = true;
              AnalyticsTracker.INSTANCE.trackAd("openapp", "failed", "pangle", code, message, null);
            }
          });
        }
  }

  /**
   * Checks in order: a usable activity, then reviewRequested, which drops the held ad entirely,
   * then the atomic claim, then readiness.
   */
  public void showAd(Activity activity) {
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
      return;
    }
    if (BibleApplication.reviewRequested) {
      release();
      return;
    }
    // Only one caller wins the claim. The flag stays true while the ad is on screen, until
    // onAdDismissed clears it.
    if (!loading.compareAndSet(false, true)) {
      return;
    }
    PAGAppOpenAd ad = adRef.get();
    if (ad == null || !isAdReady()) {
      // Released here because nothing was shown, so a later call can try again.
      loading.set(false);
      return;
    }
    ad.show(activity);
  }

  /**
   * Read by onAdLoaded, so this must happen before a load completes for the ad to be kept.
   */
  public void setActivity(Activity activity) {
    this.activityRef = new WeakReference<>(activity);
  }
}
