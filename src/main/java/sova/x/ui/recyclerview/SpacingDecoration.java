package sova.x.ui.recyclerview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even horizontal gaps of spacing between the columns of a grid of span columns; none at the outer
 * edges and none between rows (the cells' own backgrounds space the rows).
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
	private int span = 1;
	private int spacing;

	public void setSpanAndSpacing(int span, int spacing) {
		this.span = Math.max(1, span);
		this.spacing = spacing;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		if (position < 0) {
			outRect.set(0, 0, 0, 0);
			return;
		}
		int column = position % span;
		outRect.set(column * spacing / span, 0, spacing - (column + 1) * spacing / span, 0);
	}
}
