package sova.x.ui.recyclerview;

import android.graphics.Rect;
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
		outRect.set(fullWidth ? 0 : leftPadding / 2, 0, fullWidth ? 0 : rightPadding / 2, bottomPadding);
	}
}
