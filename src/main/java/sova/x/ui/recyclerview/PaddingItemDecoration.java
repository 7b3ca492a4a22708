/*
 * Gives every item the same fixed offsets, set once at construction; adjacent items are therefore
 * separated by one item's bottom plus the next one's top, and nothing is drawn.
 */
package sova.x.ui.recyclerview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The same offsets (left, top, right, bottom) around every item.
 */
public class PaddingItemDecoration extends RecyclerView.ItemDecoration {
	private final int left, top, right, bottom;

	public PaddingItemDecoration(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(left, top, right, bottom);
	}
}
