/*
 * Supplies round colour swatches from an int array of colours and marks the one equal to the
 * selected colour. getView inflates the swatch layout only when no recycled view is given, and
 * stores the two image views in a SwatchHolder kept as the view's tag. Each call paints a new oval
 * GradientDrawable filled with that position's colour.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import kjv.bible.with.concordance.BibleApplication;

import app.resids.LayoutIds;
import app.resids.ViewIds;

public class ColorSwatchAdapter extends BaseAdapter
{
	private final Context context;
	private final int[] colors;
	private int selectedColor;

	public ColorSwatchAdapter(Context context, int[] colors,
		int selectedColor)
	{
		// A null context falls back to the application context. A null array becomes an empty one,
		// so getCount returns 0 instead of failing.
		this.context = context == null ?
			BibleApplication.getAppContext() : context;
		this.colors = colors == null ? new int[0] : colors;
		this.selectedColor = selectedColor;
	}

	@Override
	public int getCount()
	{
		return colors != null ? colors.length : 0;
	}

	@Override
	public Object getItem(int position)
	{
		// Out-of-range positions yield 0 instead of throwing, and the colour comes back boxed as
		// an Integer.
		return colors != null && position >= 0 && position < colors.length
			? colors[position] : 0;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent)
	{
		if (context == null)
			return v;
		ColorSwatchAdapter.SwatchHolder holder;
		if (v == null) {
			v = LayoutInflater.from(context).inflate(
				LayoutIds.colorSwatchItem, parent, false);
			holder = new ColorSwatchAdapter.SwatchHolder();
			holder.swatch = v.findViewById(ViewIds.swatch);
			holder.selectedMark = v.findViewById(ViewIds.selectedMark);
			v.setTag(holder);
		} else
			holder = (ColorSwatchAdapter.SwatchHolder) v.getTag();
		if (colors != null && position >= 0 && position < colors.length) {
			final int color = colors[position];
			final GradientDrawable background =
				new GradientDrawable();
			background.setShape(GradientDrawable.OVAL);
			background.setColor(color);
			holder.swatch.setBackground(background);
			// Matching is by colour value, not by position, so two equal colours in the array
			// would both show the mark.
			if (color == selectedColor)
				holder.selectedMark.setVisibility(View.VISIBLE);
			else
				holder.selectedMark.setVisibility(View.GONE);
		}
		return v;
	}

	static class SwatchHolder
	{
		ImageView swatch;
		ImageView selectedMark;
	}
}
