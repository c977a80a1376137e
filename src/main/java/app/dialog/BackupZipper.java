/*
 * Extracts a password-opened archive for one translation on a background worker, then renames the
 * extracted realm files and activates that translation's profile, while an optional dialog reports
 * progress. The single enum instance keeps the shared state. start stores the translation and
 * activity before the worker runs. createZipBackup writes the percentage into
 * BibleApplication.reloadCount and sets extracted, and onBackupFinished later reads extracted and
 * the translation. showDownloadDialog resets a 60-tick countdown and starts a chain of one-second
 * main-thread ticks that copy reloadCount into the bar until it reaches 100 or the countdown ends,
 * and dismissProgress stops that chain and closes the dialog.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import androidx.appcompat.app.AppCompatActivity;

import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.database.RealmManager;

import app.resids.ArrayIds;
import app.resids.LayoutIds;
import app.resids.MenuIds;
import app.resids.StringIds;
import app.resids.ViewIds;

import ads2.AppUtils;
import ads2.BackgroundWorker;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

/**
 * Enum singleton whose one constant carries all the mutable state below, so every caller and the
 * worker share the same translation, countdown and result flag.
 */
public enum BackupZipper {

    INSTANCE;

    /**
     * Bound to the main looper, so every runnable posted through it runs on the UI thread, even
     * when the post comes from another thread.
     */
    private final MainHandler handler = new MainHandler();
    /**
     * Weak so the singleton does not keep a finished activity reachable; both start and
     * showDownloadDialog overwrite it, and dismissProgress reads it.
     */
    private WeakReference activityRef;
    /**
     * Set by start before the worker begins; createZipBackup and onBackupFinished build the file
     * base from it, and showDownloadDialog matches file names against it.
     */
    private String translation;
    /**
     * Remaining one-second ticks; each tick decrements it, so the reset value of 60 gives roughly
     * one minute before the timeout text appears.
     */
    private int secondsLeft = 60;
    /**
     * Only the most recently posted tick is kept, so removeCallbacks cancels that one runnable and
     * no earlier one.
     */
    private Runnable pendingUpdate;
    /**
     * Cleared at the start of each extraction and set true only on a SUCCESS result;
     * onBackupFinished branches on it.
     */
    private boolean extracted;

    /**
     * Worker that calls createZipBackup off the main thread through runZipBackup, then runs
     * onBackupFinished through onPostExecute; it reaches the zipper only through a weak reference.
     */
    private static class ZipTask extends BackgroundWorker {

        private final WeakReference owner;

        ZipTask(BackupZipper zipper) {
            owner = new WeakReference<>(zipper);
        }

        /**
         * Any exception from the extraction is recorded and swallowed, and null is returned either
         * way, so the worker's completion path is reached with no result value.
         */
        protected Void zipInBackground(Void unused) {
            try {
                runZipBackup((BackupZipper) owner.get());
            } catch (Exception exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            }
            return null;
        }

        /**
         * The old zip is deleted first. Then whichever of the .realm and .extras.realm files
         * exists is renamed to the package-prefixed name. The base is plain concatenation:
         * filesPath "/f/", package "p" and translation "t" give "/f/p.t.realm". The profile is
         * activated even when neither file was found. A failed extraction says so and keeps the
         * zip and the active version.
         */
        protected void onBackupFinished(Void unused) {
            AppUtils utils = AppUtils.INSTANCE;
            // extracted stays false after a ZipException, an ERROR or CANCELLED result, or an
            // exception recorded in zipInBackground, so all of these end here with the failure
            // toast and no renaming.
            if (!((BackupZipper) owner.get()).extracted) {
                utils.showToast(BibleApplication.getAppContext(), BibleApplication.getAppContext().getResources().getString(StringIds.zipFailed), Toast.LENGTH_LONG, Gravity.CENTER);
                cancel();
                return;
            }
            String translation = getTranslation((BackupZipper) owner.get());
            String filesPath = BibleApplication.getFilesDirPath();
            String packageName = BibleApplication.getAppContext().getPackageName();
            String base = filesPath + packageName + "." + translation;
            utils.deleteFile(base, "zip");
            File realm = utils.findFile(filesPath, translation, "realm");
            File extras = utils.findFile(filesPath, translation, "extras.realm");
            if (realm != null) {
                utils.renameFile(realm, new File(base + ".realm"));
            }
            if (extras != null) {
                utils.renameFile(extras, new File(base + ".extras.realm"));
            }
            // Activation happens only after both renames, so the profile finds the files under the
            // package-prefixed names.
            RealmManager.INSTANCE.activateProfile(BibleApplication.getAppContext(), translation);
            cancel();
        }

