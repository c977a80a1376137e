/*
 * Hosts the settings fragment under an edge-to-edge toolbar and reacts to three app-internal
 * broadcasts that drive the download, zip cleanup and update dialogs. onCreate creates the three
 * receivers, onStart registers them, and onStop and onDestroy unregister them; a receiver may also
 * unregister itself once its work ends, and the ZipCallbacks methods let other code register each
 * one again. A static weak reference exposes the live instance to the status receiver without
 * keeping a finished activity in memory. The status receiver copies its extras into
 * BibleApplication fields, while the update receiver reads its count directly from
 * BibleApplication.
 */
package kjv.bible.with.concordance.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;

import kjv.bible.with.concordance.BibleApplication;

import app.resids.BaseActivity;
import app.resids.LayoutIds;
import app.resids.StringIds;
import app.resids.ViewIds;

import callbacks.ZipCallbacks;

import app.dialog.BackupZipper;
import app.dialog.DownloadDialogs;

import download.DownloadController;

import app.settings.SettingsFragment;

/**
 * Hosts the SettingsFragment and the receivers for the status, zip and update broadcasts.
 */
public class SettingsActivity extends BaseActivity implements ZipCallbacks {

    /**
     * The receivers are created in onCreate, so the register methods below must run only after
     * onCreate.
     */
    StatusReceiver statusReceiver;
    ZipReceiver zipReceiver;
    UpdateReceiver updateReceiver;

    private SharedPreferences prefs;
    /**
     * Held weakly so the static field never keeps the activity alive; getInstance returns null
     * once the activity has been collected.
     */
    private static WeakReference<SettingsActivity> instance;

    // Returns the current instance, or null if there is none
    public static SettingsActivity getInstance() {
        return instance != null ? instance.get() : null;
    }

