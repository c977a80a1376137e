// Stand-in for Google Mobile Ads (AdMob, not served): the start-up result, by adapter name.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, Object> getAdapterStatusMap();
}