        /**
         * Adapts the untyped worker signature to the typed method; the argument is cast to Void,
         * so only null or a Void may arrive.
         */
        @Override
        protected Object doInBackground(Object o) {
            return zipInBackground((Void) o);
        }

        /**
         * Same adaptation for completion: the untyped result is cast and passed to
         * onBackupFinished.
         */
        @Override
        protected void onPostExecute(Object o) {
            onBackupFinished((Void) o);
        }
    }

    /**
     * A Handler subclass whose only job is to fix the main looper at construction.
     */
    private static class MainHandler extends Handler {

        public MainHandler() {
            super(Looper.getMainLooper());
        }

    }

    // Refreshes the progress once a second until it reaches 100% or the countdown runs out.
    private void postProgressUpdate(Context context, TextView statusText, ProgressBar progressBar, Dialog progressDialog, AppCompatActivity activity) {
        // A null context ends the chain with no further post.
        if (context == null) {
            return;
        }
        // Once the countdown is used up, the bar drops to 0, the timeout text is shown, and the
        // last pending tick is removed, so the chain stops here.
        if (secondsLeft <= 0) {
            progressBar.setProgress(0);
            statusText.setText(context.getResources().getString(StringIds.progressTimeout));
            if (pendingUpdate != null) {
                handler.removeCallbacks(pendingUpdate);
            }
            return;
        }
        // Each call posts one runnable that, when it runs, calls this method again; that re-entry
        // keeps the one-second loop going. Example: reloadCount 40 and secondsLeft 60 give
        // secondsLeft 59, a bar at 40 and the text label plus " 40%". At secondsLeft 1 the tick
        // decrements to 0 and the re-entry takes the timeout branch at once.
        pendingUpdate = new Runnable() {
            @Override
            public void run() {
                // Shows the dialog again if it is hidden while the activity is still alive;
                // because of this, dismissProgress must remove the pending tick before dismissing,
                // or the next tick would reopen it.
                if (!progressDialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                    progressDialog.show();
                }
                // When reloadCount reaches 100 the tick does nothing and posts nothing, so the
                // chain ends silently and the dialog stays open until closed.
                if (BibleApplication.reloadCount < 100 && secondsLeft > 0) {
                    secondsLeft--;
                    progressBar.setProgress(BibleApplication.reloadCount);
                    statusText.setText(context.getResources().getString(StringIds.progressLabel) + " " + BibleApplication.reloadCount + "%");
                    statusText.setTextColor(AppUtils.INSTANCE.getThemeColor(context, "kbymqdZbx"));
                    postProgressUpdate(context, statusText, progressBar, progressDialog, activity);
                }
            }
        };
        // One-second spacing between ticks, while createZipBackup polls every 100 ms, so the bar
        // shows at most one of about ten sampled percentages per second.
        handler.postDelayed(pendingUpdate, 1000L);
    }

