package com.vk.attachpicker.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even gaps between the cells of a grid of spanCount columns that follows headerCount full-width
 * header rows (which get no gaps); topSpacing goes above the first grid row, and includeEdge also
 * puts the spacing at the outer edges.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
	private final int spacing;
	private final int spanCount;
	private final int headerCount;
	private final int topSpacing;
	private final boolean includeEdge;

	public GridSpacingItemDecoration(int spacing, int spanCount, int headerCount, int topSpacing, boolean includeEdge) {
		this.spacing = spacing;
		this.spanCount = spanCount;
		this.headerCount = headerCount;
		this.topSpacing = topSpacing;
		this.includeEdge = includeEdge;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view) - headerCount;
		if (position < 0) return;
		int column = position % spanCount;
		if (includeEdge) {
			outRect.left = spacing - column * spacing / spanCount;
			outRect.right = (column + 1) * spacing / spanCount;
			outRect.top = position < spanCount ? spacing + topSpacing : 0;
			outRect.bottom = spacing;
		} else {
			outRect.left = column * spacing / spanCount;
			outRect.right = spacing - (column + 1) * spacing / spanCount;
			outRect.top = position >= spanCount ? spacing : topSpacing;
		}
	}
}
