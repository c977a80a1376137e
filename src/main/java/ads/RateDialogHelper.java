/*
 * Builds the rating prompt and the language install/download prompt as custom Dialogs, and runs
 * the Play in-app review flow with a fallback to AppUtils.rateApp. In createRateDialog, the rate
 * and star actions go through showThanksAndRate into requestInAppReview. Rating and declining
 * record their outcome under nnetophaAdonijaNow in the AppUtils preferences. showLanguageDialog
 * labels a book's language from a per-book text file or from saved values. Its confirm button
 * either installs from local files or registers receivers on the host activity, which must
 * implement ZipCallbacks, before a download link is saved.
 */
package ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.Locale;

import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.R;
import kjv.bible.with.concordance.database.RealmManager;

import app.dialog.BackupZipper;
import download.DownloadController;

import ads2.AnalyticsTracker;
import ads2.AppUtils;

import androidx.core.content.ContextCompat;

import callbacks.ZipCallbacks;

public enum RateDialogHelper {
    INSTANCE;
    /**
     * Shared references to the utility and analytics singletons used by the listeners below.
     */
    private final AppUtils utils = AppUtils.INSTANCE;
    private final AnalyticsTracker tracker = AnalyticsTracker.INSTANCE;

    /**
     * Runs after either positive choice: shows the thanks toast on activity, passes requestCode on
     * to requestInAppReview and records 2 under nnetophaAdonijaNow, where declining records 1.
     * activity must be non-null, because its getString is called.
     */
    private void showThanksAndRate(Context context, Activity activity, int requestCode, SharedPreferences prefs) {
        if (context == null) return;
        AppUtils.INSTANCE.showToast(activity, activity.getString(R.string.rate_thanks), Toast.LENGTH_LONG, Gravity.CENTER);
        requestInAppReview(context, activity, requestCode);
        if (prefs != null) prefs.edit().putInt("nnetophaAdonijaNow", 2).apply();
    }

