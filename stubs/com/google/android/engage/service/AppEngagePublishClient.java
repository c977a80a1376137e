// Stand-in for the Google Engage SDK (com.google.android.engage, not served): the publishing client. The service lives in the Play Store app: it counts as available when that app is installed, and a publish is written to the log (tag AppEngage).
package com.google.android.engage.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AppEngagePublishClient {

    private final Context context;

    public AppEngagePublishClient(Context context) {
        this.context = context;
    }

    public Task<Boolean> isServiceAvailable() {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return Tasks.forResult(true);
        } catch (PackageManager.NameNotFoundException e) {
            return Tasks.forResult(false);
        }
    }

    public Task<Void> publishContinuationCluster(PublishContinuationClusterRequest request) {
        Log.i("AppEngage", "publish " + request);
        return Tasks.forResult(null);
    }
}
