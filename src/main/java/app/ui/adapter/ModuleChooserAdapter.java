/*
 * Lists modules in a dialog. Each entry is a pipe-separated string whose first field is the module
 * key and whose second is a size text. The constructor marks a key as installed when a text file
 * named from the package and key exists in the files directory, and keeps that file's split
 * contents. getView shows installed rows with a check mark and a tappable icon, and other rows
 * with a down arrow, language and size. It checks the radio button of the key stored under
 * "qapjTops". Row taps go to onSelectClick and icon taps go to onRowClick.
 */
package app.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kjv.bible.with.concordance.BibleApplication;

import app.resids.ArrayIds;
import app.resids.LayoutIds;
import app.resids.StringIds;
import app.resids.ViewIds;

import app.dialog.DownloadDialogs;

import app.settings.SettingsFragment;

import ads2.AppUtils;

public class ModuleChooserAdapter extends ArrayAdapter
{
	private final AppUtils utils = AppUtils.INSTANCE;
	private final Set installedNames = new HashSet<>();
	private final Map entriesByName = new HashMap<>();
	/**
	 * These statics are shared by every instance and filled by the first constructor run.
	 * resetInitialized makes the next constructor reload them from the resources.
	 */
	private static int tintColor;
	private static Locale displayLocale;
	private static String defaultLabel;
	private SharedPreferences prefs;
	private static boolean initialized;
	private final View.OnClickListener downloadListener = this::onRowClick;
	private final View.OnClickListener selectListener = this::onSelectClick;

	public ModuleChooserAdapter(Context context, int i, CharSequence[] entries)
	{
		super(context, i, entries);
		prefs = utils.getPreferences(context);

		if (!initialized) {
			defaultLabel = context.getResources()
				.getStringArray(ArrayIds.defaultArray)[0];
			// Only the language code of the current configuration is kept. getView names each
			// module's language in that locale.
			displayLocale = new Locale(context.getResources()
				.getConfiguration().locale.getLanguage());
			tintColor = utils.getThemeColor(context, "kbymqdZbx");
			initialized = true;
		}

		final String path = BibleApplication.getFilesDirPath();
		final String pkg = context.getPackageName();
		for (final CharSequence entry : entries) {
			if (entry == null) continue;
			// The key is the text before the first "|", trimmed, so "ABC|4 MB" gives "ABC".
			final String key = entry.toString().split("\\|")[0].trim();
			if (utils.fileExists(path, pkg + "." + key, "txt")) {
				installedNames.add(key);
				// The file's text is also split on "|", and getView reads its second field as a
				// language code.
				entriesByName.put(key,
					utils.readFileText(new File(path
						+ pkg + "." + key + ".txt"))
						.split("\\|"));
			}
		}
	}

	/**
	 * Handles the icon on installed rows; the icon's tag is the key. The default module and the
	 * active one (stored under "qapjTops", falling back to the default key) only get a toast. Any
	 * other key opens a confirmation dialog, which requires the view's context to be an
	 * AppCompatActivity for the cast.
	 */
	private void onRowClick(View v)
	{
		final String key = (String) v.getTag();
		final Context ctx = v.getContext();
		final String def =
			ctx.getResources()
				.getString(StringIds.defaultModuleKey);
		final String active = prefs != null
			? prefs.getString("qapjTops", def)
			: def;
		if (key.equals(def))
			utils.showToast(ctx,
				ctx.getResources()
					.getString(StringIds.defaultModuleMessage),
				Toast.LENGTH_LONG,
				Gravity.CENTER);
		else if (key.equals(active))
			utils.showToast(ctx,
				ctx.getResources()
					.getString(StringIds.activeModuleMessage),
				Toast.LENGTH_LONG,
				Gravity.CENTER);
		else
			DownloadDialogs.INSTANCE.showConfirmDialog(ctx,
				(AppCompatActivity) ctx, "FullersMinistr", key);
	}

	/**
	 * Handles a tap on a whole row; the row's tag is its ItemHolder, whose key getView set.
	 * Choosing the active key only warns. A key other than the first fallbackArray entry is passed
	 * to shareBibleFile if the fragment exists. Either way, a dialog still held in dialogRef is
	 * then dismissed.
	 */
	private void onSelectClick(View v)
	{
		final ItemHolder holder = (ItemHolder) v.getTag();
		final String key = holder.key;
		final Context ctx = v.getContext();
		final String active = prefs == null ? null
		: prefs.getString("qapjTops", ctx.getString(StringIds.defaultModuleKey));
		if (key.equals(active))
			utils.showToast(ctx, ctx.getString(StringIds.activeModuleWarning),
				Toast.LENGTH_LONG, Gravity.CENTER);
		else if (!key.equals(ctx.getResources()
				.getStringArray(ArrayIds.fallbackArray)[0])) {
			final SettingsFragment fragment =
				SettingsFragment.getInstance();
			if (fragment != null)
				fragment.shareBibleFile(ctx, key);
		}
		if (BibleApplication.dialogRef != null
			&& BibleApplication.dialogRef
				.get() != null)
			((AlertDialog) BibleApplication.dialogRef
				.get())
				.dismiss();
	}

