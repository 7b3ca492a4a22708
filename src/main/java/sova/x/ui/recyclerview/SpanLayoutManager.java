package sova.x.ui.recyclerview;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing around the cells of a grid or sectioned list: setPadding's left and right on each side of a
 * cell (not when fullWidth), its bottom below each cell; the top padding is what the list keeps above
 * its first row.
 */
public class SpanLayoutManager extends RecyclerView.ItemDecoration {
	private final ItemFlagsProvider flagsProvider;
	private final boolean fullWidth;
	private int leftPadding;
	private int topPadding;
	private int rightPadding;
	private int bottomPadding;
	private int spacing;
	private boolean includeEdge;
	private int offset;

	public SpanLayoutManager(ItemFlagsProvider flagsProvider, boolean fullWidth) {
		this.flagsProvider = flagsProvider;
		this.fullWidth = fullWidth;
	}

	public void setPadding(int left, int top, int right, int bottom) {
		leftPadding = left;
		topPadding = top;
		rightPadding = right;
		bottomPadding = bottom;
	}

	/**
	 * Grid mode: even gaps of spacing between the cells of the list's GridLayoutManager columns
	 * (and rows), also at the outer edges when includeEdge; rows before offset are not cells.
	 */
	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	/** The same padding above the list's first row and below each cell. */
	public SpanLayoutManager setVerticalPadding(int padding) {
		topPadding = padding;
		bottomPadding = padding;
		return this;
	}

	public void setIncludeEdge(boolean includeEdge) {
		this.includeEdge = includeEdge;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getTopPadding() {
		return topPadding;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		// A row without flags (e.g. a footer) gets no spacing.
		if (position == RecyclerView.NO_POSITION || flagsProvider != null && flagsProvider.getItemFlags(position) == 0) {
			outRect.set(0, 0, 0, 0);
			return;
		}
		if (spacing != 0) {
			int cell = position - offset;
			if (cell < 0) {
				outRect.set(0, 0, 0, 0);
				return;
			}
			RecyclerView.LayoutManager lm = parent.getLayoutManager();
			int span = lm instanceof GridLayoutManager ? ((GridLayoutManager) lm).getSpanCount() : 1;
			int column = cell % span;
			if (includeEdge) {
				outRect.set(spacing - column * spacing / span, cell < span ? spacing : 0, (column + 1) * spacing / span, spacing);
			} else {
				outRect.set(column * spacing / span, cell >= span ? spacing : 0, spacing - (column + 1) * spacing / span, 0);
			}
			return;
		}
		outRect.set(fullWidth ? 0 : leftPadding, 0, fullWidth ? 0 : rightPadding, bottomPadding);
	}
}
