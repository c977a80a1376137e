// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): SDK start-up; it succeeds for a config with an app id, and later loads find no ad.
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class PAGSdk {

    private PAGSdk() {
    }

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        boolean valid = config != null && config.getAppId() != null && !config.getAppId().isEmpty();
        if (valid && config.getDebugLog()) Log.d("PAGSdk", "init " + config.getAppId() + " for " + config.getPackageName());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (valid) callback.success();
            else callback.fail(4000, "App id is missing.");
        });
    }

    public interface PAGInitCallback {
        void success();

        void fail(int code, String message);
    }
}
