/*
 * Receives the result of the asynchronous security-provider install that AppUtils starts, and
 * reports only failures.
 */
package ads2;

import android.content.Intent;

import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

class ProviderInstallCallback implements ProviderInstaller.ProviderInstallListener {
    final AppUtils owner;

    ProviderInstallCallback(AppUtils appUtils) {
        owner = appUtils;
    }

    @Override
    public void onProviderInstalled() {
    }

    @Override
    public void onProviderInstallFailed(int i, Intent intent) {
        // The failure becomes a non-fatal Crashlytics report whose message carries the error code.
        Exception exc = new Exception("ProviderInstaller error code: " + i);
        FirebaseCrashlytics.getInstance().recordException(exc);
    }
}
