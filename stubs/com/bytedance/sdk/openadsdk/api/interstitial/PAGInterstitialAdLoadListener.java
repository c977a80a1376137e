// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): the result of an interstitial ad load.
package com.bytedance.sdk.openadsdk.api.interstitial;

import com.bytedance.sdk.openadsdk.api.PAGLoadListener;

public interface PAGInterstitialAdLoadListener extends PAGLoadListener<PAGInterstitialAd> {
}
