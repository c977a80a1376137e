package ads2;

import android.app.Activity;
import android.content.SharedPreferences;

import d9.f_2;

public class ConsentManager {
    private d9.c_2 form;

    private ConsentManager() {

    }

    /**
     * The holder class loads on the first getInstance(), so the instance is created lazily and
     * thread-safely.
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
        // 0 until a consent request has created the form.
        return form != null ? form.b() : 0;
    }

    public boolean isFormAvailable() {
        return form != null && form.c();
    }

    public interface ConsentCallback {
        void onFinished();
        void onError(String msg);
    }

    public void requestConsent(Activity activity, ConsentCallback callback) {

        if (activity == null) {
            return;
        }

        d9.d_2 params = new d9.d_2.a_2().a();
        // Replaced on every request; the status getters read the latest form.
        form = f_2.a(activity);

        form.a(
                activity,
                params,
                () -> f_2.b(activity, error -> {

                    // callback must not be null; it is invoked on every outcome.
                    if (error != null) {
                        callback.onError(error.a());
                    } else {

                        SharedPreferences prefs = AppUtils.INSTANCE.getPreferences(activity.getApplicationContext());
                        if (prefs != null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            if (editor != null) {
                                // The status is persisted under "consentStatus" before onFinished
                                // runs.
                                editor.putInt("consentStatus", form.b());
                                editor.apply();
                            }
                        }

                        callback.onFinished();
                    }
                }),
                formError -> callback.onError(formError.a()));

    }
}
