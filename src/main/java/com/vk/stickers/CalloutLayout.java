/*
 * With exactly one child, shifts that child right by an offset m taken from delta and widens
 * itself by the same m. It also sizes the first part of a ThreePartDrawable to a base width plus
 * the share of delta that the child did not absorb. With zero or several children it behaves as a
 * plain FrameLayout. The drawable must be set before layout for its widths to be updated.
 */
package com.vk.stickers;

import android.content.Context;
import android.widget.FrameLayout;

import com.vk.core.util.Screen;

public final class CalloutLayout extends FrameLayout {
    private ThreePartDrawable calloutBackground;
    private int delta = 0;
    private float leftSize = 30.0f;

    public CalloutLayout(Context context) {
        super(context);
    }

    public final void setDelta(int v) {
        this.delta = v;
        requestLayout();
    }

    public final void setCalloutPopupBackgroundDrawable(ThreePartDrawable cpbd) {
        this.calloutBackground = cpbd;
    }

    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 1) {
            // m is delta capped by how far delta plus 92.5dp exceeds the child's width. Example:
            // with delta 40, 92.5dp as 185px and a 200px child, m = min(40, max(0, 225 - 200)) =
            // 25. The child then moves 25px and the first part grows by the remaining 15px.
            int m = Math.min(this.delta, Math.max(0, (this.delta + Screen.dpToPx(92.5f)) - getChildAt(0).getMeasuredWidth()));
            if (this.calloutBackground != null) {
                this.calloutBackground.setFirstWidth(Screen.dpToPx(this.leftSize) + (this.delta - m));
                this.calloutBackground.setSecondWidth(Screen.dpToPxInt(32));
                this.calloutBackground.invalidateSelf();
            }
            getChildAt(0).layout(getPaddingLeft() + m, 0, (getPaddingLeft() + m) + getChildAt(0).getMeasuredWidth(), b - t);
            return;
        }
        super.onLayout(changed, l, t, r, b);
    }

    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() == 1) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // This is computed after super.onMeasure, so it uses the child's width from this
            // pass.
            int m = Math.min(this.delta, Math.max(0, (this.delta + Screen.dpToPx(92.5f)) - getChildAt(0).getMeasuredWidth()));
            // Adds the same m that onLayout uses, so the extra width matches the child's shift.
            setMeasuredDimension(getMeasuredWidth() + m, getMeasuredHeight());
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final void setLeftSizeBase(float leftSize) {
        this.leftSize = leftSize;
    }
}
