/*
 * After normal measurement, sets the GridLayoutManager's span count to the content width divided
 * by the column width, rounded down, with a minimum of 1. The span count is left untouched until
 * setColumnWidthResId is called, or when another layout manager is used.
 */
package com.vk.attachpicker.widget;

import android.content.Context;
import android.support.annotation.DimenRes;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The gallery grid: as many columns as fit the width at the chosen column width (setColumnWidthResId).
 */
public class GalleryRecyclerView extends RecyclerView {
    private int columnWidth;

    public GalleryRecyclerView(Context context) {
        super(context);
    }

    public GalleryRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setColumnWidthResId(@DimenRes int resId) {
        columnWidth = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidth > 0 && getLayoutManager() instanceof GridLayoutManager) {
            // For example, 1080 px measured with no padding and a 320 px column gives 3 columns; a
            // width narrower than one column still gives 1.
            int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            ((GridLayoutManager) getLayoutManager()).setSpanCount(Math.max(1, width / columnWidth));
        }
    }
}
