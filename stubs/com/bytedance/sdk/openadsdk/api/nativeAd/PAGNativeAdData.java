// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): the assets of a native ad.
package com.bytedance.sdk.openadsdk.api.nativeAd;

public interface PAGNativeAdData {

    String getTitle();

    String getDescription();

    PAGImageItem getIcon();

    String getButtonText();

    PAGMediaView getMediaView();
}
