// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): a native ad request.
package com.bytedance.sdk.openadsdk.api.nativeAd;

public class PAGNativeRequest {
}