    /**
     * Registers the receiver for the zip broadcast.
     */
    @Override
    public void registerZipReceiver() {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(context, zipReceiver, new IntentFilter("abdaeGnk"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Registers the receiver for the update broadcast.
     */
    @Override
    public void registerUpdateReceiver() {
        ContextCompat.registerReceiver(context, updateReceiver, new IntentFilter("qqkmuNewnes"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Registers the receiver for the status broadcast.
     */
    @Override
    public void registerStatusReceiver() {
        ContextCompat.registerReceiver(context, statusReceiver, new IntentFilter("nyezrpOrqcs"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here leaves prefs and the receivers unset.
        if (isFinishing()) return;

        // Set before any receiver is registered, so StatusReceiver's getInstance can find this
        // activity.
        instance = new WeakReference<>(this);

        // Initialize edge-to-edge display
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(LayoutIds.activity_settings);

        prefs = appUtils.getPreferences(context);
        statusReceiver = new StatusReceiver();
        zipReceiver = new ZipReceiver();
        updateReceiver = new UpdateReceiver();

        // Toolbar setup
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null && toolbar.getOverflowIcon() != null) {
            // The overflow icon is tinted white to stand out on the colored app bar.
            toolbar.getOverflowIcon().setTint(ContextCompat.getColor(this, android.R.color.white));
        }

        // Configure action bar navigation and title
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // The built-in title is hidden because the toolbar_title TextView shows the title
            // instead.
            actionBar.setDisplayShowTitleEnabled(false);
            TextView logo = findViewById(ViewIds.toolbar_title);
            if (logo != null) logo.setText(getResources().getString(StringIds.settings_title));
        }

        int colorStart = appUtils.getThemeColor(this, "kbymqdZbx");
        int colorEnd = appUtils.getThemeColor(this, "prabshakForbo");
        CoordinatorLayout rootLayout = findViewById(ViewIds.coordinator);
        AppBarLayout appBarLayout = findViewById(ViewIds.app_bar);

        // Pad the root layout for the larger of the two side insets
        if (rootLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
                Insets start = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets end = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                // Takes the wider of the two insets on each side: a system-bar left of 0 and a
                // cutout left of 80 give 80. Top and bottom padding are kept.
                int left = Math.max(start.left, end.left);
                int right = Math.max(start.right, end.right);
                v.setPadding(left, v.getPaddingTop(), right, v.getPaddingBottom());
                // The insets are returned unconsumed so the app bar and scroll view listeners
                // still receive them.
                return insets;
            });
        }

        // Apply the background colors to the app bar and pad it for the top inset
        if (appBarLayout != null) {
            appUtils.setGradientBackground(appBarLayout, colorStart, colorEnd);
            ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, insets) -> {
                Insets status = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                // Only the top padding changes, so the gradient extends under the status bar while
                // the toolbar content sits below it.
                v.setPadding(v.getPaddingLeft(), status.top, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            });
        }

        // Pad the scrollable content for the bottom inset
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(ViewIds.scroll_view), (v, insets) -> {
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                    insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
            // CONSUMED stops inset dispatch at the scroll view, so views inside the fragment do
            // not pad a second time.
            return WindowInsetsCompat.CONSUMED;
        });

        // Load main settings fragment
        if (savedInstanceState == null) {
            // Runs only on first creation; after recreation the fragment manager restores the
            // existing fragment, and replacing it would discard the restored one.
            getSupportFragmentManager().beginTransaction()
                    .replace(ViewIds.fragment_container, new SettingsFragment())
                    .commit();
        }

        // Handle the launch extras
        BaseBundle extras = getIntent().getExtras();
        if (extras != null) {
            // The empty-string defaults let missing extras skip the dialog without null checks.
            String biblia = extras.getString("cdinahIucBiblia", "");
            String trigger = extras.getString("sejayArm", "");
            // The dialog opens only when the value is non-empty and the trigger matches exactly.
            if (!biblia.isEmpty() && trigger.equals("fpassBlowin")) {
                navigator.showLanguageDialog(context, biblia, getString(StringIds.extra_label));
            }
        }

        // Handle back navigation
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (prefs != null) {
                    // The flag is written on every back press before finishing; the toolbar's up
                    // button reaches this code through onOptionsItemSelected.
                    prefs.edit().putBoolean("mcriethNoy", true).apply();
                }
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Receives the status broadcast and updates the download state in BibleApplication.
     */
    class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null || !intent.getAction().equals("nyezrpOrqcs")) return;

            // Missing extras default to false and 0, so a broadcast without extras looks like
            // count 0 but does not open the progress dialog.
            BibleApplication.interstitialReady = intent.getBooleanExtra("nbatheJourne", false);
            BibleApplication.adLoadCount = intent.getIntExtra("frzphbGazer", 0);
            boolean isDown = intent.getBooleanExtra("ivisioAstray", false);

            // The stop branch dismisses the dialog if the activity still exists, shows a toast,
            // removes the status and zip receivers, and returns before the progress checks.
            if (isDown) {
                SettingsActivity main = getInstance();
                if (main != null) {
                    DownloadDialogs.INSTANCE.dismissProgress(main, null);
                }
                appUtils.showToast(context, context.getString(StringIds.download_stopped), Toast.LENGTH_LONG, Gravity.CENTER);
                unregisterReceivers("dnehilotInquire");
                return;
            }

            // Show the progress dialog at the start
            if (BibleApplication.adLoadCount == 0 && BibleApplication.interstitialReady) {
                // The dialog opens at count 0, and only when the ready flag from the same
                // broadcast is true.
                DownloadDialogs.INSTANCE.showProgressDialog(context);
            }

            // Let the fragment continue once finished
            if (BibleApplication.adLoadCount == 100) {
                BibleApplication.interstitialReady = false;
                SettingsFragment frag = SettingsFragment.getInstance();
                if (frag != null) {
                    try {
                        // Loading is skipped when no fragment instance exists, and any exception
                        // is recorded to Crashlytics so the receiver does not crash.
                        frag.startBibleLoading(context);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        }
    }

    /**
     * Receives the zip broadcast and cleans up the zip file on a background thread.
     */
    class ZipReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null || intent.getAction() == null ||
                    !intent.getAction().equals("abdaeGnk")) return;

            // The file name comes from prefs and falls back to the default resource when prefs is
            // null or the key is absent.
            String fileName = prefs != null ? prefs.getString("nfamousCoktv", context.getResources().getString(StringIds.default_file_name)) : context.getResources().getString(StringIds.default_file_name);
            // No separator is added, so a prefix P, package p.q and name n give the path Pp.q.n.
            String zipPath = BibleApplication.getFilesDirPath() + context.getPackageName() + "." + fileName;

            // The cleanup runs on a new thread so that onReceive returns quickly on the main
            // thread.
            new Thread(() -> extractArchive(context, zipPath)).start();
        }

        private void extractArchive(Context context, String path) {
            // The download is cancelled first, then the zip file is deleted.
            DownloadController.INSTANCE.cancelDownload(context);
            appUtils.deleteFile(path, "zip");
        }
    }

