/*
 * Draws a thin divider under each visible dialog row except the adapter's final item, inset from
 * the left. getItemOffsets reserves the divider's height below every row, and onDraw paints into
 * that gap.
 */
package com.vk.im.ui.components.dialogs_list.adapter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.vk.core.util.Screen;

public final class DividerDecoration extends RecyclerView.ItemDecoration {
    /**
     * Half a dp converted to pixels, with an 88 dp left inset and no right inset.
     */
    private final int dividerHeight = Screen.dpToPx(0.5f);
    private final int leftInset = Screen.dp(88);
    private final int rightInset = Screen.dp(0);
    private final Paint paint = new Paint();
    private final Rect rect = new Rect();

    public DividerDecoration() {
        this.paint.setColor(637534208);
        this.paint.setAntiAlias(false);
        this.paint.setDither(false);
    }

    @Override
    public final void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Every row, including the last, gets this bottom gap, although onDraw skips the last
        // divider.
        outRect.set(0, 0, 0, this.dividerHeight);
    }

    @Override
    public final void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDraw(c, parent, state);
        int count = parent.getChildCount();
        int lastPos = count - 1;
        // No divider below the very last item of the adapter.
        if (count != 0 && parent.getLayoutManager().getPosition(parent.getChildAt(lastPos)) == parent.getAdapter().getItemCount() - 1) {
            count = lastPos;
        }
        // One Rect is reused for every row; each divider runs from the child's bottom edge down by
        // dividerHeight, filling the reserved offset.
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            this.rect.left = parent.getLeft() + this.leftInset;
            this.rect.top = child.getBottom();
            this.rect.right = parent.getRight() - this.rightInset;
            this.rect.bottom = this.rect.top + this.dividerHeight;
            c.drawRect(this.rect, this.paint);
        }
    }
}
