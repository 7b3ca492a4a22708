/*
 * Shows one emoji drawable in a fixed-size cell with a ripple background. Drawables come from a
 * static map keyed by the emoji string, shared by every instance, so a drawable fetched from
 * EmojiManager is reused by later views. refresh only invalidates the view so it redraws.
 */
package com.vk.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;

import java.util.HashMap;

final class EmojiImageView extends AppCompatImageView implements Refreshable {
    /**
     * Shared by all instances and static, so it outlives the views; entries are only ever added
     * here.
     */
    private static final HashMap<String, Drawable> drawableCache = new HashMap<>();

    public EmojiImageView(Context context) {
        super(context);
        setBackgroundResource(EmojiResIds.drawables.emoji_white_ripple_bounded);
        setScaleType(ScaleType.CENTER);
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    @Override protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions are forced to exact sizes from resources, whatever the parent offers.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(
                        (int) getResources().getDimension(
                                EmojiResIds.dimens.emoji_keyboard_item_width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(
                        (int) getResources().getDimension(
                                EmojiResIds.dimens.emoji_keyboard_item_height), MeasureSpec.EXACTLY)
        );
    }

    public final void loadEmoji(String emoji) {
        Drawable drawable = drawableCache.get(emoji);
        // A null from getDrawable is stored too, but get still returns null next time, so that
        // emoji is fetched again.
        if (drawable == null) {
            EmojiManager emojiManager = EmojiManager.getInstance(getContext());
            drawable = emojiManager.getDrawable(emoji);
            drawableCache.put(emoji, drawable);
        }
        setImageDrawable(drawable);
    }

    @Override
    public final void refresh() {
        invalidate();
    }
}
