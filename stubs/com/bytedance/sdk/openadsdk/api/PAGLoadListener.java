// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): the result of an ad load.
package com.bytedance.sdk.openadsdk.api;

public interface PAGLoadListener<Ad> {

    /** The code and message every load gets here: the stand-in has no ad to give. */
    int NO_AD = 20001;
    String NO_AD_MESSAGE = "No ad to show.";

    void onAdLoaded(Ad ad);

    void onError(int code, String message);
}
