/*
 * Runs the User Messaging Platform consent flow for an activity and exposes the resulting consent
 * state. requestConsent stores the ConsentInformation in a field and refreshes it. It shows the
 * consent form when the platform requires one, saves the status to preferences and then reports
 * through ConsentCallback. getConsentStatus and isFormAvailable read that field and return 0 or
 * false before any request.
 */
package ads2;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

public class ConsentManager {
    private ConsentInformation form;

    private ConsentManager() {

    }

    /**
     * The nested holder creates the instance the first time getInstance is called.
     */
    private static abstract class SingletonHolder {
        private static final ConsentManager INSTANCE = new ConsentManager();

        static ConsentManager get() {
            return INSTANCE;
        }
    }

    public static ConsentManager getInstance() {
        return SingletonHolder.get();
    }

    public int getConsentStatus() {
        return form != null ? form.getConsentStatus() : 0;
    }

    public boolean isFormAvailable() {
        return form != null && form.canRequestAds();
    }

    public interface ConsentCallback {
        void onFinished();
        void onError(String msg);
    }

    public void requestConsent(Activity activity, ConsentCallback callback) {

        // A null activity returns without invoking either callback method.
        if (activity == null) {
            return;
        }

        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        form = UserMessagingPlatform.getConsentInformation(activity);

        // There are two error paths: a failed info update calls onError directly, and a failed
        // form load or display calls it from the inner listener.
        form.requestConsentInfoUpdate(
                activity,
                params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, error -> {

                    if (error != null) {
                        callback.onError(error.getMessage());
                    } else {

                        // The status is saved under "consentStatus" only after the form step
                        // finishes without error.
                        SharedPreferences prefs = AppUtils.INSTANCE.getPreferences(activity.getApplicationContext());
                        if (prefs != null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            if (editor != null) {
                                editor.putInt("consentStatus", form.getConsentStatus());
                                editor.apply();
                            }
                        }

                        callback.onFinished();
                    }
                }),
                formError -> callback.onError(formError.getMessage()));

    }
}
