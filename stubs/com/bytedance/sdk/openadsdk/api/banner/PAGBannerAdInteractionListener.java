// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): events of a shown banner.
package com.bytedance.sdk.openadsdk.api.banner;

import com.bytedance.sdk.openadsdk.api.PAGAdInteractionListener;

public interface PAGBannerAdInteractionListener extends PAGAdInteractionListener {
}
