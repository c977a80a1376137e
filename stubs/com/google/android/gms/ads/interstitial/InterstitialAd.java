// Stand-in for Google Mobile Ads (AdMob, not served): interstitial ads; a load finds no ad and reports that to its callback.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        LoadAdError noAd = new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No ad to show.");
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(noAd));
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