    /**
     * Sends a broadcast limited by setPackage to this app's own receivers; createZipBackup sends
     * it once after progress is reset to 0 and once after a successful extraction.
     */
    private void sendRefreshBroadcast() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setPackage(BibleApplication.getAppContext().getPackageName());
        broadcastIntent.setAction("qqkmuNewnes");
        BibleApplication.getAppContext().sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the worker thread. It opens base + ".zip" with the password from the decoded token,
     * extracts into the files directory on zip4j's own thread, and blocks here polling until that
     * thread finishes.
     */
    private void createZipBackup() {
        AppUtils utils = AppUtils.INSTANCE;
        String filesPath = BibleApplication.getFilesDirPath();
        String packageName = BibleApplication.getAppContext().getPackageName();
        String base = filesPath + packageName + "." + translation;
        // Reset before anything can fail, so a success from an earlier run cannot leak into this
        // run's result.
        extracted = false;
        try {
            ZipFile zipArchive = new ZipFile(base + ".zip", utils.decodeBase64Utf8(utils.getDecryptedToken()).toCharArray());
            ProgressMonitor monitor = zipArchive.getProgressMonitor();
            // Must be set before extractAll so that extractAll returns at once and the monitor can
            // be polled below.
            zipArchive.setRunInThread(true);
            zipArchive.extractAll(filesPath);
            // Progress is reset before the first broadcast, so receivers and dialog ticks see 0
            // rather than a leftover value.
            BibleApplication.reloadCount = 0;
            sendRefreshBroadcast();
            // The archive is written on its own thread; poll its progress until it is done.
            while (!monitor.getState().equals(ProgressMonitor.State.READY)) {
                // Copies the monitor's 0 to 100 percentage into the static field the dialog ticks
                // read.
                BibleApplication.reloadCount = monitor.getPercentDone();
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }
            }
            // The final percentage is stored again here because the loop exits as soon as the
            // state is READY, possibly before it copied the last value.
            if (monitor.getResult().equals(ProgressMonitor.Result.SUCCESS)) {
                BibleApplication.reloadCount = monitor.getPercentDone();
                extracted = true;
                sendRefreshBroadcast();
                return;
            }
            // ERROR and CANCELLED each show their own toast; any other result shows none.
            // extracted stays false in every case.
            if (monitor.getResult().equals(ProgressMonitor.Result.ERROR)) {
                utils.showToast(BibleApplication.getAppContext(), BibleApplication.getAppContext().getResources().getString(StringIds.zipFailed), Toast.LENGTH_LONG, Gravity.CENTER);
            } else if (monitor.getResult().equals(ProgressMonitor.Result.CANCELLED)) {
                utils.showToast(BibleApplication.getAppContext(), BibleApplication.getAppContext().getResources().getString(StringIds.zipCancelled), Toast.LENGTH_LONG, Gravity.CENTER);
            }
        } catch (ZipException zipException) {
            FirebaseCrashlytics.getInstance().recordException(zipException);
        }
    }

    /**
     * Acts only while the remembered activity exists and is not destroyed; with no activity
     * nothing happens, so the tick chain and the dialog are left as they are.
     */
    public void dismissProgress(Dialog progressDialog) {
        Activity activity = null;
        if (activityRef != null) {
            activity = (AppCompatActivity) activityRef.get();
        }
        if (activity != null && !activity.isDestroyed()) {
            // The tick is removed before dismissing, since a pending tick would call show again on
            // a hidden dialog.
            if (pendingUpdate != null) {
                handler.removeCallbacks(pendingUpdate);
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * A null activity is ignored. The translation and activity reference are stored before the
     * worker starts, because the worker reads the translation.
     */
    public void start(AppCompatActivity activity, String translation) {
        if (activity == null) {
            return;
        }
        this.translation = translation;
        activityRef = new WeakReference<>(activity);
        new ZipTask(this).start2();
    }

    /**
     * Resets the countdown even when context is null; with no AppCompatActivity behind the
     * context, nothing is shown and no tick is posted.
     */
    public void showDownloadDialog(Context context) {
        secondsLeft = 60;
        if (context != null) {
            AppUtils utils = AppUtils.INSTANCE;
            Context resolvedContext = context;
            // Unwraps ContextWrapper layers until an AppCompatActivity is found or the chain ends
            // at a context that is not a wrapper.
            while ((resolvedContext instanceof ContextWrapper) && !(resolvedContext instanceof AppCompatActivity)) {
                resolvedContext = ((ContextWrapper) resolvedContext).getBaseContext();
            }
            if (resolvedContext instanceof AppCompatActivity) {
                AppCompatActivity activity = (AppCompatActivity) resolvedContext;
                activityRef = new WeakReference<>(activity);
                Dialog dialog = new Dialog(context, MenuIds.dialogTheme);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                // The dialog is not cancelable, so the close button, through dismissProgress, is
                // its way to close.
                View layout = (LinearLayout) LayoutInflater.from(context).inflate(LayoutIds.progressDialog, null);
                ProgressBar progressBar = layout.findViewById(ViewIds.progressBar);
                // Starts from the current shared percentage, so a dialog opened mid-extraction
                // does not begin at 0.
                progressBar.setProgress(BibleApplication.reloadCount);
                TextView statusText = layout.findViewById(ViewIds.statusText);
                View closeButton = (ImageView) layout.findViewById(ViewIds.closeButton);
                TextView infoText = layout.findViewById(ViewIds.infoText);
                TextView languageText = layout.findViewById(ViewIds.languageText);
                String filesPath = BibleApplication.getFilesDirPath();
                List files = utils.listTxtFiles(filesPath);
                // Only the language part of the system locale is kept; it sets the language in
                // which display names are written.
                Locale systemLocale = new Locale(context.getResources().getConfiguration().locale.getLanguage());
                Locale targetLocale = null;
                // Each matching file holds "name|language" for the translation.
                for (int i = 0; i < files.size(); i++) {
                    File file = (File) files.get(i);
                    // The second-to-last dot-separated part is taken as the translation: "a.b.c"
                    // gives "b". Names without a dot are skipped, and if several files match, the
                    // last one read wins.
                    String[] parts = file.getName().split("\\.");
                    if (parts.length > 1) {
                        String currentTranslation = parts[parts.length - 2];
                        if (currentTranslation.equals(translation)) {
                            // A file reading "Name|EN" gives the info text "b - Name" and the
                            // locale "en"; content without a "|" changes nothing.
                            String[] content = utils.readFileText(file).split("\\|");
                            if (content.length > 1) {
                                targetLocale = new Locale(content[1].trim().toLowerCase());
                                infoText.setText(currentTranslation + " - " + content[0].trim());
                            }
                        }
                    }
                }
                // The first entry of the language names array is shown when no matching file gave
                // a locale.
                String defaultLanguage = context.getResources().getStringArray(ArrayIds.languageNames)[0];
                if (targetLocale != null) {
                    // Capitalises the display name of the target language in the system language:
                    // a display name "anglais" becomes "Anglais".
                    defaultLanguage = targetLocale.getDisplayLanguage(systemLocale).substring(0, 1).toUpperCase() + targetLocale.getDisplayLanguage(systemLocale).substring(1);
                }
                languageText.setText(defaultLanguage);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing goes through dismissProgress, so the pending tick is removed as
                        // well.
                        dismissProgress(dialog);
                    }
                });
                dialog.setContentView(layout);
                // The dialog is shown only while the activity is not finishing, but the first tick
                // is posted anyway, and that tick shows it later if the activity is then alive.
                if (!activity.isFinishing()) {
                    dialog.show();
                }
                postProgressUpdate(context, statusText, progressBar, dialog, activity);
            }
        }
    }

    /**
     * Static helpers give the nested static worker access to instance methods and fields; ZipTask
     * uses this one and getTranslation.
     */
    static void runZipBackup(BackupZipper zipper) {
        zipper.createZipBackup();
    }

    static void scheduleProgressUpdate(BackupZipper zipper, Context context, TextView statusText, ProgressBar progressBar, Dialog progressDialog, AppCompatActivity activity) {
        zipper.postProgressUpdate(context, statusText, progressBar, progressDialog, activity);
    }

    /**
     * Direct countdown setter and getter: a value of 0 or less makes the next postProgressUpdate
     * call take the timeout branch.
     */
    static void setSecondsLeft(BackupZipper zipper, int secondsLeft) {
        zipper.secondsLeft = secondsLeft;
    }

    static int getSecondsLeft(BackupZipper zipper) {
        return zipper.secondsLeft;
    }

    static String getTranslation(BackupZipper zipper) {
        return zipper.translation;
    }

}
