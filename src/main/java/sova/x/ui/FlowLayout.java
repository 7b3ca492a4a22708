package sova.x.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit.
 * A child whose LayoutParams give fixedWidth/fixedHeight takes exactly that size; fullWidth/fullHeight,
 * breakBefore/breakAfter and the spacings are the attachments' forms (a post's attachments block).
 */
public class FlowLayout extends ViewGroup {

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int maxHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? -1 : MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		int x = 0, y = 0, rowHeight = 0, width = 0;
		boolean rowEnded = false;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int fixedWidth = lp.fullWidth && maxWidth != Integer.MAX_VALUE ? maxWidth : lp.fixedWidth;
			int fixedHeight = lp.fullHeight && maxHeight > 0 ? maxHeight : lp.fixedHeight;
			child.measure(spec(fixedWidth, lp.widthMode != 0 ? lp.widthMode : lp.width, widthMeasureSpec), spec(fixedHeight, lp.height, heightMeasureSpec));
			if (x > 0 && (rowEnded || lp.breakBefore || x + child.getMeasuredWidth() > maxWidth)) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			x += child.getMeasuredWidth();
			width = Math.max(width, x);
			x += lp.horizontalSpacing;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.verticalSpacing);
			rowEnded = lp.breakAfter;
		}
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	private static int spec(int fixed, int size, int parentSpec) {
		if (fixed > 0) return MeasureSpec.makeMeasureSpec(fixed, MeasureSpec.EXACTLY);
		return getChildMeasureSpec(parentSpec, 0, size);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxWidth = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
		boolean rowEnded = false;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (x > getPaddingLeft() && (rowEnded || lp.breakBefore || x + child.getMeasuredWidth() > maxWidth)) {
				x = getPaddingLeft();
				y += rowHeight;
				rowHeight = 0;
			}
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			x += child.getMeasuredWidth() + lp.horizontalSpacing;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.verticalSpacing);
			rowEnded = lp.breakAfter;
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams();
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		LayoutParams lp = new LayoutParams();
		lp.width = p.width;
		lp.height = p.height;
		return lp;
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int fixedWidth;
		public int fixedHeight;
		/** The child takes the whole width (fullWidth) or height (fullHeight) the layout has. */
		public boolean fullWidth;
		public boolean fullHeight;
		/** The child starts a new row (breakBefore) or ends its row (breakAfter). */
		public boolean breakBefore;
		public boolean breakAfter;
		/** Space kept to the right of and below the child. */
		public int horizontalSpacing;
		public int verticalSpacing;
		/** When set, the width the child is measured with in place of width (MATCH_PARENT: the row's width). */
		public int widthMode;

		public LayoutParams() {
			super(WRAP_CONTENT, WRAP_CONTENT);
		}

		public LayoutParams(int horizontalSpacing, int verticalSpacing) {
			this();
			this.horizontalSpacing = horizontalSpacing;
			this.verticalSpacing = verticalSpacing;
		}

		public static LayoutParams create() {
			return new LayoutParams();
		}
	}
}
