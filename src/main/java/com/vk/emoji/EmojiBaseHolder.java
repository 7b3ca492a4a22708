/*
 * Common base of the grid's header and emoji holders, so the adapter can cast any holder to it.
 */
package com.vk.emoji;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class EmojiBaseHolder extends RecyclerView.ViewHolder {

    public EmojiBaseHolder(View itemView) {
        super(itemView);
    }
}
