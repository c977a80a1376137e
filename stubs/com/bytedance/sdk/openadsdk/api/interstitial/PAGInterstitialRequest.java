// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): an interstitial ad request.
package com.bytedance.sdk.openadsdk.api.interstitial;

public class PAGInterstitialRequest {
}
