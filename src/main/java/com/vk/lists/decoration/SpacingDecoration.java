/*
 * Gives each list item after the first a fixed gap on its leading edge, left for horizontal lists
 * and top for vertical ones, so n items get n-1 gaps.
 */
package com.vk.lists.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    protected final boolean horizontal;

    public SpacingDecoration(int paddings, boolean horizontal) {
        this.spacing = paddings;
        this.horizontal = horizontal;
    }

    /**
     * Without an orientation the decoration treats the list as horizontal.
     */
    public SpacingDecoration(int paddings) {
        this.spacing = paddings;
        this.horizontal = true;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (horizontal) {
            // A view with no layout position yields -1 and, like position 0, gets no gap.
            if (parent.getChildLayoutPosition(view) > 0) {
                outRect.left = spacing;
            } else {
                outRect.left = 0;
            }
        } else {
            if (parent.getChildLayoutPosition(view) > 0) {
                outRect.top = spacing;
            } else {
                outRect.top = 0;
            }
        }
    }
}
