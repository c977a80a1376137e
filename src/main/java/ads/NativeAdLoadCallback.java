/*
 * Receives the AdMob native ad for one request started by AdManager2.loadNativeAd and puts it on
 * screen. It first claims the shared done flag, so that a load arriving after the timeout or a
 * failure is ignored, then cancels the manager's timeout and clears nativeLoading. An ad that
 * cannot be shown is destroyed. Otherwise it replaces the ad in nativeAdRef and inflates a
 * NativeAdView from the layout id that adManager.getRequestCount returns. It then tints the view
 * for the activity, hooks a new AttachStateListener, fills it through populateNativeAd and places
 * it in the container, reading and replacing the manager's nativeHandler, nativeTimeout,
 * nativeAdRef and attachListener directly.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import app.resids.ViewIds;

class NativeAdLoadCallback implements NativeAd.OnNativeAdLoadedListener {

    final Activity activity;
    final Context context;
    final FrameLayout container;
    final AdManager adManager;
    /**
     * Passed to populateNativeAd as useBigMedia.
     */
    final boolean primary;
    /**
     * The same flag the request's timeout and onAdFailedToLoad use; only the first to set it acts.
     */
    final AtomicBoolean done;
    final AdManager2 manager;

    NativeAdLoadCallback(AdManager2 manager, AtomicBoolean done, Activity activity, FrameLayout container, AdManager adManager, Context ctx, boolean primary) {
        this.manager = manager;
        this.done = done;
        this.activity = activity;
        this.container = container;
        this.adManager = adManager;
        this.context = ctx;
        this.primary = primary;
    }

    @Override
    public void onNativeAdLoaded(NativeAd ad) {
        if (!done.compareAndSet(false, true)) return;
        if (manager.nativeHandler != null && manager.nativeTimeout != null)
            manager.nativeHandler.removeCallbacks(manager.nativeTimeout);
        AdManager2.nativeLoading.set(false);

        // An ad that cannot be shown is released with destroy() at once. This covers a finishing or
        // reconfiguring activity, a detached container and a window without focus.
        if (activity.isDestroyed() || activity.isFinishing() || activity.isChangingConfigurations()) {
            ad.destroy();
            return;
        }

        if (container.getWindowToken() == null || !container.isAttachedToWindow()) {
            ad.destroy();
            return;
        }

        if (!activity.hasWindowFocus()) {
            ad.destroy();
            return;
        }

        // Destroys the previous ad before the reference is replaced, since nativeAdRef is the only
        // handle the manager keeps on it.
        NativeAd existing = manager.nativeAdRef.get();
        if (existing != null) existing.destroy();

        manager.nativeAdRef = new WeakReference<>(ad);

        // Inflated without a parent; layout params are given when it is added to the container.
        NativeAdView adView = (NativeAdView) activity.getLayoutInflater().inflate(adManager.getRequestCount(), null);
        int color = manager.adHelper.getThemeColor(context, "kbymqdZbx");

            LinearLayout bar = (LinearLayout) adView.findViewById(ViewIds.u);
            Button cta = adView.findViewById(ViewIds.z1);
            TextView headline = adView.findViewById(ViewIds.k0);

            // rhtqitkd.BelongAnswere tints the bar and the button text; rhtqitkd.StrengWhere and
            // WonderfOccasio tint the button background and the headline, with white button text;
            // other activities keep the inflated colors.
            if (activity.getLocalClassName().equals("rhtqitkd.BelongAnswere")) {
                if (bar != null) bar.setBackgroundColor(color);
                if (cta != null) cta.setTextColor(color);
            } else if (activity.getLocalClassName().equals("rhtqitkd.StrengWhere") || activity.getLocalClassName().equals("WonderfOccasio")) {
                if (cta != null) {
                    cta.setBackgroundTintList(ColorStateList.valueOf(color));
                    cta.setTextColor(Color.WHITE);
                }
                if (headline != null) {
                    headline.setTextColor(color);
                }
            }



        // Unhooks the previous view's listener while it is attached, so its later detach does not
        // release the ad set up here.
        if (manager.attachListener != null && adManager.getNativeAd() != null) {
            View old = adManager.getNativeAd();
            if (old.isAttachedToWindow()) {
                try {
                    old.removeOnAttachStateChangeListener(manager.attachListener);
                } catch (Exception ignored) {
                }
            }
        }

        manager.attachListener = new AttachStateListener(this);
        adView.addOnAttachStateChangeListener(manager.attachListener);

        adManager.setNativeAd(adView);
        manager.populateNativeAd(ad, adManager.getNativeAd(), primary);

        adManager.setBannerContainer(container);
        // If the window lost focus since the earlier check, the view is filled but not added.
        if (!activity.isFinishing() && !activity.isDestroyed() && activity.hasWindowFocus()) {
            ViewGroup banner = adManager.getBannerLayout();
            if (banner != null) {
                banner.removeAllViews();
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                banner.addView(adView, params);
            }
        }
        // A loaded ad resets the native failure count.
        AdManager2.nativeFailCount = 0;
        AdManager2.nativeFailTime = 0;
    }
}
