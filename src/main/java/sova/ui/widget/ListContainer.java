/*
 * Renders a vertical list of fixed-height rows from a RecyclerView adapter, but creates and binds
 * views only for the positions inside the window given by the pager's emulated top and height.
 * Scroll callbacks, adapter data changes and mode switches all run fillItems, which moves
 * off-range or type-mismatched rows into per-type scrap and then fills the missing positions. It
 * reuses scrap first and creates new holders otherwise. Each row sits at its position times the
 * item-plus-divider pitch, plus an 8dp offset, and the measured height covers every item. Dividers
 * are drawn under attached rows after the children.
 */
package sova.ui.widget;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import sova.x.Density;

@SuppressLint("ViewConstructor")
public final class ListContainer extends ViewGroup {

	@NonNull
	private final SubPagerOfList pager;

	private final int itemHeight;
	/**
	 * Type recorded for each created child; fillItems compares it with the adapter's current type
	 * for that position to decide whether the row must be replaced.
	 */
	private HashMap<View, Integer> viewTypes = new HashMap<>();

	/**
	 * Adapter position to the view laid out for it; after fillItems its keys lie inside the
	 * visible range.
	 */
	private SparseArray<View> attachedViews = new SparseArray<>();

	/**
	 * Scrap keyed by view type, then by the position last bound; scrapped views are not removed as
	 * children until setAdapter clears them.
	 */
	private SparseArray<SparseArray<View>> scrapViewsByType = new SparseArray<>();

	private Drawable divider = null;
	private int dividerHeight = 0;
	private final Rect dividerBounds = new Rect();

	/**
	 * Holds the child being handled by the measure, layout or draw loop, and is reset to null
	 * after each loop.
	 */
	private View currentChild = null;

	private int itemCount = 0;

	private ListAdapter2 adapter = null;

	/**
	 * Set when fillItems runs before the container has a width, so the next onLayout fills rows
	 * instead of only re-laying them.
	 */
	boolean pendingLayout = false;

	/**
	 * When true, the first visible position is pinned to 0 and row tops are shifted by the scroll
	 * offset, so rows follow the window rather than the list start.
	 */
	private boolean showFirstItemMode = false;

