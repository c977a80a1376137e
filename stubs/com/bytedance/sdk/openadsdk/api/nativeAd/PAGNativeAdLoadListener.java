// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): the result of a native ad load.
package com.bytedance.sdk.openadsdk.api.nativeAd;

import com.bytedance.sdk.openadsdk.api.PAGLoadListener;

public interface PAGNativeAdLoadListener extends PAGLoadListener<PAGNativeAd> {
}
