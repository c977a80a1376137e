// Stand-in for Google Mobile Ads (AdMob, not served): why an ad did not load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