	/**
	 * Any data change re-runs setAdapter with the same adapter, which re-reads the count and
	 * rebinds every visible row.
	 */
	private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
		@Override
		public final void onChanged() {
			setAdapter(adapter);
		}
	};

	public final void setIsShowFirstItemMode(boolean value) {
		showFirstItemMode = value;

		fillItems();
		pendingLayout = false;
		requestLayout();
	}

	public ListContainer(@NonNull SubPagerOfList pager, int itemHeight) {
		super(pager.getContext());

		this.pager = pager;
		this.itemHeight = itemHeight;
	}

	@Override
	public final void removeView(View view) {
		super.removeView(view);

		viewTypes.remove(view);
	}

	/**
	 * Each scroll delta refills the rows and reports the new visible range to the adapter.
	 */
	public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			notifyVisibleRange(recyclerView);
		}

		@Override
		public final void onScrollStateChanged(RecyclerView recyclerView, int newState) { }
	};

	/**
	 * Creates the scrap array for a type on first use, so callers never get null.
	 */
	@NonNull
	private SparseArray<View> getRecycledViews(int type) {
		SparseArray<View> views = scrapViewsByType.get(type);
		if (views == null) {
			views = new SparseArray<>();
			scrapViewsByType.append(type, views);
		}
		return views;
	}

	/**
	 * A negative emulated top means that part of the list is scrolled above the window; for
	 * example, a top of -300 gives 300, and a top of 50 gives 0.
	 */
	private int getCurrentTop() {
		return Math.max(0, pager.getEmulatedTop() * -1);
	}

	/**
	 * Adds the visible height, reduced when the list starts partway down the window; for example,
	 * with height 1000 and top 200 the edge is 0+800, and with top -300 it is 300+1000=1300.
	 */
	private int getBottomEdge(int top) {
		return top + Math.min(
				pager.getEmulatedHeight(),
				pager.getEmulatedHeight() - pager.getEmulatedTop()
		);
	}

	/**
	 * Divides the scrolled offset by the row pitch; with itemHeight 100, divider 2 and offset 300
	 * this gives 300/102=2, and the 8dp top offset is not counted.
	 */
	private int getFirstVisiblePosition(int tableTop) {
		if(showFirstItemMode) return 0;

		return Math.max(tableTop / (itemHeight + dividerHeight), 0);
	}

	/**
	 * Adds one row of slack below the edge and caps at the last item; an edge of 1300 gives
	 * 12+1=13. If itemCount is 0 the result is -1, so the fill loop does nothing.
	 */
	private int getLastVisiblePosition(int tableTop, int bottomEdge) {
		if (showFirstItemMode) {
			return Math.min((bottomEdge - tableTop) / (itemHeight + dividerHeight) + 2, itemCount - 1);
		}

		return Math.min(bottomEdge / (itemHeight + dividerHeight) + 1, itemCount - 1);
	}

	private void fillItems() {

		// Rows are measured at exactly the container width, so without a width the fill waits for
		// onLayout.
		if(getMeasuredWidth() == 0) {
			pendingLayout = true;
			return;
		}

		int tableTop = getCurrentTop();
		int bottomEdge = getBottomEdge(tableTop);

		final int firstVisiblePosition = getFirstVisiblePosition(tableTop);
		final int lastVisiblePosition = getLastVisiblePosition(tableTop, bottomEdge);

		/* remove not visible */
		for(int index = getChildCount() - 1; index >= 0; index--) {
			View child = getChildAt(index);
			int attachedIndex = attachedViews.indexOfValue(child);
			int position = attachedIndex >= 0 ? attachedViews.keyAt(attachedIndex) : -1;

			if(position >= 0) {
				int itemType = viewTypes.get(child);
				int positionType = adapter.getItemViewType(position);

				if(position < firstVisiblePosition || position > lastVisiblePosition || itemType != positionType) {
					View view = attachedViews.get(position);
					if(view != null) {
						attachedViews.remove(position);
						getRecycledViews(viewTypes.get(view)).append(position, view);
					}
				}
			}
		}

		// A row already attached is kept, and in first-item mode it is re-laid because its top
		// depends on the scroll offset.
		for(int position = firstVisiblePosition; position <= lastVisiblePosition; position++) {

			View view = attachedViews.get(position);

			if(view != null) {
				//Но вьюха уже добавлена и ранее заджойнена
				if(showFirstItemMode) {
					view.layout(0, getItemTop(position), view.getMeasuredWidth(), getItemBottom(position));
					view.invalidate();
				}
			} else {
				//Вьюха не добавлена
				SparseArray<View> recycledViews = getRecycledViews(adapter.getItemViewType(position));
				// Prefers the view last bound to this same position, then the lowest-keyed view of
				// that type; with scrap at 4 and 9, position 9 takes its own view and position 12
				// takes the one from 4.
				view = recycledViews.get(position);

				if (view != null) {
					recycledViews.remove(position);
				} else {
					if (recycledViews.size() > 0) {
						view = recycledViews.valueAt(0);
						recycledViews.removeAt(0);
					}
				}

				if(view != null) {
					// Reused views carry the holder tagged at creation; forceLayout plus an exact
					// measure makes the rebound content lay out again.
					RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder) view.getTag();
					adapter.onBindViewHolder(viewHolder, position);
					view.forceLayout();
					int heightSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
					int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
					view.measure(widthSpec, heightSpec);
				} else {
					// The holder is created with the pager's parent list as parent but added to
					// this group, and its type is recorded so later passes can detect type
					// changes.
					RecyclerView.ViewHolder viewHolder = adapter.createViewHolder(pager.getParentList(), adapter.getItemViewType(position) );
					view = viewHolder.itemView;
					view.setTag(viewHolder);
					adapter.onBindViewHolder(viewHolder, position);
					addView(view);
					viewTypes.put(view, adapter.getItemViewType(position));
					int heightSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
					int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
					view.measure(widthSpec, heightSpec);
				}

				attachedViews.append(position, view);
				view.layout(
						0, getItemTop(position),
						view.getMeasuredWidth(), getItemBottom(position)
				);
				view.invalidate();
			}
		}

		invalidate();
	}

	/**
	 * With pitch 102, position 3 sits at 306 plus 8dp; first-item mode adds the scroll offset so
	 * position 0 sits at the window top.
	 */
	private int getItemTop(int position){

		if(showFirstItemMode)
			return Math.max(0, pager.getEmulatedTop() * -1) + (position * (itemHeight + dividerHeight)) + Density.dp(8.0f);
		else
			return (position * (itemHeight + dividerHeight)) + Density.dp(8.0f);
	}

	private int getItemBottom(int position){
		return getItemTop(position) + itemHeight;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// A deferred fill runs here once the width is known; otherwise attached rows are re-laid
		// across the full width, with a forced child relayout when the bounds changed.
		if(pendingLayout) {
			pendingLayout = false;
			fillItems();
		} else {

			View view;

			for(int index = 0; index < attachedViews.size(); index++) {
				int position = attachedViews.keyAt(index);
				currentChild = view = attachedViews.get(position);

				if(changed) view.forceLayout();

				view.layout(
						0, getItemTop(position),
						r - l, getItemBottom(position)
				);
			}

			currentChild = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int heightSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
		final int widthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);

		// Every child that is not GONE, scrap included, is measured exactly at full width by
		// itemHeight.
		for(int index = getChildCount() - 1; index >= 0; index--) {
			currentChild = getChildAt(index);
			if (currentChild.getVisibility() != GONE) {
				currentChild.measure(widthSpec, heightSpec);
			}
		}

		currentChild = null;

		// Covers all rows, the dividers between them and 8dp above and below; 10 rows of 100 with
		// divider 2 give 1018 plus 16dp.
		int h = (itemCount * itemHeight) + ((itemCount - 1) * dividerHeight) + Density.dp(16.0f);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h);
	}

	final void setSize(int width, int height) {
		setMeasuredDimension(width, height);
	}

	public final void setAdapter(@NonNull ListAdapter2 adapter) {

		// Unregistering the old adapter keeps a single adapter notifying this container.
		if(this.adapter != null)
			this.adapter.unregisterAdapterDataObserver(dataObserver);

		this.adapter = adapter;
		this.adapter.registerAdapterDataObserver(dataObserver);
		itemCount = adapter.getItemCount();

		// Attached rows are first moved to scrap so fillItems rebinds them, then the remaining scrap
		// is removed as children and dropped.
		for(int index = 0; index < attachedViews.size(); index++) {
			getRecycledViews(viewTypes.get(attachedViews.valueAt(index))).append(attachedViews.keyAt(index), attachedViews.valueAt(index));
		}
		attachedViews.clear();
		fillItems();
		// Scrap left after the fill holds rows the new data does not need; removeView also drops
		// their type entries.
		for(int index = 0; index < scrapViewsByType.size(); index++) {
			SparseArray<View> views = scrapViewsByType.valueAt(index);
			for(int i = 0; i < views.size(); i++) {
				removeView(views.valueAt(i));
			}
		}

		scrapViewsByType.clear();
		requestLayout();
		// notifyVisibleRange does not use its argument, so null is accepted here.
		notifyVisibleRange(null);
	}

	public final ListAdapter2 getListAdapter() {
		return adapter;
	}

	@Override
	protected final void dispatchDraw(@NonNull Canvas canvas) {
		super.dispatchDraw(canvas);

		// Draws a divider band under each attached row except the last item's, spanning the row's
		// width; the bounds are computed even when no divider is set.
		for(int index = 0; index < attachedViews.size(); index++) {
			int position = attachedViews.keyAt(index);
			currentChild = attachedViews.get(position);

			if(position < itemCount - 1) {
				dividerBounds.top = currentChild.getBottom();
				dividerBounds.left = currentChild.getLeft();
				dividerBounds.right = currentChild.getRight();
				dividerBounds.bottom = dividerBounds.top + dividerHeight;

				if(divider != null) {
					divider.setBounds(dividerBounds);
					divider.draw(canvas);
				}
			}
		}

		currentChild = null;
	}

	/**
	 * The divider's intrinsic height becomes the gap in the row pitch, and requestLayout makes
	 * onMeasure recompute the total height.
	 */
	public final void setDivider(@Nullable Drawable divider) {
		if (divider != null) {
			dividerHeight = divider.getIntrinsicHeight();
		} else {
			dividerHeight = 0;
		}

		this.divider = divider;
		requestLayout();
	}

	/**
	 * Refills first, then reports the first position, the count and the total; a first of 2 and a
	 * last of 13 give a count of 12.
	 */
	public final void notifyVisibleRange(RecyclerView recyclerView) {

		fillItems();

		final int tableTop = getCurrentTop();

		final int firstVisiblePosition = getFirstVisiblePosition(tableTop);
		final int lastVisiblePosition = getLastVisiblePosition(tableTop, getBottomEdge(tableTop));

		adapter.onRangeVisible(
				firstVisiblePosition,
				lastVisiblePosition - firstVisiblePosition + 1,
				itemCount
		);
	}

	/**
	 * Adapter base for ListContainer: adds a stored enabled flag (false by default), a title and a
	 * visible-range hook.
	 */
	public static abstract class ListAdapter2 extends RecyclerView.Adapter {
		private boolean enabled = false;

		public final boolean getEnabled() {
			return enabled;
		}

		public final void setEnabled(boolean value) {
			enabled = value;
		}

		public abstract String getTitle();

		/**
		 * Does nothing by default; ListContainer calls it after each refill from scrolling or
		 * setAdapter.
		 */
		public void onRangeVisible(int fromItem, int count, int itemCount) {

		}
	}
}