    /**
     * Receives the update broadcast and shows or dismisses its dialog.
     */
    class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null || intent.getAction() == null ||
                    !intent.getAction().equals("qqkmuNewnes")) return;

            // The count is read from BibleApplication, not from the intent.
            if (BibleApplication.reloadCount == 0) {
                // Count 0 opens the dialog; counts from 1 to 99 change nothing here.
                BackupZipper.INSTANCE.showDownloadDialog(context);
            }

            if (BibleApplication.reloadCount == 100) {
                // At count 100 the dialog closes and only the update receiver is removed; the
                // status and zip receivers stay registered.
                BackupZipper.INSTANCE.dismissProgress(null);
                unregisterReceivers("vinstrucEnclos");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration happens in onStart so that it pairs with unregistration in onStop each time
        // the activity becomes visible.
        ContextCompat.registerReceiver(context, statusReceiver, new IntentFilter("nyezrpOrqcs"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(context, zipReceiver, new IntentFilter("abdaeGnk"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(context, updateReceiver, new IntentFilter("qqkmuNewnes"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Receivers already removed, for example by the status receiver's stop branch, throw
            // IllegalArgumentException, which unregisterReceivers swallows, so calling this twice
            // is harmless.
            unregisterReceivers("vinstrucEnclos");
            unregisterReceivers("dnehilotInquire");
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up button is routed through the dispatcher, so the back callback's preference
            // write and finish apply here too.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This preference key is reset to an empty string on every resume.
        if (prefs != null) prefs.edit().putString("cdinahIuc", "").apply();
    }

    @Override
    public void onPause() {
        try {
            // The cast assumes dialogRef holds an AlertDialog. A ClassCastException lands in the
            // catch below and is recorded.
            if (BibleApplication.dialogRef != null && BibleApplication.dialogRef.get() != null
                    && ((AlertDialog) BibleApplication.dialogRef.get()).isShowing()) {
                ((AlertDialog) BibleApplication.dialogRef.get()).dismiss();
                // After the shared dialog closes, the progress dialog is dismissed too, so neither
                // stays over a paused activity.
                DownloadDialogs.INSTANCE.dismissProgress(SettingsActivity.this, null);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceivers("vinstrucEnclos");
            // Repeats the onStop unregistration; receivers already removed are ignored.
            unregisterReceivers("dnehilotInquire");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Safely removes the registered receiver of the specified type.
     */
    private void unregisterReceivers(String type) {
        try {
            // Only an exact match removes the update receiver; any other string removes the status
            // and zip receivers.
            if (type.equals("vinstrucEnclos")) {
                unregisterReceiver(updateReceiver);
            } else {
                unregisterReceiver(statusReceiver);
                // If unregistering the status receiver throws, the try block ends before the zip
                // receiver is removed.
                unregisterReceiver(zipReceiver);
            }
        } catch (java.lang.IllegalArgumentException ignored) {}
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            WindowInsetsControllerCompat c = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            try {
                // Light-status-bar appearance is turned off so the status-bar icons stay light on
                // the colored bar; any exception is ignored.
                c.setAppearanceLightStatusBars(false);
            } catch (Exception ignored) {}
        }
    }
}
