// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): events of a shown app-open ad.
package com.bytedance.sdk.openadsdk.api.open;

import com.bytedance.sdk.openadsdk.api.PAGAdInteractionListener;

public interface PAGAppOpenAdInteractionListener extends PAGAdInteractionListener {
}
