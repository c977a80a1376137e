package ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import ads2.AnalyticsTracker;

/**
 * The splash's app-open ad step: holds the screen's close listener and logs app-open impressions.
 * No caller loads an app-open ad through it, so there is never one to show: a listener hears at
 * once that the ad step is over, and the splash goes on.
 */
public class AdTracker {

    public interface AdListener {
        void onAdClosed();
    }

    private static final AdTracker INSTANCE = new AdTracker();
    private AdListener adListener;

    private AdTracker() { }

    public static AdTracker getInstance() {
        return INSTANCE;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
        notifyClosed();
    }

    public void showAd(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        notifyClosed();
    }

    public void clear() {
        adListener = null;
    }

    public void recordImpression() {
        AnalyticsTracker.INSTANCE.trackAd("openapp", "impression", "pangle", 0, "", null);
    }

    private void notifyClosed() {
        final AdListener listener = adListener;
        if (listener == null) return;
        adListener = null;
        new Handler(Looper.getMainLooper()).post(listener::onAdClosed);
    }
}
