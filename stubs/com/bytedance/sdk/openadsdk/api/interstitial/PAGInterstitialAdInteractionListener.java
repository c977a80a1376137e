// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): events of a shown interstitial ad.
package com.bytedance.sdk.openadsdk.api.interstitial;

import com.bytedance.sdk.openadsdk.api.PAGAdInteractionListener;

public interface PAGInterstitialAdInteractionListener extends PAGAdInteractionListener {
}
