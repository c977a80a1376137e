// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): banner ads; a load finds no ad and reports that to its listener.
package com.bytedance.sdk.openadsdk.api.banner;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.bytedance.sdk.openadsdk.api.PAGLoadListener;

public abstract class PAGBannerAd {

    public static void loadAd(String adUnitId, PAGBannerRequest request, PAGBannerAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(PAGLoadListener.NO_AD, PAGLoadListener.NO_AD_MESSAGE));
    }

    public abstract void setAdInteractionListener(PAGBannerAdInteractionListener listener);

    public abstract View getBannerView();

    public abstract void destroy();
}
