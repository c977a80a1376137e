/*
 * Shows one given view as the only item of a RecyclerView. setVisible hides it or shows it again
 * through remove and insert notifications.
 */
package app.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class SingleViewAdapter
	extends RecyclerView.Adapter
{
	private final View headerView;
	private boolean visible = true;
	
	public SingleViewAdapter(View view)
	{
		this.headerView = view;
	}
	
	@Override
	public int getItemCount()
	{
		return visible ? 1 : 0;
	}
	
	/**
	 * Does nothing here. onBindViewHolder routes through it so a subclass can bind the fixed view.
	 */
	public void bindHolder(SingleHolder singleHolder, int position)
	{}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindHolder((SingleHolder) holder, position);
	}
	
	@Override
	public SingleHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// The same view is returned each time, so only one holder may exist.
		final ViewGroup.LayoutParams params = new 
			RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
		headerView.setLayoutParams(params);
		return new SingleHolder(headerView);
	}
	
	public void setVisible(boolean state)
	{
		// The adapter notifies only on a real change, so the count and the notifications stay in
		// step.
		if (visible != state) {
			visible = state;
			if (visible) notifyItemInserted(0);
			else notifyItemRemoved(0);
		}
	}
	
	public static class SingleHolder
		extends RecyclerView.ViewHolder
	{
		SingleHolder(View holderView)
		{
			super(holderView);
		}
	}
}
