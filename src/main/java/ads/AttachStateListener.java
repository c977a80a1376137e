/*
 * Ties the native ad view's window attachment to cleanup. A detach while the activity is finishing
 * or destroyed releases ads at once and schedules a second cleanup 30000 ms later, which a later
 * attach cancels. The delayed cleanup releases again and clears adManager's native view only if
 * that view is missing or detached.
 */
package ads;

import android.app.Activity;
import android.view.View;

class AttachStateListener implements View.OnAttachStateChangeListener {

    private void cleanupAttachment(AdManager adManager, Activity activity, View v, View.OnAttachStateChangeListener listener) {
        View ad = adManager.getNativeAd();
        if (ad == null || !ad.isAttachedToWindow()) {
            callback.manager.releaseAds(adManager, activity);
            adManager.clearNativeAd(activity);
            if (v.isAttachedToWindow()) {
                try {
                    v.removeOnAttachStateChangeListener(listener);
                } catch (Exception ignored) {
                }
            }
        }
    }

    final NativeAdLoadCallback callback;

    AttachStateListener(NativeAdLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        if (callback.manager.detachCleanup != null) {
            callback.manager.mainHandler.removeCallbacks(callback.manager.detachCleanup);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // A detach while the activity is still running is ignored.
        if (!callback.activity.isFinishing() && !callback.activity.isDestroyed()) return;

        callback.manager.releaseAds(callback.adManager, callback.activity);

        if (callback.manager.detachCleanup != null) {
            callback.manager.mainHandler.removeCallbacks(callback.manager.detachCleanup);
        }
        AdManager adManager = callback.adManager;
        Activity activity = callback.activity;
        AttachStateListener self = this;
        // Replaces any earlier pending cleanup, so only one is queued.
        callback.manager.detachCleanup = () -> cleanupAttachment(adManager, activity, v, self);

        callback.manager.mainHandler.postDelayed(callback.manager.detachCleanup, 30_000);
    }
}
