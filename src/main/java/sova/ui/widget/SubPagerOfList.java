package sova.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sova.x.Density;
import sova.ui.widget.ListContainer.ListAdapter2;

/**
 * A row of an outer list that holds several lists as tabs: the tab titles on top, the current tab's rows below it.
 * The rows are laid out by a ListContainer, which creates only those inside the window of the outer list.
 */
public class SubPagerOfList extends LinearLayout {

	/** Told when another tab was chosen. */
	public interface Callback {
		void onChanged();
	}

	/** The items of the outer list's row, with the row's position in that list. */
	public static class ArrayListWithIndex<T> extends ArrayList<T> {
		public int index;
	}

	private final LinearLayout tabs;
	private final List<ListContainer> pages = new ArrayList<>();
	private int current = -1;
	@Nullable
	private Callback callback;
	@Nullable
	private RecyclerView parentList;

	private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			if (current >= 0) {
				pages.get(current).scrollListener.onScrolled(recyclerView, dx, dy);
			}
		}
	};

	public SubPagerOfList(Context context) {
		this(context, null);
	}

	public SubPagerOfList(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		tabs = new LinearLayout(context);
		addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, Density.dp(48f)));
	}

	/** One tab for each adapter, titled by it; its rows are itemHeightRes high, with the divider between them. */
	public final void setAdapters(@NonNull List<ListAdapter2> adapters, @DimenRes int itemHeightRes, @Nullable Drawable divider, @Nullable Callback callback) {
		this.callback = callback;
		for (ListContainer page : pages) {
			removeView(page);
		}
		pages.clear();
		tabs.removeAllViews();
		// the chosen tab is shown again once its page exists again
		int chosen = current;
		current = -1;
		int itemHeight = getResources().getDimensionPixelSize(itemHeightRes);
		for (int i = 0; i < adapters.size(); i++) {
			final int index = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapters.get(i).getTitle());
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(Density.dp(12f), 0, Density.dp(12f), 0);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					select(index);
				}
			});
			tabs.addView(tab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			ListContainer page = new ListContainer(this, itemHeight);
			page.setDivider(divider);
			page.setVisibility(GONE);
			pages.add(page);
			addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			page.setAdapter(adapters.get(i));
		}
		if (!pages.isEmpty()) {
			show(chosen >= 0 && chosen < pages.size() ? chosen : 0);
		}
	}

	private void select(int index) {
		if (index == current) {
			return;
		}
		show(index);
		if (callback != null) {
			callback.onChanged();
		}
	}

	private void show(int index) {
		current = index;
		for (int i = 0; i < pages.size(); i++) {
			pages.get(i).setVisibility(i == index ? VISIBLE : GONE);
			tabs.getChildAt(i).setSelected(i == index);
			((TextView) tabs.getChildAt(i)).setAlpha(i == index ? 1f : 0.5f);
		}
		pages.get(index).notifyVisibleRange(parentList);
	}

	/** The top of the current tab's rows in the outer list's window: negative once scrolled past it. */
	public final int getEmulatedTop() {
		int top = 0;
		View view = current >= 0 ? pages.get(current) : this;
		while (view != null && view != parentList) {
			top += view.getTop();
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}
		return top;
	}

	/** The height of the outer list's window. */
	public final int getEmulatedHeight() {
		return parentList != null ? parentList.getHeight() : getResources().getDisplayMetrics().heightPixels;
	}

	/** The outer list, which the rows are created for. */
	public final ViewGroup getParentList() {
		return parentList != null ? parentList : this;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		for (View view = this; view.getParent() instanceof View; ) {
			view = (View) view.getParent();
			if (view instanceof RecyclerView) {
				parentList = (RecyclerView) view;
				parentList.addOnScrollListener(scrollListener);
				break;
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (parentList != null) {
			parentList.removeOnScrollListener(scrollListener);
			parentList = null;
		}
		super.onDetachedFromWindow();
	}
}
