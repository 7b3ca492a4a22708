/*
 * A base fragment that groups items into sections through a Segmenter and lays them out with the
 * SuperSLiM LayoutManager using GridSLM parameters. updateList hands the current segmenter to the
 * lazily created adapter before the base update, and loadMore forwards to the segmenter after the
 * base call. SegmenterAdapter maps positions to header (0), item (1) and footer (2) rows, adding
 * the footer only when the segmenter has one. It writes each row's grid layout parameters at bind
 * time. Screen-width-dependent padding and spacing are recomputed on configuration changes and
 * kept in fields for subclasses.
 */
package sova.x.fragments.base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tonicartos.superslim.GridSLM;
import com.tonicartos.superslim.LayoutManager;

import me.brasavel.appkit.utils.Dimens;
import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.R;
import sova.x.fragments.VKRecyclerFragment;
import sova.x.fragments.friends.LivePresenter2;
import sova.ui.holder.BaseHolder;
import sova.x.ui.recyclerview.FastScroller;
import sova.x.ui.recyclerview.ItemFlagsProvider;
import sova.x.ui.recyclerview.RecyclerDecoration;
import sova.x.ui.recyclerview.SpanLayoutManager;
import sova.x.ui.util.Segmenter;

public abstract class SegmenterFragment<T>
		extends VKRecyclerFragment<T>
{
	/**
	 * Pixel values rewritten by each createItemDecoration call; horizontalPadding stays 0 below
	 * screenWidth 924.
	 */
	protected int horizontalPadding;
	protected int itemSpacing;
	private SegmenterAdapter<T, ?> adapter;
	private SpanLayoutManager itemDecoration;

	public SegmenterFragment()
	{
		this(Integer.MAX_VALUE);
	}

	public SegmenterFragment(final int layout)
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
		updateItemDecoration();
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		updateItemDecoration();
		// Layout parameters are set only at bind time, so every row is rebound to pick up the new
		// decoration's top padding for the footer.
		getAdapter().notifyDataSetChanged();
	}

	public final void updateItemDecoration()
	{
		// Before the view exists there is no list to decorate.
		if (list == null) return;
		list.removeItemDecoration(itemDecoration);
		itemDecoration = createItemDecoration();
		if (itemDecoration != null)
		{
			list.addItemDecoration(itemDecoration);
		}
	}

	/**
	 * Unlike the grid version, margin does not include itemSpacing. Example: screenWidth 700 gives
	 * itemSpacing dp(12) and margin dp(6)+dp(8). At 500, itemSpacing is dp(8) and margin dp(8).
	 * Below 480, itemSpacing is 0 and margin dp(8).
	 */
	protected SpanLayoutManager createItemDecoration()
	{
		final SpanLayoutManager itemDecoration = new SpanLayoutManager(null, !isTablet);
		int margin = 0;
		if (screenWidth >= 600)
		{
			itemSpacing = Dimens.dp(12.0F);
			margin = Dimens.dp(6.0F);
		}
		else if (screenWidth >= 480) itemSpacing = Dimens.dp(8.0F);
		else itemSpacing = 0;
		margin += Dimens.dp(8.0F);
		// Same centering rule: the width beyond 924 is split over both sides, with at least 16 per
		// side.
		horizontalPadding = screenWidth >= 924 ? Dimens.dp(Math.max(16, (screenWidth - 840 - 84) / 2)) : 0;
		list.setPadding(horizontalPadding + itemSpacing, margin, horizontalPadding + itemSpacing, itemSpacing);
		itemDecoration.setPadding(itemSpacing, margin, itemSpacing, itemSpacing);
		return itemDecoration;
	}

	protected abstract int getColumnCount();

	@Override
	protected final RecyclerView.LayoutManager createLayoutManager()
	{
		return new LayoutManager(getActivity());
	}

	@Override
	protected final View onCreateFooterView(final LayoutInflater inflater)
	{
		// No separate footer view; the adapter supplies the footer as its own FooterHolder row.
		return null;
	}

	protected abstract SegmenterAdapter<T, ?> createAdapter();

	public final SegmenterAdapter<T, ?> getAdapter()
	{
		if (adapter == null) adapter = createAdapter();
		return adapter;
	}

	@Override
	public final void updateList()
	{
		// The segmenter is handed over before the base update runs, so counts seen during that
		// update come from the current segmenter.
		getAdapter().setSegmenter(getSegmenter());
		super.updateList();
	}

	/**
	 * By default every section uses the same column count; overriding can vary it by position.
	 */
	protected int getSectionColumns(final int position)
	{
		return getColumnCount();
	}

	protected abstract Segmenter getSegmenter();

	@Override
	public final void loadMore()
	{
		super.loadMore();
		getSegmenter().loadMore();
	}

	public abstract class SegmenterAdapter<T, VH extends BaseHolder<T>>
			extends UsableRecyclerView.Adapter
			implements
			FastScroller.SectionNameProvider,
			RecyclerDecoration.SectionProvider,
			ItemFlagsProvider
	{
		/**
		 * Null until setSegmenter; only getItemCount treats null as an empty list.
		 */
		protected Segmenter segmenter;

		protected SegmenterAdapter()
		{
		}

		public final SegmenterAdapter setSegmenter(final Segmenter segmenter)
		{
			this.segmenter = segmenter;
			notifyDataSetChanged();
			return this;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
		{
			// The cases match getItemViewType. Any other type returns null here, so subclasses
			// adding types also override this.
			switch (viewType)
			{
				case 0:
					return createHeaderHolder(parent);
				case 1:
					return createItemHolder(parent);
				case 2:
					return new FooterHolder(parent);
			}
			return null;
		}

		public RecyclerView.ViewHolder createHeaderHolder(final ViewGroup parent)
		{
			return new LivePresenter2(parent);
		}

		public abstract VH createItemHolder(final ViewGroup parent);

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder itemHolder, final int position)
		{
			// Every row gets GridSLM parameters with its section's first position and column
			// count. Margins are reset on each bind so a recycled view does not keep the footer's
			// top margin.
			final GridSLM.LayoutParams layoutParams = GridSLM.LayoutParams.from(itemHolder.itemView.getLayoutParams());
			layoutParams.height = GridSLM.LayoutParams.WRAP_CONTENT;
			layoutParams.setNumColumns(getSectionColumns(position));
			layoutParams.setFirstPosition(segmenter.getSectionStart(position));
			layoutParams.bottomMargin = 0;
			layoutParams.topMargin = 0;
			layoutParams.setSlm(GridSLM.ID);
			itemHolder.itemView.setLayoutParams(layoutParams);
			switch (getItemViewType(position))
			{
				case 0:
					bindHeader(itemHolder, layoutParams, position);
					break;
				case 1:
					//noinspection unchecked
					bindItem((VH) itemHolder, layoutParams, position);
					break;
				case 2:
					((FooterHolder) itemHolder).setItem(segmenter.getFooter());
					// The footer becomes its own section header starting at its own position,
					// offset by the decoration's top padding.
					layoutParams.isHeader = true;
					layoutParams.headerDisplay = 1;
					layoutParams.topMargin = itemDecoration != null ? itemDecoration.getTopPadding() : 0;
					layoutParams.setFirstPosition(position);
					break;
				default:
					bindExtra(itemHolder, layoutParams, position);
					break;
			}
		}

		public void bindExtra(final RecyclerView.ViewHolder holder, final GridSLM.LayoutParams layoutParams, final int position)
		{

		}

		public void bindHeader(final RecyclerView.ViewHolder itemHolder, final GridSLM.LayoutParams layoutParams, final int position)
		{
			((LivePresenter2) itemHolder).setItem(getHeaderTitle(position));
			layoutParams.isHeader = true;
			layoutParams.headerDisplay = 1;
		}

		public void bindItem(final VH holder, final GridSLM.LayoutParams layoutParams, final int position)
		{
			holder.setItem(getItem(position));
		}

		/**
		 * At 600 and wider, tablets get 160 dp columns with numColumns -1, and other devices get
		 * two 270 dp columns. Narrower screens get one column.
		 */
		protected final void applyColumnLayout(final GridSLM.LayoutParams layoutParams)
		{
			if (screenWidth >= 600)
			{
				if (isTablet)
				{
					layoutParams.setColumnWidth(Dimens.dp(160.0F));
					layoutParams.setNumColumns(-1);
					return;
				}
				layoutParams.setColumnWidth(Dimens.dp(270.0F));
				layoutParams.setNumColumns(2);
				return;
			}
			layoutParams.setNumColumns(1);
		}

		@Override
		public int getItemViewType(final int position)
		{
			// The position right after the segmenter's rows is the footer slot.
			if (position == segmenter.getCount()) return 2;
			return segmenter.isSectionHeader(position) ? 0 : 1;
		}

		public final T getItem(final int position)
		{
			return (T) segmenter.getItem(position);
		}

		@Override
		public int getExtraItemCount(final int position)
		{
			// Only ordinary items (type 1) report extra items.
			if (getItemViewType(position) != 1) return 0;
			return getExtraCount();
		}

		public int getExtraCount()
		{
			return 0;
		}

		@Override
		public final String getSectionName(final int position, final int offset)
		{
			return getSectionLabel(position, offset);
		}

		public String getSectionLabel(int position, int offset)
		{
			return null;
		}

		@Override
		public int getItemCount()
		{
			if (segmenter == null) return 0;
			// A footer adds exactly one row after the segmenter's rows.
			return segmenter.getFooter() == null ? segmenter.getCount() : segmenter.getCount() + 1;
		}

		@Override
		public int getItemFlags(final int position)
		{
			int flags = 0;
			// max is the last non-footer index. With 10 segmenter rows, max is 9 with or without a
			// footer. Position 0 gets 2, positions 1 to 9 get 1, and the footer gets 0.
			final int max = getItemCount() - (segmenter.getFooter() != null ? 2 : 1);
			if (position == 0) flags |= 2;
			if (flags == 0 && position <= max) flags |= 1;
			return flags;
		}

		@Override
		public final CharSequence getHeaderTitle(final int position)
		{
			// A position equal to the item count is shifted back one row so the last section's
			// title is returned.
			return segmenter.getSectionTitle(segmenter.getSectionIndex(position == getItemCount() ? position - 1 : position));
		}

		@Override
		public final boolean needsLoadMore(final int position)
		{
			if (getItemViewType(position) != 1) return false;
			final int sectionStart = segmenter.getSectionStart(position);
			final int sectionIndex = segmenter.getSectionIndex(position);
			final int sectionSize = segmenter.getSectionSize(sectionIndex);
			final int columnCount = getColumnCount();
			// pos is the index inside the section, skipping the header row when the section starts
			// with one.
			final int pos = position - sectionStart - (segmenter.isSectionHeader(sectionStart) ? 1 : 0);
			// Example with 3 columns: size 7 gives lastRowStart 6; size 6 gives 6, then 3, so
			// positions 3 to 5 form the last row. The last section never asks for more.
			int lastRowStart = sectionSize / columnCount * columnCount;
			if (lastRowStart == sectionSize) lastRowStart -= columnCount;
			return pos >= lastRowStart && sectionIndex < segmenter.getSectionCount() - 1;
		}
	}

	public static final class FooterHolder
			extends BaseHolder
	{
		private ProgressBar progressBar = (ProgressBar) findView(R.id.load_more_progress);
		private ViewGroup errorContainer = (ViewGroup) findView(R.id.load_more_error);
		private TextView errorText = (TextView) findView(R.id.error_text);
		private View retryButton = findView(R.id.error_retry);

		public FooterHolder(final ViewGroup parent)
		{
			super(R.layout.appkit_load_more, parent);
			// A new footer shows the loading state until bind receives a state.
			showLoading();
		}

		private void showLoading()
		{
			progressBar.setVisibility(View.VISIBLE);
			errorContainer.setVisibility(View.GONE);
			errorText.setVisibility(View.GONE);
			retryButton.setVisibility(View.GONE);
		}

		@Override
		public final void bind(Object data)
		{
			Segmenter.Footer info = (Segmenter.Footer) data;
			// A null state leaves the current visibility unchanged.
			if (info.getState() == null) return;
			switch (info.getState())
			{
				case Loading:
					showLoading();
					break;
				// Error shows the message from the footer's toString plus the retry button;
				// Message shows the same text without retry.
				case Error:
					progressBar.setVisibility(View.GONE);
					errorContainer.setVisibility(View.VISIBLE);
					errorText.setVisibility(View.VISIBLE);
					retryButton.setVisibility(View.VISIBLE);
					errorText.setText(info.toString());
					break;
				case Message:
					progressBar.setVisibility(View.GONE);
					errorContainer.setVisibility(View.VISIBLE);
					errorText.setVisibility(View.VISIBLE);
					retryButton.setVisibility(View.GONE);
					errorText.setText(info.toString());
					break;
			}
		}
	}
}
