/*
 * Sends Firebase Analytics events for generic actions, screen views and ad outcomes through a
 * single enum instance. init must run first: it stores the FirebaseAnalytics handle in the shared
 * field and enables collection. Until then, every public track method returns without logging.
 * Generic events have their names sanitised and their two text parameters cut to 100 characters.
 * Screen views are posted to the activity's UI thread, and ad events build their own bundle and
 * name.
 */
package ads2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public enum AnalyticsTracker {

    INSTANCE;

    private FirebaseAnalytics firebaseAnalytics;

    private String truncate(String text, int max_len) {
        if (text == null) {
            return "";
        }
        return text.length() > max_len ? text.substring(0, max_len) : text;
    }

    /**
     * Maps any text to a lower-case name of letters, digits and single underscores, at most 40
     * characters long. Example: "9 Lives!" becomes "9_lives_", then "9_lives" once the edge
     * underscore is trimmed, then "event_9_lives" because it starts with a digit. Input that
     * cleans down to nothing yields "custom_event".
     */
    private String sanitizeEventName(String name) {

        if (name == null) {
            return "unnamed_event";
        }

        String clean_name = name.toLowerCase()
                .replaceAll("[^a-z0-9_]", "_")
                .replaceAll("_{2,}", "_")
                .replaceAll("^_|_$", "");

        if (clean_name.matches("^[0-9].*")) {
            clean_name = "event_" + clean_name;
        }

        if (clean_name.length() > 40) {
            clean_name = clean_name.substring(0, 40);
        }

        return clean_name.isEmpty() ? "custom_event" : clean_name;
    }

    private void logScreenView(Activity activity, String name) {

        // Checked again because this runs later on the UI thread, and the activity may have
        // started finishing since trackScreen queued it.
        if (!activity.isFinishing()) {

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, name);
            params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.getClass().getSimpleName());

            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
        }
    }

    private void logEvent(String name, String relevant_info, String url) {

        String event_name = sanitizeEventName(name);
        Bundle params = new Bundle();

        if (relevant_info != null && !relevant_info.isEmpty()) {
            params.putString("action", truncate(relevant_info, 100));
        }

        if (url != null && !url.isEmpty()) {
            params.putString("label", truncate(url, 100));
        }

        firebaseAnalytics.logEvent(event_name, params);
    }

    public void trackEvent(String name, String relevant_info, String url) {
        if (firebaseAnalytics != null) {
            logEvent(name, relevant_info, url);
        }
    }

    public void init(Context context) {

        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }

    public void trackScreen(final Activity activity, final String name) {

        if (firebaseAnalytics != null && activity != null &&
            !activity.isFinishing() && !activity.isDestroyed()) {

            activity.runOnUiThread(() -> logScreenView(activity, name));
        }
    }

    public void trackAd(String ad_format, String action, String platform,
                        int error_code, String error_msg, Bundle params) {

        if (firebaseAnalytics != null) {

            Bundle ad_params = new Bundle();
            ad_params.putString("ad_format", ad_format);
            ad_params.putString("ad_platform", platform);

            // A zero error code is left out of the bundle rather than logged.
            if (error_code != 0) {
                ad_params.putInt("error_code", error_code);
            }

            if (error_msg != null && !error_msg.isEmpty()) {
                ad_params.putString("error_message", truncate(error_msg, 100));
            }

            ad_params.putString("action", action);

            // Caller-supplied params are merged last, so their keys replace any ad_format,
            // ad_platform, action or error entries of the same name.
            if (params != null) {
                ad_params.putAll(params);
            }

            // The name comes from action alone, lower-cased but not passed through
            // sanitizeEventName; a null action gives "ad_unknown".
            String event_name = "ad_" + (action != null ? action.toLowerCase() : "unknown");
            firebaseAnalytics.logEvent(event_name, ad_params);
        }
    }
}
