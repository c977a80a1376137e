// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): native ads; a load finds no ad and reports that to its listener.
package com.bytedance.sdk.openadsdk.api.nativeAd;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.api.PAGLoadListener;

import java.util.List;

public abstract class PAGNativeAd {

    public static void loadAd(String adUnitId, PAGNativeRequest request, PAGNativeAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(PAGLoadListener.NO_AD, PAGLoadListener.NO_AD_MESSAGE));
    }

    public abstract PAGNativeAdData getNativeAdData();

    public abstract void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews,
            View dislikeView, PAGNativeAdInteractionListener listener);
}
