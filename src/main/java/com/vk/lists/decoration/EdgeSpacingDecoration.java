/*
 * Adds a margin before the first and after the last list item, on the left and right or top and
 * bottom edges by the orientation flag. The parent gets zero spacing, so its call just zeroes each
 * item's leading edge first.
 */
package com.vk.lists.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class EdgeSpacingDecoration extends SpacingDecoration {

    private final int spacing;

    public EdgeSpacingDecoration(int configResId, int paddings, boolean horizontal) {
        super(0, horizontal);
        spacing = paddings;
    }

    public EdgeSpacingDecoration(int configResId, int paddings) {
        super(0, false);
        spacing = paddings;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildLayoutPosition(view);
        if (position == 0) {
            if (horizontal) {
                outRect.left = spacing;
            } else {
                outRect.top = spacing;
            }
        }
        // With one item, position 0 is also the last, so both edges get the margin.
        if (position == parent.getAdapter().getItemCount() - 1) {
            if (horizontal) {
                outRect.right = spacing;
            } else {
                outRect.bottom = spacing;
            }
        }
    }
}
