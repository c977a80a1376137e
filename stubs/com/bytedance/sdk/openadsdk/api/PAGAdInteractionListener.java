// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): events of a shown ad.
package com.bytedance.sdk.openadsdk.api;

public interface PAGAdInteractionListener {

    void onAdShowed();

    void onAdClicked();

    void onAdDismissed();
}
