// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): interstitial ads; a load finds no ad and reports that to its listener.
package com.bytedance.sdk.openadsdk.api.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.api.PAGLoadListener;

public abstract class PAGInterstitialAd {

    public static void loadAd(String adUnitId, PAGInterstitialRequest request, PAGInterstitialAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(PAGLoadListener.NO_AD, PAGLoadListener.NO_AD_MESSAGE));
    }

    public abstract void setAdInteractionListener(PAGInterstitialAdInteractionListener listener);

    public abstract void show(Activity activity);
}
