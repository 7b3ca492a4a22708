package com.vk.im.ui.views.image_zhukov;

import android.view.View;

/**
 * One cell of a ZhukovLayout. Holders of the same kind (the number the subclass passes) are
 * recycled through a ZhukovPool.
 */
public abstract class ZhukovViewHolder {
    public final View itemView;
    final int viewType;

    public ZhukovViewHolder(View itemView, int viewType) {
        this.itemView = itemView;
        this.viewType = viewType;
    }
}
