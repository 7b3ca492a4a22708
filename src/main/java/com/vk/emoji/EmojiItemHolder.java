/*
 * Holds one emoji cell. bind records the emoji and loads its image, and a click sends the bound
 * emoji to the required EmojiClickListener and then, if it is set, to the optional
 * EmojiSelectListener.
 */
package com.vk.emoji;

import android.content.Context;
import android.view.View;

final class EmojiItemHolder extends EmojiBaseHolder implements View.OnClickListener {
    private final Context context;
    private final EmojiClickListener listener;
    private final EmojiSelectListener clickListener;
    private String emoji;
    private final EmojiImageView imageView;

    public EmojiItemHolder(Context context, EmojiClickListener listener,
            EmojiSelectListener clickListener) {
        super(new EmojiImageView(context));
        this.context = context;
        this.listener = listener;
        this.clickListener = clickListener;
        imageView = (EmojiImageView) itemView;
        // The holder is its own click handler, so a click reports whichever emoji was bound last
        // as the view is recycled.
        imageView.setOnClickListener(this);
    }

    public final void bind(String emoji) {
        this.emoji = emoji;
        imageView.loadEmoji(emoji);
    }

    // click listener

    @Override public final void onClick(View v) {
        listener.onEmojiClick(emoji);
        if (clickListener != null) {
            clickListener.onEmojiSelected(emoji);
        }
    }
}
