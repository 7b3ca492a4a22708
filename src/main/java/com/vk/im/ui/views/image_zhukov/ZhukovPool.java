package com.vk.im.ui.views.image_zhukov;

import android.util.SparseArray;

import java.util.ArrayDeque;

/**
 * Cells that left a grid, kept by kind for the next grid that needs one; one pool is shared by all
 * the grids of a message list.
 */
public final class ZhukovPool {
    private static final int MAX_PER_TYPE = 10;
    private final SparseArray<ArrayDeque<ZhukovViewHolder>> holders = new SparseArray<>();

    ZhukovViewHolder get(int viewType) {
        ArrayDeque<ZhukovViewHolder> queue = holders.get(viewType);
        return queue != null ? queue.poll() : null;
    }

    void put(ZhukovViewHolder holder) {
        ArrayDeque<ZhukovViewHolder> queue = holders.get(holder.viewType);
        if (queue == null) {
            queue = new ArrayDeque<>();
            holders.put(holder.viewType, queue);
        }
        if (queue.size() < MAX_PER_TYPE) {
            queue.add(holder);
        }
    }
}
