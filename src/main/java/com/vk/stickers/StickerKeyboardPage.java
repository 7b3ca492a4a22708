/*
 * Hosts the emoji keyboard as one page of the sticker keyboard. It builds a single
 * EmojiKeyboardView on first use and hands the same instance back on later calls. It also forwards
 * configuration changes to that view and animates its fast-scroll bar down or up when a header
 * appears or goes away. The page keeps the last header-offset flag so that a view built later
 * starts with the same fast-scroll offset.
 */
package com.vk.stickers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.vk.core.util.Screen;
import com.vk.emoji.EmojiKeyboardView;
import com.vk.emoji.EmojiSelectListener;
import com.vk.emoji.FastScroller;

final class StickerKeyboardPage extends BaseStickerPage {
    private static final Typeface headersTypeface;
    static {
        Typeface typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        // Typeface.create can return null, so headers fall back to the platform default typeface
        // instead of receiving null.
        headersTypeface = typeface == null ? Typeface.DEFAULT : typeface;
    }

    RecyclerView.OnScrollListener scrollListener;
    EmojiKeyboardView emojiKeyboard;
    ObjectAnimator scrollAnimator;
    /**
     * Remembered even when no view exists yet, so that createView can apply the same 45 dp or 0
     * offset without animating.
     */
    boolean offsetHeader;

    @NonNull
    EmojiSelectListener emojiListener = EmojiSelectListener.NONE;

    @Override
    final View createView(Context context) {
        // The view is built and configured only once and cached. Later calls skip this block and
        // just rebind the listener and reset the same instance.
        if(emojiKeyboard == null) {
            EmojiKeyboardView emojiKeyboard = new EmojiKeyboardView(context);
            emojiKeyboard.setHeadersTypeface(headersTypeface);
            emojiKeyboard.setEmojiKeyboardListener(emojiListener);
            emojiKeyboard.setOnScrollListener(scrollListener);
            emojiKeyboard.setFastScrollBarColor(0xffc4c8cc);
            emojiKeyboard.setFastScrollHandleColor(ContextCompat.getColor(context, R.color.header_blue));
            emojiKeyboard.setTopOffset(0, offsetHeader ? Screen.dp(45) : 0);
            this.emojiKeyboard = emojiKeyboard;
        }
        // Set again on every call because emojiListener may have been replaced after the view was
        // first built.
        emojiKeyboard.setEmojiKeyboardListener(emojiListener);
        emojiKeyboard.reset();
        return emojiKeyboard;
    }

    @Override
    final void applyConfiguration(Configuration newConfiguration) {
        // Before the first createView there is no view, so the change is dropped.
        if(emojiKeyboard != null) emojiKeyboard.dispatchConfigurationChanged(newConfiguration);
    }

    @Override
    final void setFastScrollOffset(boolean offsetHeader) {
        this.offsetHeader = offsetHeader;
        if(emojiKeyboard != null) {
            // A running animation is stopped so that two animators never drive TOP_OFFSET at once.
            // With a single target value, the new one starts from the fast scroller's current
            // offset.
            if(scrollAnimator != null) {
                scrollAnimator.cancel();
            }
            scrollAnimator = ObjectAnimator.ofInt(emojiKeyboard.getFastScroller(),
                    FastScroller.TOP_OFFSET, this.offsetHeader ? Screen.dp(45) : 0);
            scrollAnimator.setInterpolator(AnimationConstants.INTERPOLATOR);
            scrollAnimator.setDuration(200L);
            scrollAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public final void onAnimationEnd(Animator animation) {
                    // Clears the field so the next call does not cancel an animation that has
                    // already finished.
                    scrollAnimator = null;
                }
            });
            scrollAnimator.start();
        }
    }

    @Override
    final void release() {
    }
}
