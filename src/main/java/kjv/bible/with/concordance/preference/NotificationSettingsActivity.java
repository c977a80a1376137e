/*
 * Applies the saved night mode, records an analytics event, starts SettingsActivity with
 * NO_HISTORY, and then finishes itself at once.
 */
package kjv.bible.with.concordance.preference;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatDelegate;

import kjv.bible.with.concordance.ui.SettingsActivity;

import app.resids.BaseActivity;

import ads2.AnalyticsTracker;

public class NotificationSettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the modType key from BaseActivity's preferences and defaults to MODE_NIGHT_NO. It
        // is set before SettingsActivity starts, so that Activity opens in this mode.
        int themeMode = preferences.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        AppCompatDelegate.setDefaultNightMode(themeMode);

        AnalyticsTracker.INSTANCE.trackEvent("Settings", "Open", "From notification");

        Intent i = new Intent(this, SettingsActivity.class);
        // NO_HISTORY drops SettingsActivity from the back stack once the user leaves it.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(i);

        finish();

        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }
}
