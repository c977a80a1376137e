// Stand-in for Google User Messaging Platform (UMP consent, not served): consent form callbacks.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
