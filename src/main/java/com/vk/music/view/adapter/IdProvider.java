package com.vk.music.view.adapter;

import android.support.annotation.NonNull;

/**
 * Gives the stable id that ItemAdapter reports for an item's row.
 */
public interface IdProvider<Item> {
    long getId(@NonNull Item item);
}
