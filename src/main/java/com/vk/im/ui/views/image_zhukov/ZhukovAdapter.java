package com.vk.im.ui.views.image_zhukov;

import android.view.ViewGroup;

/**
 * The cells of a ZhukovLayout: their count, kind, size (for the grid's proportions) and binding.
 */
public abstract class ZhukovAdapter<VH extends ZhukovViewHolder> {
    private ZhukovLayout layout;

    public abstract int getItemCount();

    public abstract int getItemViewType(int position);

    public abstract VH createViewHolder(ViewGroup parent, int viewType);

    public abstract void bindViewHolder(VH holder, int position);

    /** Width and height of the item's picture; 0 when unknown. */
    public abstract int getItemWidth(int position);

    public abstract int getItemHeight(int position);

    /** The data changed: the layout rebinds all its cells. */
    public final void notifyDataChanged() {
        if (layout != null) {
            layout.rebind();
        }
    }

    final void attach(ZhukovLayout layout) {
        this.layout = layout;
    }
}
