/*
 * Supplies the items an ImageGridLayout shows. The layout asks it for the item count, each item's
 * view type, new holders, binding, optional size hints and a per-item style code. attach stores
 * the layout so that notifyChanged can make it rebuild.
 */
package com.vk.im.ui.views.image_grid;

/**
 * all indexes are zero-based
 */
public abstract class ImageGridAdapter<VH extends ImageGridViewHolder> {

    private ImageGridLayout layout;

    protected final void attach(ImageGridLayout layout) {
        this.layout = layout;
    }

    /**
     * Read on every rebuild; zero leaves the layout empty.
     */
    public abstract int getCount();

    public int getItemViewType(int index) {
        return 0;
    }

    public abstract VH createViewHolder(ImageGridLayout parent, int type);

    public abstract void measureItem(int index, ImageGridItemMaxSize size);

    public abstract void bindViewHolder(VH holder, int index);

    public abstract void applyLayoutStyle(VH holder, int itemIndex, int bounds);

    public final void notifyChanged() {
        if (layout != null) {
            layout.notifyDataSetChanged();
        }
    }

}
