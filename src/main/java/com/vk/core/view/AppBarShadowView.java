/*
 * A view placed under the app bar that draws one of three optional shadow drawables read from XML
 * attributes. Its measured height is the app bar height plus the taller of the bottom and
 * bottom-border shadows. The drawables' bounds are set while measuring, so drawing relies on a
 * measure pass having run. The behavior supplies the app bar's height and offset through
 * syncWithView and the list's at-top state through setScrollInTop, and each change triggers a
 * relayout or a redraw.
 */
package com.vk.core.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.vk.core.util.Screen;
import com.vk.resources.R;

public class AppBarShadowView extends View {

    @Nullable
    private Drawable topShadow = null;
    @Nullable
    private Drawable bottomShadow = null;
    @Nullable
    private Drawable bottomBorderShadow = null;

    /**
     * The minimum app bar height: the top shadow sits just above this line, and onDraw compares
     * appBarHeight against it.
     */
    private int defaultHeight = Screen.dp(56);
    private int topScrolling = 0;
    private boolean scrollInTop = true;
    private int appBarHeight = defaultHeight;

    public AppBarShadowView(Context context) {
        this(context, null);
    }

    public AppBarShadowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppBarShadowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        @SuppressLint("Recycle") final TypedArray ta = getContext().obtainStyledAttributes(attrs,
                R.styleable.AppBarShadowView);
        if (ta != null) {
            topShadow = ta.getDrawable(R.styleable.AppBarShadowView_shadowTop);
            bottomShadow = ta.getDrawable(R.styleable.AppBarShadowView_shadowBottom);
            bottomBorderShadow = ta.getDrawable(R.styleable.AppBarShadowView_shadowBottomBorder);
            ta.recycle();
        }
    }

    /**
     * Null entries count as 0, so with no bottom shadows the view adds no height beyond the app
     * bar.
     */
    private static int maxIntrinsicHeight(Drawable... entries) {
        int max = 0;
        for (int i = 0; i < entries.length; i++) {
            final Drawable entry = entries[i];
            final int height = entry == null ? 0 : entry.getIntrinsicHeight();
            if (max < height) max = height;
        }
        return max;
    }

    private static void layoutDrawable(@Nullable Drawable drawable, int top, int width) {
        if (drawable != null) drawable.setBounds(0, top, width, top + drawable.getIntrinsicHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int topShadowH = topShadow == null ? 0 : topShadow.getIntrinsicHeight();
        int height = appBarHeight + maxIntrinsicHeight(bottomShadow, bottomBorderShadow);

        // The top shadow's bottom edge is aligned to defaultHeight whatever the current app bar
        // height is; e.g. with defaultHeight 168px, a 4px shadow spans 164 to 168.
        layoutDrawable(topShadow, defaultHeight - topShadowH, width);
        layoutDrawable(bottomShadow, appBarHeight, width);
        layoutDrawable(bottomBorderShadow, appBarHeight, width);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // When only a bottom shadow is configured, it is drawn on every pass regardless of the
        // scroll state.
        if (topShadow == null && bottomShadow != null) {
            bottomShadow.draw(canvas);
            return;
        }

        // At the top of the list only the top shadow shows; when scrolled at minimum height only
        // the bottom border shows.
        if (scrollInTop) {
            if (topShadow != null)
                topShadow.draw(canvas);
        } else if (appBarHeight > defaultHeight) {
            // when appbar is bigger than min - see two shadows
            if (topShadow != null)
                topShadow.draw(canvas);
            if (bottomShadow != null)
                bottomShadow.draw(canvas);
        } else {
            if (bottomBorderShadow != null)
                bottomBorderShadow.draw(canvas);
        }
    }

    public void setTopScrolling(int topScrolling) {
        if (this.topScrolling != topScrolling) {
            this.topScrolling = topScrolling;
            invalidate();
        }
    }

    public void setScrollInTop(boolean inTop) {
        if (scrollInTop != inTop) {
            scrollInTop = inTop;
            invalidate();
        }
    }

    /** Syncs visibility, height and translation with the app bar view. */
    public final boolean syncWithView(View appBarView) {
        if (appBarView == null)
            return false;

        // Returns true if the visibility, height, pending measured height or translation differed
        // from the app bar, which CoordinatorLayout takes to mean the child changed.
        boolean sizeChanged = false;
        if (appBarView.getVisibility() != getVisibility()) {
            setVisibility(appBarView.getVisibility());
            sizeChanged = true;
        }

        if (appBarHeight != appBarView.getMeasuredHeight()) {
            appBarHeight = appBarView.getMeasuredHeight();
            requestLayout();
            sizeChanged = true;
        }

        final int currentH = appBarHeight + maxIntrinsicHeight(bottomShadow, bottomBorderShadow);
        // Also reports a change while a relayout is still pending, for example before the first
        // measure, even when appBarHeight already matched.
        if (getMeasuredHeight() != currentH) {
            sizeChanged = true;
        }

        if (getTranslationY() != appBarView.getTop()) {
            setTranslationY(appBarView.getTop());
            sizeChanged = true;
        }

        return sizeChanged;
    }
}
