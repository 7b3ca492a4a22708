/*
 * A base fragment that shows its data in a GridLayoutManager, taking the span count from
 * subclasses. Lifecycle hooks rebuild one spacing decoration and the list padding from
 * screenWidth. They then re-apply the span count once a later layout pass reports a new width. The
 * adapter is created lazily once and shared by getRecyclerAdapter and the layout listener.
 * ItemAdapter binds entries of the fragment's data list and reports first, last and middle flags
 * for the decoration.
 */
package sova.x.fragments.base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import me.brasavel.appkit.utils.Dimens;
import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.common.SpanSizeProvider;
import sova.x.fragments.VKRecyclerFragment;
import sova.ui.holder.BaseHolder;
import sova.x.ui.recyclerview.ItemFlagsProvider;
import sova.x.ui.recyclerview.SpanLayoutManager;

public abstract class GridFragment<T>
		extends VKRecyclerFragment<T>
{
	/**
	 * Created on the first getAdapter call and reused afterwards; the span-count listener notifies
	 * this same instance.
	 */
	private ItemAdapter<?> adapter;
	private RecyclerView.ItemDecoration itemDecoration;
	/**
	 * While null, every position takes a single span.
	 */
	SpanSizeProvider spanSizeProvider;

	public GridFragment(final int layout)
	{
		super(layout);
	}

	@Override
	protected final RecyclerView.Adapter getRecyclerAdapter()
	{
		return getAdapter();
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Builds the first decoration and padding; onConfigurationChanged rebuilds them later.
		updateItemDecoration();
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// false means the span count is re-applied only after a layout pass finds a width
		// different from the one read now.
		updateSpanCountOnLayout(false);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Rotation can change screenWidth, so padding and decoration are recomputed and the span
		// count is re-applied once the new width is laid out.
		updateItemDecoration();
		updateSpanCountOnLayout(false);
	}

	private void updateItemDecoration()
	{
		// Removing the previous decoration first keeps just one decoration from this method on the
		// list across repeated calls.
		list.removeItemDecoration(itemDecoration);
		itemDecoration = createItemDecoration();
		if (itemDecoration != null)
		{
			list.addItemDecoration(itemDecoration);
		}
	}

	protected abstract int getSpanCount();

	/**
	 * Also sets the list's own padding as a side effect. Example: screenWidth 1000 gives spacing
	 * dp(12), margin dp(20), parh dp(38), so horizontal list padding is dp(50). At 500, spacing is
	 * dp(8), margin dp(16) and parh 0. Below 480, spacing is 0 and margin dp(8).
	 */
	protected SpanLayoutManager createItemDecoration()
	{
		final SpanLayoutManager itemDecoration = new SpanLayoutManager(null, !isTablet);
		int spacing = 0;
		if (screenWidth >= 600)
		{
			spacing = Dimens.dp(12.0F);
		}
		else if (screenWidth >= 480) spacing = Dimens.dp(8.0F);
		final int margin = Dimens.dp(8.0F) + spacing;
		// At 924 and wider, the width beyond 924 is split across both sides to center the content,
		// with at least 16 per side.
		final int parh = screenWidth >= 924 ? Dimens.dp(Math.max(16, (screenWidth - 840 - 84) / 2)) : 0;
		final UsableRecyclerView view = list;
		view.setPadding(parh + spacing, margin, parh + spacing, spacing);
		itemDecoration.setPadding(spacing, margin, spacing, spacing);
		return itemDecoration;
	}

	public final void updateSpanCountOnLayout(final boolean afterAddAdapter)
	{
		// The width is captured before the next layout pass. The listener stays registered until a
		// pass sees a different width, or any width above zero when afterAddAdapter is true. It
		// then applies the span count once and removes itself. Before the view exists there is no
		// list yet; onViewCreated asks again.
		if (list == null) return;
		final int _W = list.getWidth();
		// Re-applies the span count once the list has been laid out with a new width
		list.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public final void onGlobalLayout()
			{
				if (list != null
						&& (list.getWidth() != _W || list.getWidth() > 0 && afterAddAdapter))
				{
					GridLayoutManager glm = (GridLayoutManager) list.getLayoutManager();
					if (glm != null)
					{
						glm.setSpanCount(getSpanCount());
						glm.requestLayout();
						getAdapter().notifyDataSetChanged();
					}
					list.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
	}

	@Override
	protected final RecyclerView.LayoutManager createLayoutManager()
	{
		// Starts with one span; updateSpanCountOnLayout replaces it with getSpanCount() after
		// layout.
		final GridLayoutManager manager = new GridLayoutManager(getActivity(), 1);
		manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
		{
			@Override
			public final int getSpanSize(int position)
			{
				if (spanSizeProvider == null) return 1;
				final SpanSizeProvider provider = spanSizeProvider;
				manager.getSpanCount();
				return provider.getSpanSize();
			}
		});
		return manager;
	}

	protected abstract ItemAdapter<?> createAdapter();

	public final ItemAdapter<?> getAdapter()
	{
		if (adapter == null) adapter = createAdapter();
		return adapter;
	}

	/**
	 * Non-static, so it reads the enclosing fragment's data list directly.
	 */
	public abstract class ItemAdapter<VH extends BaseHolder>
			extends UsableRecyclerView.Adapter
			implements
			ItemFlagsProvider
	{
		protected ItemAdapter()
		{
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder itemHolder, final int position)
		{
			//noinspection unchecked
			bindItem((VH) itemHolder, position);
		}

		public void bindItem(VH holder, int position)
		{
			holder.setItem(data.get(position));
		}

		@Override
		public int getItemCount()
		{
			// A null data list counts as empty.
			return data == null ? 0 : data.size();
		}

		@Override
		public int getItemFlags(int position)
		{
			final int count = getItemCount();
			// Asking for one past the last item yields no flags. With a single item, position 0
			// gets 2|4 = 6.
			if (position == count) return 0;
			// 2 marks the first item, 4 the last one, 1 any other item
			int flags = 0;
			if (position == 0) flags |= 2;
			if (position == count - 1) flags |= 4;
			if (flags == 0) flags |= 1;
			return flags;
		}
	}
}
