// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): the result of an app-open ad load.
package com.bytedance.sdk.openadsdk.api.open;

import com.bytedance.sdk.openadsdk.api.PAGLoadListener;

public interface PAGAppOpenAdLoadListener extends PAGLoadListener<PAGAppOpenAd> {
}
