// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): the result of a banner load.
package com.bytedance.sdk.openadsdk.api.banner;

import com.bytedance.sdk.openadsdk.api.PAGLoadListener;

public interface PAGBannerAdLoadListener extends PAGLoadListener<PAGBannerAd> {
}
