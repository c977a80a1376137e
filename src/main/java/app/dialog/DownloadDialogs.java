/*
 * Drives the download screens: a progress dialog, a confirm dialog for cancelling or deleting, and
 * a background start of the download. These share singleton state: a handler on the main looper,
 * the one pending poll runnable, two text colors and a tick budget. showProgressDialog resets the
 * budget, sets the colors and then calls updateProgress. updateProgress reads
 * BibleApplication.adLoadCount once a second and switches the buttons into a done or failed state.
 * Every close path goes through dismissProgress, which removes the pending poll. The progress
 * dialog's cancel button opens showConfirmDialog with an empty name, which takes its
 * cancel-download branch.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.List;
import java.util.Locale;

import kjv.bible.with.concordance.BibleApplication;

import app.resids.ColorRes;
import app.resids.LayoutIds;
import app.resids.MenuIds;
import app.resids.StringIds;
import app.resids.ViewIds;

import ads.RateDialogHelper;

import app.settings.SettingsFragment;

import androidx.core.content.ContextCompat;

import ads2.AppUtils;
import ads2.BackgroundWorker;

import download.DownloadController;

/**
 * Enum singleton, so the fields below are shared by all callers; only one poll can be tracked at a
 * time.
 */
public enum DownloadDialogs {

    INSTANCE;

    /**
     * Bound to the main looper, so posted polls update views on the UI thread from whatever thread
     * schedules them.
     */
    private final MainHandler handler = new MainHandler();
    /**
     * Holds the most recently posted poll; each call to updateProgress replaces it, and the
     * dismiss paths remove it.
     */
    private Runnable progressRunnable;
    /**
     * Both colors are set in showProgressDialog and stay 0 until it has run once.
     */
    private int enabledColor;
    private int disabledColor;
    /**
     * Budget of one-second polls; showProgressDialog resets it to 300.
     */
    private int remainingTicks = 300;

