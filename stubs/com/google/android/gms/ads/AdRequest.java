// Stand-in for Google Mobile Ads (AdMob, not served): an ad request; no ad service answers it here.
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    AdRequest() {
    }

    static LoadAdError noAd() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No ad to show.");
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
