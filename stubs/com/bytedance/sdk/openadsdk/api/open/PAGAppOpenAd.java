// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): app-open ads; a load finds no ad and reports that to its listener.
package com.bytedance.sdk.openadsdk.api.open;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.api.PAGLoadListener;

public abstract class PAGAppOpenAd {

    public static void loadAd(String adUnitId, PAGAppOpenRequest request, PAGAppOpenAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(PAGLoadListener.NO_AD, PAGLoadListener.NO_AD_MESSAGE));
    }

    public abstract void setAdInteractionListener(PAGAppOpenAdInteractionListener listener);

    public abstract void show(Activity activity);
}