	public static void resetInitialized()
	{
		initialized = false;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		final Context ctx = getContext();
		if (prefs == null) prefs = utils.getPreferences(ctx);

		final ItemHolder holder;
		if (view == null) {
			view = LayoutInflater.from(ctx)
				.inflate(LayoutIds.moduleItem,
				parent, false);
			holder = new ItemHolder(view);
			view.setTag(holder);
		} else
			holder = (ItemHolder) view.getTag();

		final String raw = (String) getItem(position);
		String[] parts = new String[0];
		if (raw != null) parts = raw.split("\\|");
		// split drops trailing empty strings, so parts is empty only for a null entry or one made
		// only of separators, such as "|".
		if (parts.length == 0)
			return view;

		final String key = parts[0].trim();
		boolean checked = false;

		// The name, size and status views are filled only when the entry has a second field.
		if (parts.length > 1) {
			holder.sizeView.setText(parts[1].trim());

			String label = defaultLabel;
			Locale lang = null;
			String sizeSuffix = "";

			if (!installedNames.contains(key)) {
				holder.nameView.setText(key + " \u25BC"); // ▼
				holder.downloadIcon.setVisibility(View.INVISIBLE);
				// The listener is cleared because a recycled view may still carry the one set for
				// an installed row.
				holder.downloadIcon.setOnClickListener(null);

				// For modules that are not installed, the language and size come from saved values
				// 2 and 4 for this key. For example, size "12" gives the suffix " - (12 MB)".
				lang = new Locale(utils.getSavedValue(ctx, key, 2));
				final String size = utils.getSavedValue(ctx, key, 4);
				sizeSuffix = " - (" + size + " MB)";
			} else {
				holder.downloadIcon.setVisibility(View.VISIBLE);
				holder.nameView.setText(key + " \u2713"); // ✓

				final String[] meta = (String[]) entriesByName.get(key);
				if (meta != null && meta.length > 1)
					lang = new Locale(meta[1].trim().toLowerCase());

				holder.downloadIcon.setTag(key);
				holder.downloadIcon.setOnClickListener(downloadListener);
			}


			if (lang != null) {
				// The language name is given in displayLocale with its first letter upper-cased,
				// so "français" becomes "Français". An empty name, or no language, keeps
				// defaultLabel.
				final String display = lang.getDisplayLanguage(displayLocale);
				if (!display.isEmpty())
					label = display.substring(0, 1).toUpperCase()
						+ display.substring(1);
			}

			holder.statusView.setText(TextUtils.concat(label, sizeSuffix));
		}

		holder.radioGroup.clearCheck();
		if (prefs != null) {
			final String def = ctx.getString(StringIds.defaultModuleKey);
			final String active = prefs.getString("qapjTops", def);
			checked = key.equals(active);
			holder.radioButton.setChecked(checked);
		}

		holder.key = key;
		// The same listener object serves every row and reads holder.key, which was set just
		// above.
		view.setOnClickListener(selectListener);

		// Unchecked rows get a null tint so a recycled view does not keep the checked tint.
		if (checked) holder.radioButton.setButtonTintList(
			ColorStateList.valueOf(tintColor));
		else holder.radioButton.setButtonTintList(null);

		return view;
	}

	/**
	 * Holds the row's child views and the key bound last, so the click handlers find the module
	 * without a position.
	 */
	public static class ItemHolder
	{
		public TextView nameView;
		public TextView sizeView;
		public TextView statusView;
		public RadioButton radioButton;
		public RadioGroup radioGroup;
		public ImageView downloadIcon;
		public String key;

		public ItemHolder(View v)
		{
			nameView = (TextView) v.findViewById(
				ViewIds.moduleName);
			sizeView = (TextView) v.findViewById(
				ViewIds.moduleSize);
			statusView = (TextView) v.findViewById(
				ViewIds.moduleStatus);
			radioButton = (RadioButton) v.findViewById(
				ViewIds.moduleRadio);
			radioGroup = (RadioGroup) v.findViewById(
				ViewIds.moduleRadioGroup);
			downloadIcon = (ImageView) v.findViewById(
				ViewIds.moduleDownloadIcon);
		}
	}
}
