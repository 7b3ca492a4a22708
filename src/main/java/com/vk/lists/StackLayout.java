/*
 * Stacks every visible child at the top-left padding corner, each at its own measured size, so the
 * children overlap. The container measures to the largest child plus padding, at least the
 * suggested minimum, and then lets the parent's constraints resolve the final size. Any layout
 * params are accepted, and children added without params fill the parent.
 */
package com.vk.lists;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public final class StackLayout extends ViewGroup {

	public StackLayout(Context context) {
		this(context,null);
	}

	/**
	 * Both extra constructors are private and drop the attributes and style they receive, so the
	 * view is only built in code.
	 */
	private StackLayout(Context context, AttributeSet attrs) {
		this(context, null,0);
	}

	private StackLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, 0);
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int count = getChildCount();
		int maxWidth = 0, maxHeight = 0;
		final int widthPadding;
		final int heightPadding;
		// measureChildren skips GONE children and the loop ignores them too, so hidden children
		// neither affect the size nor get placed. Example: children of 100x40 and 80x60 with 8px
		// padding on each side give 116x76 before the minimum is applied.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			final int childWidth = child.getMeasuredWidth();
			final int childHeight = child.getMeasuredHeight();
			maxWidth = Math.max(maxWidth, childWidth);
			maxHeight = Math.max(maxHeight, childHeight);
		}

		widthPadding = getPaddingLeft() + getPaddingRight();
		heightPadding = getPaddingTop() + getPaddingBottom();
		// Account for padding too
		maxWidth += widthPadding;
		maxHeight += heightPadding;

		// Check against our minimum width and height
		maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
		maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());

		setMeasuredDimension(
				resolveSizeAndState(maxWidth, widthMeasureSpec, 0),
				resolveSizeAndState(maxHeight, heightMeasureSpec, 0));
	}

	@Override
	public final boolean shouldDelayChildPressedState() {
		return false;
	}

	@Override
	protected final ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			// Every child gets the same origin, so later children draw over earlier ones.
			if (child.getVisibility() != GONE) {
				final int childLeft = getPaddingLeft();
				final int childTop = getPaddingTop();
				child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
			}
		}
	}

	@Override
	public final LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new ViewGroup.LayoutParams(getContext(), attrs);
	}

	@Override
	protected final LayoutParams generateLayoutParams(LayoutParams p) {
		return new ViewGroup.LayoutParams(p);
	}

	@Override
	protected final boolean checkLayoutParams(LayoutParams p) {
		return true;
	}

}
