/*
 * Shows its entries in a single-choice dialog through ModuleChooserAdapter with the choice_item
 * row layout, and stores the chosen entry value once the listener approves. Each tap also
 * publishes the new dialog in the static BibleApplication.dialogRef as a weak reference, which
 * does not keep the dialog alive.
 */
package kjv.bible.with.concordance.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import java.lang.ref.WeakReference;

import kjv.bible.with.concordance.BibleApplication;

import app.resids.LayoutIds;
import app.resids.MenuIds;
import app.resids.StringIds;

import ads2.AppUtils;

import app.ui.adapter.ModuleChooserAdapter;

public class ModuleChooserPreference extends ListPreference {
    private AlertDialog dialog;

    private final AppUtils themeManager = AppUtils.INSTANCE;

    public ModuleChooserPreference(Context context) {
        super(context);
    }

    @Override
    protected void onClick() {
        Context ctx = getContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, MenuIds.dialog_theme);

        // The previous dialog is dismissed before the empty-entries check, so a tap with no
        // entries still closes an open dialog.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        CharSequence[] entries = getEntries();
        
        if (entries == null || entries.length == 0) {
            return;
        }
        
        // The result is -1 when the value matches no entry, and then no row starts checked.
        int checkedItem = findIndexOfValue(getValue());

        builder.setSingleChoiceItems(
                new ModuleChooserAdapter(ctx, LayoutIds.choice_item, entries),
                checkedItem,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Entry values are read at click time and bounds-checked, since entries
                        // and entry values are separate arrays.
                        CharSequence[] entryValues = getEntryValues();
                        if (entryValues != null && which >= 0 && which < entryValues.length) {
                            CharSequence value = entryValues[which];
                            if (callChangeListener(value.toString())) {
                                // setValueIndex stores entryValues[which], the same string that
                                // was passed to the listener.
                                setValueIndex(which);
                            }
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

        builder.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.setTitle(ctx.getResources().getString(StringIds.module_dialog_title));

        // Replaced on every tap that reaches this point, even if the Activity state later prevents
        // show.
        BibleApplication.dialogRef = new WeakReference<>(alertDialog);

        this.dialog = alertDialog;

        if(ctx instanceof Activity){
            Activity activity = (Activity) ctx;
            if(!activity.isFinishing() && !activity.isDestroyed()){
                alertDialog.show();
                themeManager.tintDialogButton(ctx, alertDialog);   
            }
        } else {
            alertDialog.show();
            themeManager.tintDialogButton(ctx, alertDialog);
        }
    }

    @Override
    public void onDetached() {
        super.onDetached();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Used when the preference is inflated from XML; the one-argument constructor serves code that
     * builds it directly.
     */
    public ModuleChooserPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ModuleChooserPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