    /**
     * The bibleName value picks the action: "FullersMinistr" deletes the stored files for the
     * version, and any other name cancels the running download.
     */
    public void showConfirmDialog(Context context, AppCompatActivity activity, String bibleName, String version) {
        if (context == null || activity == null) return;
        AppUtils appUtils = AppUtils.INSTANCE;
        final Dialog dialog = new Dialog(context, MenuIds.dialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(LayoutIds.confirmDialog, null);
        final Button buttonPositive = (Button) view.findViewById(ViewIds.positiveButton);
        Button buttonNeutral = (Button) view.findViewById(ViewIds.neutralButton);
        Button buttonNegative = (Button) view.findViewById(ViewIds.negativeButton);
        TextView textViewTitle = (TextView) view.findViewById(ViewIds.titleText);
        TextView textViewMessage = (TextView) view.findViewById(ViewIds.messageText);
        ImageView imgClose = (ImageView) view.findViewById(ViewIds.closeImage);

        if (bibleName.equals("FullersMinistr")) {
            textViewTitle.setText(context.getResources().getString(StringIds.deleteTitle));
        } else {
            textViewTitle.setText(context.getResources().getString(StringIds.cancelDownloadTitle));
        }
        textViewMessage.setText(context.getResources().getString(StringIds.confirmMessage));
        buttonNeutral.setVisibility(View.GONE);
        dialog.setContentView(view);
        // The listeners are attached after show(); both steps run in this one main-thread call, so
        // no click can arrive before they exist.
        if (!activity.isFinishing()) {
            dialog.show();
        }
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog.cancel();
                if (bibleName.equals("FullersMinistr")) {
                    List<File> fileList = appUtils.listAllFiles(BibleApplication.getFilesDirPath());
                    for (File file : fileList) {
                        // Deletes each file whose name contains the version but not "extras". With
                        // version "KJV", "a.KJV.db" is removed and "KJV_extras" is kept. Results
                        // of delete() are ignored.
                        if (file.getName().contains(version) && !file.getName().contains("extras"))
                            file.delete();
                    }
                    // A failure while reloading is recorded to Crashlytics, so the dialog cleanup
                    // and the toast below still run.
                    try {
                        SettingsFragment settingsFragment = SettingsFragment.getInstance();
                        if (settingsFragment != null) {
                            settingsFragment.startBibleLoading(context);
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    // Closes the AlertDialog held in BibleApplication.dialogRef if it is still on
                    // screen.
                    if (BibleApplication.dialogRef != null && BibleApplication.dialogRef.get() != null && ((AlertDialog) BibleApplication.dialogRef.get()).isShowing()) {
                        ((AlertDialog) BibleApplication.dialogRef.get()).dismiss();
                    }
                    appUtils.showToast(context, context.getResources().getString(StringIds.deletedMessage), Toast.LENGTH_LONG, Gravity.CENTER);
                } else {
                    // Cancels the download, posts a notification with the cancel title, and
                    // deletes the zip at the files directory plus the package name, ".", and the
                    // version.
                    BibleApplication.interstitialReady = false;
                    DownloadController offlineDownloader = DownloadController.INSTANCE;
                    offlineDownloader.cancelDownload(context);
                    offlineDownloader.showNotification(context.getResources().getString(StringIds.cancelDownloadTitle), "", 0, context, 0);
                    appUtils.deleteFile(BibleApplication.getFilesDirPath() + context.getPackageName() + "." + version, "zip");
                }
                // With a null dialog this only stops the pending poll; the progress dialog itself
                // stays on screen.
                dismissProgress(activity, null);
            }
        });
        buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    public void runInBackground(String version) {
        // start2 comes from BackgroundWorker; the work itself is in BackgroundTask.doInBackground
        // below.
        new BackgroundTask(version).start2();
    }

    /**
     * Polls BibleApplication.adLoadCount on the main looper and reschedules itself each tick. After the
     * tick that takes remainingTicks to 0, the recursive call lands in the else branch at once, so
     * the failed state appears about 300 s after start if the count never reaches 100.
     */
    public void updateProgress(Context context, int delay, Button buttonPositive, Button buttonNegative, TextView textViewDownloadStatus, TextView textViewDownloadButton, ProgressBar pb) {
        if (context == null) return;
        // Zero ticks left sends control straight to the failed state.
        if (remainingTicks > 0) {
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    // A count of 40 sets the bar to 40 and the status text to the downloading
                    // label followed by " 40%".
                    if (BibleApplication.adLoadCount < 100 && remainingTicks > 0) {
                        remainingTicks--;
                        pb.setProgress(BibleApplication.adLoadCount);
                        String progressText = context.getResources().getString(StringIds.downloadingLabel) + " " + BibleApplication.adLoadCount + '%';
                        textViewDownloadStatus.setText(progressText);
                        textViewDownloadStatus.setTextColor(enabledColor);
                        // The next poll is scheduled 1000 ms out, which replaces progressRunnable.
                        updateProgress(context, 1000, buttonPositive, buttonNegative, textViewDownloadStatus, textViewDownloadButton, pb);
                    } else {
                        // Done state, reached once the count is 100 or more: the positive button
                        // is enabled and the negative one disabled.
                        pb.setProgress(100);
                        buttonPositive.setEnabled(true);
                        buttonPositive.setTextColor(enabledColor);
                        buttonNegative.setEnabled(false);
                        buttonNegative.setTextColor(disabledColor);
                        textViewDownloadStatus.setText(context.getResources().getString(StringIds.downloadCompleteStatus));
                        textViewDownloadButton.setText(context.getResources().getString(StringIds.downloadCompleteHint));
                        BibleApplication.interstitialReady = false;
                        if (progressRunnable != null)
                            handler.removeCallbacks(progressRunnable);
                    }
                }
            };
            // The first poll waits for the delay given by the caller; later polls always wait 1000
            // ms.
            handler.postDelayed(progressRunnable, delay);
        } else {
            // Failed state: the bar returns to 0, the positive button is disabled and the negative
            // one enabled, so the user can act on the failure.
            pb.setProgress(0);
            buttonPositive.setEnabled(false);
            buttonPositive.setTextColor(disabledColor);
            buttonNegative.setEnabled(true);
            buttonNegative.setTextColor(enabledColor);
            textViewDownloadStatus.setText(context.getResources().getString(StringIds.downloadFailedStatus));
            textViewDownloadButton.setText(context.getResources().getString(StringIds.downloadFailedHint));
            BibleApplication.interstitialReady = false;
            if (progressRunnable != null)
                handler.removeCallbacks(progressRunnable);
        }
    }

    public void showProgressDialog(Context context) {
        if (context == null) return;
        // Each new progress dialog starts with a fresh budget of about 300 seconds.
        remainingTicks = 300;
        AppUtils appUtils = AppUtils.INSTANCE;
        SharedPreferences prefs = appUtils.getPreferences(context);
        enabledColor = appUtils.getThemeColor(context, "kbymqdZbx");
        disabledColor = ContextCompat.getColor(context, ColorRes.disabledText);
        Context baseContext = context;
        // Unwraps until an AppCompatActivity is found; if none is found, nothing is shown, but the
        // colors and tick budget above are still changed.
        while (baseContext instanceof ContextWrapper
                && !(baseContext instanceof AppCompatActivity)) {
            baseContext = ((ContextWrapper) baseContext).getBaseContext();
        }
        if (baseContext instanceof AppCompatActivity) {
            final AppCompatActivity activity = (AppCompatActivity) baseContext;
            // The version comes from preferences under "nfamousCoktv", with the defaultVersion
            // string as the fallback when the key or the preferences are missing.
            String version = prefs != null ? prefs.getString("nfamousCoktv", context.getResources().getString(StringIds.defaultVersion)) : context.getResources().getString(StringIds.defaultVersion);
            final LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(LayoutIds.downloadProgressDialog, null);
            final ProgressBar pb = (ProgressBar) view.findViewById(ViewIds.progressBar);
            pb.setProgress(0);
            final Dialog dialog = new Dialog(context, MenuIds.dialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Not cancelable, so the back key cannot close it; only the buttons below close it,
            // each through dismissProgress.
            dialog.setCancelable(false);
            // Any dismissal also removes the pending poll, so no later tick touches the views of a
            // closed dialog.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (progressRunnable != null) {
                        handler.removeCallbacks(progressRunnable);
                    }
                }
            });
            Button buttonPositive = (Button) view.findViewById(ViewIds.doneButton);
            Button buttonNeutral = (Button) view.findViewById(ViewIds.cancelDownloadButton);
            Button buttonNegative = (Button) view.findViewById(ViewIds.hideButton);
            ImageView imgClose = (ImageView) view.findViewById(ViewIds.closeImage);
            TextView textViewDownloadStatus = (TextView) view.findViewById(ViewIds.statusText);
            TextView textViewDownloadButton = (TextView) view.findViewById(ViewIds.versionText);
            TextView textViewDownloadLanguage = (TextView) view.findViewById(ViewIds.languageText);
            Locale userLocale = new Locale(context.getResources().getConfiguration().locale.getLanguage());
            String language = version + " - " + appUtils.getSavedValue(context, version, 1);
            textViewDownloadButton.setText(language);
            Locale bibleLocale = new Locale(appUtils.getSavedValue(context, version, 2));
            // Takes the display name of the saved language code in the user's language and
            // upper-cases its first letter, so "english" becomes "English".
            String capitalize = bibleLocale.getDisplayLanguage(userLocale).substring(0, 1).toUpperCase() + bibleLocale.getDisplayLanguage(userLocale).substring(1);
            language = capitalize + " - (" + appUtils.getSavedValue(context, version, 4) + " MB) ▼";
            textViewDownloadLanguage.setText(language);
            buttonPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes the progress dialog first, then opens the language dialog for the
                    // same version.
                    dismissProgress(activity, dialog);
                    RateDialogHelper rateDialogHelper = RateDialogHelper.INSTANCE;
                    rateDialogHelper.showLanguageDialog(context, version, context.getString(StringIds.languageDialogText));
                }
            });
            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissProgress(activity, dialog);
                }
            });
            buttonNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissProgress(activity, dialog);
                }
            });
            dialog.setContentView(view);
            if (!activity.isFinishing()) {
                dialog.show();
                // Polling starts only if the dialog was shown. The cancel-download button is
                // passed as the negative button, so it is the one updateProgress enables or
                // disables.
                updateProgress(context, 1000, buttonPositive, buttonNeutral, textViewDownloadStatus, textViewDownloadButton, pb);
            }
            buttonNeutral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The empty name makes showConfirmDialog take its cancel-download branch.
                    showConfirmDialog(context, activity, "", version);
                }
            });
        }
    }

    /**
     * A null activity returns at once, without stopping the poll or closing the dialog.
     */
    public void dismissProgress(AppCompatActivity activity, Dialog dialog) {
        if (activity == null) return;
        if (progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Starts the download off the main thread using the application context, so it does not hold
     * on to a dialog or activity.
     */
    private static class BackgroundTask extends BackgroundWorker {
        private final String version;

        BackgroundTask(String version) {
            this.version = version;
        }

        @Override
        protected Object doInBackground(Object data) {
            try {
                // Exceptions are recorded to Crashlytics and swallowed; the task still returns
                // null.
                DownloadController.INSTANCE.startDownloadIfConnected(BibleApplication.getAppContext(), version);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // cancel() from BackgroundWorker runs once the work has finished.
            cancel();
        }
    }

    /**
     * Handler tied to the main looper at construction, used for all progress polls.
     */
    private static class MainHandler extends Handler {
        public MainHandler() {
            super(Looper.getMainLooper());
        }
    }
}
