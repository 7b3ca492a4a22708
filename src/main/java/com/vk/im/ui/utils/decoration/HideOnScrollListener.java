/*
 * Hides the soft keyboard from a RecyclerView at most once per scroll gesture, after the vertical
 * scroll summed in one direction reaches the system touch slop and that direction's flag allows
 * it. onScrolled adds each dy to scrollDelta and clears canFire after firing. onScrollStateChanged
 * re-arms canFire and clears the sum when scrolling goes idle.
 */
package com.vk.im.ui.utils.decoration;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewConfiguration;

import com.vk.im.ui.utils.KeyboardUtils;

public final class HideOnScrollListener extends RecyclerView.OnScrollListener {

    private int touchSlop;
    private int scrollDelta;
    private boolean hideOnDown = true;
    private boolean hideOnUp = false;
    private boolean canFire = true;

    public HideOnScrollListener(Context context, boolean hideOnDown, boolean hideOnUp) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scrollDelta = 0;
        this.hideOnDown = hideOnDown;
        this.hideOnUp = hideOnUp;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            canFire = true;
            scrollDelta = 0;
        }
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // A change of direction discards the sum. With a slop of 8, dy -5 then +6 leaves 6, not 1,
        // so nothing fires yet.
        if ((scrollDelta < 0 && dy > 0) || (scrollDelta > 0 && dy < 0)) {
            scrollDelta = 0;
        }
        scrollDelta += dy;
        boolean fireUp = scrollDelta <= -touchSlop;
        boolean fireDown = scrollDelta >= touchSlop;

        if (canFire && (fireUp && hideOnDown || fireDown && hideOnUp)) {
            KeyboardUtils.hideKeyboard(recyclerView);
            canFire = false;
        }
    }

}
