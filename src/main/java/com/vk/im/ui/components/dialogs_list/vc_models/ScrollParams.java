package com.vk.im.ui.components.dialogs_list.vc_models;

/**
 * Where the dialogs list was scrolled to: the first visible position and the top offset of its
 * row. position -1 means nothing was laid out.
 */
public final class ScrollParams {
    public int position = -1;
    public int offsetY = 0;

    @Override
    public String toString() {
        return "ScrollParams{position=" + position + ", offsetY=" + offsetY + '}';
    }
}
