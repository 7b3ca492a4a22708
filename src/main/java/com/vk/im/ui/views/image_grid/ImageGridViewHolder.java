/*
 * Wraps one item's view. The layout sets its package-private position to the holder's view type,
 * which it uses to pool the holder for reuse.
 */
package com.vk.im.ui.views.image_grid;

import android.view.View;

/**
 * all indexes are zero-based
 */
public class ImageGridViewHolder {

    public final View view;

    private int position;

    public ImageGridViewHolder(View view) {
        this.view = view;
    }

    final void setPosition(int position) {
        this.position = position;
    }

    final int getPosition() {
        return position;
    }

}
