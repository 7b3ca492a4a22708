/*
 * Wraps another RecyclerView adapter and forwards each overridden callback to it unchanged: view
 * creation, binding, counts, view types, ids, recycling, attach and detach events, and observer
 * registration. Subclasses can override single callbacks while the wrapped adapter keeps doing the
 * real work.
 */
package sova.x.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class DelegatingAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T>
{
	protected final RecyclerView.Adapter<T> wrapped;

	public DelegatingAdapter(final RecyclerView.Adapter<T> delegate)
	{
		this.wrapped = delegate;
	}

	@Override
	public T onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return this.wrapped.onCreateViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(T holder, int position)
	{
		this.wrapped.onBindViewHolder(holder, position);
	}

	@Override
	public int getItemCount()
	{
		return this.wrapped.getItemCount();
	}

	@Override
	public int getItemViewType(int position)
	{
		return this.wrapped.getItemViewType(position);
	}

	/**
	 * Both adapters record the flag. RecyclerView reads hasStableIds from this wrapper, while
	 * getItemId is answered by the wrapped adapter, so the wrapped adapter's setting has to match.
	 */
	@Override
	public void setHasStableIds(boolean hasStableIds)
	{
		super.setHasStableIds(hasStableIds);

		this.wrapped.setHasStableIds(hasStableIds);
	}

	@Override
	public long getItemId(int position)
	{
		return this.wrapped.getItemId(position);
	}

	@Override
	public void onViewRecycled(T holder)
	{
		this.wrapped.onViewRecycled(holder);
	}

	@Override
	public boolean onFailedToRecycleView(T holder)
	{
		return this.wrapped.onFailedToRecycleView(holder);
	}

	@Override
	public void onViewAttachedToWindow(T holder)
	{
		this.wrapped.onViewAttachedToWindow(holder);
	}

	@Override
	public void onViewDetachedFromWindow(T holder)
	{
		this.wrapped.onViewDetachedFromWindow(holder);
	}

	/**
	 * Observers are registered on the wrapped adapter, so its notify calls reach the RecyclerView.
	 * Notifying through this wrapper's own observable reaches no observer registered here, so
	 * change notifications have to come from the wrapped adapter.
	 */
	@Override
	public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer)
	{
		this.wrapped.registerAdapterDataObserver(observer);
	}

	@Override
	public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer)
	{
		this.wrapped.unregisterAdapterDataObserver(observer);
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView)
	{
		this.wrapped.onAttachedToRecyclerView(recyclerView);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView)
	{
		this.wrapped.onDetachedFromRecyclerView(recyclerView);
	}
}
