// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): a banner request.
package com.bytedance.sdk.openadsdk.api.banner;

public class PAGBannerRequest {

    private final PAGBannerSize adSize;

    public PAGBannerRequest(PAGBannerSize adSize) {
        this.adSize = adSize;
    }
}