    /**
     * Builds and shows the non-cancellable rating dialog, so back and outside taps do nothing and
     * only its buttons and close icon dismiss it. Returns null only when context is null.
     * Otherwise it returns the dialog even when it was not shown because activity is finishing.
     */
    public Dialog createRateDialog(final Context context, final Activity activity, final int requestCode) {
        if (context == null) return null;

        SharedPreferences prefs = utils.getPreferences(context);
        final Dialog dialog = new Dialog(activity, R.style.Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.rate_dialog, null);
        // The text colour is looked up by the kbymqdZbx key through AppUtils.getThemeColor and
        // applied to the message and the rate button.
        int whiteColor = utils.getThemeColor(context, "kbymqdZbx");
        TextView message = layout.findViewById(R.id.tvVier);
        ImageView star = layout.findViewById(R.id.ivCorreble);
        if (message != null) {
            message.setTextColor(whiteColor);
            message.setOnClickListener(new View.OnClickListener() {
                // The counter starts at 1 and is incremented before the checks. The fourth tap on
                // the message reaches 5 and sets noBanner to true, and the ninth reaches 10 and
                // sets it back to false; later taps change nothing.
                int clickCount = 1;

                @Override
                public void onClick(View v) {
                    clickCount++;
                    if (prefs != null) {
                        if (clickCount == 5) {
                            prefs.edit().putBoolean("noBanner", true).apply();
                        } else if (clickCount == 10) {
                            prefs.edit().putBoolean("noBanner", false).apply();
                        }
                    }
                }
            });
        }
        // The star image and the rate button act the same way; only the tracked label differs.
        star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.trackEvent("Rate", "Stars", "Yes");
                // Each dismiss is guarded by isShowing, since the dialog may never have been
                // shown.
                if (dialog.isShowing()) dialog.dismiss();
                showThanksAndRate(context, activity, requestCode, prefs);
            }
        });
        Button decline = layout.findViewById(R.id.btnBben);
        decline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tracker.trackEvent("Rate", "Button", "No");
                if (dialog.isShowing()) dialog.dismiss();
                AppUtils.INSTANCE.showToast(activity, activity.getString(R.string.rate_declined), Toast.LENGTH_LONG, Gravity.CENTER);
                if (prefs != null) prefs.edit().putInt("nnetophaAdonijaNow", 1).apply();
            }
        });
        // Later only dismisses, leaving nnetophaAdonijaNow unchanged.
        Button later = layout.findViewById(R.id.btnTeverpine);
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.trackEvent("Rate", "Button", "Later");
                if (dialog.isShowing()) dialog.dismiss();
            }
        });
        Button rate = layout.findViewById(R.id.btnRID);
        if (rate != null) {
            rate.setTextColor(whiteColor);
            rate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tracker.trackEvent("Rate", "Button", "Yes");
                    if (dialog.isShowing()) dialog.dismiss();
                    showThanksAndRate(context, activity, requestCode, prefs);
                }
            });
        }
        // The close icon dismisses without any analytics event or preference write.
        ImageView closeIcon = layout.findViewById(R.id.ivViews);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dialog.isShowing()) dialog.dismiss();
            }
        });
        tracker.trackEvent("Rate", "Action", "Showed");
        dialog.setContentView(layout);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // Showing is skipped for a finishing activity, and any other failure while showing is
        // recorded in Crashlytics instead of being thrown.
        try {
            if (!activity.isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return dialog;
    }

    /**
     * Does nothing unless context is an AppCompatActivity. purpose is compared with the
     * purpose_install and purpose_download strings to choose the message. For a download, the
     * book's saved value 4 is appended after the language name as a size, for example "German -
     * (12 MB) ▼".
     */
    public void showLanguageDialog(Context context, String book, String purpose) {
        if (context != null && (context instanceof AppCompatActivity)) {
            final AppCompatActivity activity = (AppCompatActivity) context;
            final SharedPreferences prefs = utils.getPreferences(context);
            final Dialog dialog = new Dialog(context, R.style.Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.lang_buy_dialog, null);
            final Button left = layout.findViewById(R.id.btnWereJengo);
            Button center = layout.findViewById(R.id.btnNullpersephoneBecnowely);
            Button right = layout.findViewById(R.id.btnAracru);
            ImageView closeIcon = layout.findViewById(R.id.ivViews);
            TextView message = layout.findViewById(R.id.tvTBben);
            TextView english = layout.findViewById(R.id.tvToday);
            TextView country = layout.findViewById(R.id.tvGouge);
            ProgressBar bar = layout.findViewById(R.id.pbSurly);
            // Only the left button acts as the confirm action; the right button and the progress
            // bar are hidden.
            left.setEnabled(true);
            left.setTextColor(ContextCompat.getColor(context, R.color.green));
            right.setVisibility(View.GONE);
            bar.setVisibility(View.GONE);
            String lang = "";
            Locale lllang;
            if (purpose.equals(context.getString(R.string.purpose_install))) {
                message.setText(context.getString(R.string.install_prompt));
            } else if (purpose.equals(context.getString(R.string.purpose_download))) {
                String bw = utils.getSavedValue(context, book, 4);
                lang = " - (" + bw + " MB) " + "▼";
                message.setText(context.getString(R.string.download_prompt));
            }
            // Language names are rendered in the device's current UI language.
            final Locale locale = new Locale(context.getResources().getConfiguration().locale.getLanguage());
            String adit = BibleApplication.getFilesDirPath();
            // A per-book text file at the files path plus package + "." + book + ".txt" takes
            // priority. Its content is split on "|", escaped because split takes a regex; the
            // first field is the book's label and the second, if present, a language code. An
            // empty file returns before the dialog is shown.
            if (utils.fileExists(adit, context.getPackageName() + "." + book, "txt")) {
                File file = new File(adit + context.getPackageName() + "." + book + ".txt");
                String data = utils.readFileText(file);
                if (data.isEmpty()) return;
                String[] parts = data.split("\\|");
                lllang = parts.length > 1 ? new Locale(parts[1].trim().toLowerCase()) : null;
                english.setText(book + " - " + parts[0].trim());
            } else {
                // Without the file, the label and the language code come from saved values 1 and
                // 2.
                english.setText(book + " - " + utils.getSavedValue(context, book, 1));
                lllang = new Locale(utils.getSavedValue(context, book, 2));
            }
            // Shows the language's display name with its first letter capitalised, for example
            // code "de" in an English UI gives "German". With no language code, the first entry of
            // the dite array is used.
            String defCount = context.getResources().getStringArray(R.array.dite)[0];
            country.setText(((lllang != null) ? lllang.getDisplayLanguage(locale).substring(0, 1).toUpperCase() + lllang.getDisplayLanguage(locale).substring(1) : defCount) + lang);
            dialog.setContentView(layout);
            try {
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The host activity must implement ZipCallbacks, or this cast throws.
                    ZipCallbacks callbacks = (ZipCallbacks) activity;
                    if (purpose.equals(context.getString(R.string.purpose_install))) {
                        String adit = BibleApplication.getFilesDirPath();
                        // For install, a zip for the book is tried first: the update receiver is
                        // registered before BackupZipper starts, and the dialog closes. If only
                        // realm and txt files exist, the profile is activated directly and the
                        // dialog stays open; with neither, a toast reports missing files.
                        if (utils.fileExists(adit, context.getPackageName() + "." + book, "zip")) {
                            callbacks.registerUpdateReceiver();
                            BackupZipper.INSTANCE.start(activity, book);
                            if (dialog.isShowing()) dialog.dismiss();
                            dialog.cancel();
                        } else if (utils.fileExists(adit, context.getPackageName() + "." + book, "realm") &&
                                utils.fileExists(adit, context.getPackageName() + "." + book, "txt")) {
                            RealmManager.INSTANCE.activateProfile(context, book);
                        } else {
                            utils.showToast(context, context.getString(R.string.files_missing), Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    } else if (purpose.equals(context.getString(R.string.purpose_download))) {
                        utils.showToast(context, context.getString(R.string.download_started), Toast.LENGTH_SHORT, Gravity.CENTER);
                        // For download, the zip and status receivers are registered before
                        // DownloadController saves the link, and then the dialog closes.
                        callbacks.registerZipReceiver();
                        callbacks.registerStatusReceiver();
                        DownloadController.INSTANCE.saveDownloadLink(context, prefs, book);
                        if (dialog.isShowing()) dialog.dismiss();
                        dialog.cancel();
                    }
                }
            });
            // The center button dismisses with a cancellation toast; the close icon dismisses
            // silently.
            center.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isShowing()) dialog.dismiss();
                    AppUtils.INSTANCE.showToast(context, context.getString(R.string.action_cancelled), Toast.LENGTH_LONG, Gravity.CENTER);
                }
            });
            closeIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (dialog.isShowing()) dialog.dismiss();
                }
            });
        }
    }

    /**
     * Only request code 1 runs the Play in-app review flow; every other code goes straight to
     * AppUtils.rateApp. Within the flow, a cancelled info request, a failed info request and a
     * failed launch each end in rateApp, and the failures are also recorded in Crashlytics.
     */
    public void requestInAppReview(Context context, Activity activity, int requestCode) {
        if (context == null) return;
        if (requestCode == 1) {
            ReviewManager manager = ReviewManagerFactory.create(context);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(@NonNull Task<ReviewInfo> task) {
                    // A failed request also reaches this listener, but neither branch here calls
                    // rateApp for it, so the separate failure listener makes the only rateApp call
                    // in that case.
                    if (task.isSuccessful()) {
                        // We can get the ReviewInfo object
                        ReviewInfo reviewInfo = task.getResult();
                        Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                        flow.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                utils.rateApp(context);
                            }
                        }).addOnCompleteListener(new OnCompleteListener<Void>() {

                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                            }

                        });
                    } else {
                        // There was some problem. A failure is handled by the failure listener.
                        if (task.isCanceled()) utils.rateApp(context);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    utils.rateApp(context);
                }
            });
        } else {
            utils.rateApp(context);
        }
    }
}
