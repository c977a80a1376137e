/*
 * Shows a modal dialog where the user picks a text-size level on a 0..10 slider, with each level
 * previewed live on a sample text and label before anything is stored. Every handler shares one
 * SharedPreferences.Editor created up front. Moving the slider only stages a temporary level. Save
 * writes the chosen level and applies it, while Cancel and Close drop the staged value and apply
 * that removal. When the action is "BelongAnswere", Save also relaunches the hosting activity
 * after a short delay. Nothing is shown unless an AppCompatActivity is found behind the given
 * context.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ads2.AppUtils;
import ads2.FontSizes;

import app.resids.AnimationRes;
import app.resids.LayoutIds;
import app.resids.MenuIds;
import app.resids.StringIds;
import app.resids.ViewIds;

import kjv.bible.with.concordance.BibleApplication;

import androidx.core.app.ActivityOptionsCompat;

/**
 * Single-constant enum used as a singleton with no fields, so each call builds its own dialog,
 * views and editor.
 */
public enum FontSizeDialog {
    INSTANCE;

    // Méthode pour afficher le dialog
    public void showFontSizeDialog(
    Context context,
    int ver,
    int book,
    int chapter,
    int chapterQuant,
    String bookName,
    int daily,
    String action) {
    AppUtils appUtils = AppUtils.INSTANCE;
    // Unwraps ContextWrapper layers until an AppCompatActivity turns up; if the chain ends at a
    // plain Context, the whole method returns without showing anything.
    Context baseContext = context;
    while (!(baseContext instanceof AppCompatActivity) && baseContext instanceof ContextWrapper) baseContext = ((ContextWrapper) baseContext).getBaseContext();

    if (baseContext instanceof AppCompatActivity) {
        final AppCompatActivity activity = (AppCompatActivity) baseContext;

            // Preferences come from the original context, not the unwrapped activity; a null
            // result stops with a toast before any dialog is built.
            SharedPreferences pref = appUtils.getPreferences(context);
            if (pref == null) {
                appUtils.showToast(context, context.getString(StringIds.preferences_unavailable), Toast.LENGTH_SHORT, Gravity.CENTER);
                return;
            }
            // This single editor is captured by every listener below, so slider moves only queue
            // changes until a button calls apply(); dismissing with Back applies nothing.
            SharedPreferences.Editor editor = pref.edit();
            int contentColor = appUtils.getThemeColor(context, "kbymqdZbx");
            Dialog dialog = new Dialog(context, MenuIds.dialog_theme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);

            FrameLayout layout = (FrameLayout) LayoutInflater.from(context).inflate(LayoutIds.font_size_dialog, null);
            int minHeightDp = 400;
            float density = context.getResources().getDisplayMetrics().density;
            // Converts 400 dp to pixels; at a density of 2.75 the layout is at least 1100 px tall.
            layout.setMinimumHeight((int) (minHeightDp * density));


            SeekBar fontSeekBar = (SeekBar) layout.findViewById(ViewIds.font_seek_bar);
            TextView tvTitle = (TextView)layout.findViewById(ViewIds.font_title);


            TextView previewText = (TextView) layout.findViewById(ViewIds.font_preview);
            TextView fontLevelLabel = (TextView) layout.findViewById(ViewIds.font_level_label);
            TextView saveButton = (TextView) layout.findViewById(ViewIds.save_button);


            TextView cancelButton = (TextView) layout.findViewById(ViewIds.cancel_button);
            ImageView closeButton = (ImageView) layout.findViewById(ViewIds.close_button);


            if(tvTitle != null){
              tvTitle.setTextColor(contentColor);
            } 
            
            // Falls back to the app default when no level is stored yet; this one level drives the
            // preview, the label and the slider's starting position.
            int level = pref.getInt("fontLevel", appUtils.getFontLevelDefault());

            if (previewText != null) {
                previewText.setMovementMethod(new ScrollingMovementMethod());
                FontSizes.applyToView(previewText, context, level);
            }

            if (fontLevelLabel != null) {
                fontLevelLabel.setText(FontSizes.labelForLevel(context, level));
                fontLevelLabel.setTextColor(contentColor);
            }

            // Configurer la SeekBar (slider 0..10)
            if (fontSeekBar != null) {
                // setProgress clamps an out-of-range stored level to 0..10, and it runs before the
                // listener is attached, so opening the dialog does not stage a temporary level.
                fontSeekBar.setMax(10);
                fontSeekBar.setProgress(level);
                fontSeekBar.setProgressTintList(ColorStateList.valueOf(contentColor));
                fontSeekBar.setThumbTintList(ColorStateList.valueOf(contentColor));

                // SeekBar change listener
                fontSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (previewText != null) {
                            FontSizes.applyToView(previewText, context, progress);
                        }
                        if (fontLevelLabel != null) {
                            fontLevelLabel.setText(FontSizes.labelForLevel(context, progress));
                        }
                        // Staged only; it is written to storage by Save's apply() or removed again
                        // by Cancel or Close.
                        editor.putInt("fontTempLevel", progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
            }

            if (saveButton != null) {
                saveButton.setTextColor(contentColor);
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the slider rather than the staged value, and saves 0 when there is
                        // no slider. The level goes through FontSizes.saveLevel and is also stored
                        // under "fontSize"; apply() also flushes any staged "fontTempLevel".
                        int newLevel = fontSeekBar != null ? fontSeekBar.getProgress() : 0;
                        FontSizes.saveLevel(editor, newLevel);
                        editor.putInt("fontSize", newLevel);
                        editor.apply();


                        // Only this action relaunches the host: a new intent for the activity's
                        // own class with FLAG_ACTIVITY_CLEAR_TOP, so activities stacked above an
                        // existing instance in the task are finished.
                        if (action.equals("BelongAnswere")) {
                            Intent intent = new Intent(context, activity.getClass());
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // When daily is 7, no extras are sent and BibleApplication.rewardedReady is
                            // left unchanged.
                            if (daily != 7) {
                                intent.putExtra("Ver", ver);
                                intent.putExtra("Book", book);
                                intent.putExtra("Chap", chapter);
                                intent.putExtra("ChapQuant", chapterQuant);
                                intent.putExtra("BookName", bookName);
                                intent.putExtra("Daily", daily);
                                BibleApplication.rewardedReady = true;
                            }

                            // The start is posted 100 ms later on the main thread while the dialog
                            // is dismissed right away below; legacyMode selects a plain start
                            // instead of the custom enter and exit animation.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (!BibleApplication.legacyMode) {
                                    Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(activity, AnimationRes.enter_anim,
                                            AnimationRes.exit_anim).toBundle();
                                    context.startActivity(intent, bundle);
                                }else{
                                    context.startActivity(intent);
                                }
                            }, 100);
                        }

                        if (dialog.isShowing())
                            dialog.dismiss();
                    }
                });
            }

            if (cancelButton != null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel discards the staged level and writes that removal; the saved
                        // level is left as it was.
                        editor.remove("fontTempLevel");
                        editor.apply();
                        if (dialog.isShowing())
                            dialog.dismiss();
                    }
                });
            }

            // Close behaves like Cancel, removing the staged level before dismissing.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.remove("fontTempLevel");
                    editor.apply();
                    if (dialog.isShowing())
                        dialog.dismiss();
                }
            });

            //réinitialiser le niveau à sa valeur par défaut
            TextView defaultSaveButton = (TextView) layout.findViewById(ViewIds.default_button);
            if (defaultSaveButton != null) {
                defaultSaveButton.setTextColor(contentColor);

                defaultSaveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resets to the level from FontSizes.screenSizeClass. When the value
                        // changes, setProgress fires the slider listener, so the preview, label
                        // and staged level follow, but nothing is saved until Save.
                        int resetLevel = FontSizes.screenSizeClass(context);
                        if (fontSeekBar != null) {
                            fontSeekBar.setProgress(resetLevel);
                        }
                    }
                });
            }

            dialog.setContentView(layout);
            // Skipped while the activity is finishing, in which case the dialog is built but never
            // displayed.
            if (!activity.isFinishing()) {
                dialog.show();
            }
        }
    }
}
