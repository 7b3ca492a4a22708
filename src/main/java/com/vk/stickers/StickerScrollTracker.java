/*
 * Plays and pauses animated sticker views based on list scrolling and on how much of each view is
 * on screen. Views register under a sticker id when their animation loads and leave when
 * onStickerLoaded reports that id. Once scrolling starts, every tracked view is paused. When the
 * list has been idle for 300 ms, views that are at least 70% visible play again. Callers can also
 * pause, resume, refresh or clear all tracked views directly.
 */
package com.vk.stickers;

import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;

import com.vk.core.util.MainThread2;
import com.vk.extensions.ViewKt;
import com.vk.stickers.views.animation.StickerAnimationView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class StickerScrollTracker implements AbsListView.OnScrollListener, StickerListener {
    /**
     * Keyed by sticker id, so a second load for the same id replaces the older view.
     */
    private HashMap<String, StickerAnimationView> views = new HashMap<>();
    /**
     * Starts as 0, the idle state, so views that load before any scroll event get a visibility
     * check.
     */
    private int scrollState = 0;
    /**
     * A scratch rect that every visibility measurement reuses.
     */
    private Rect visibleRect = new Rect();

    @Override
    public final void onScrollStateChanged(@Nullable AbsListView view, int scrollState) {
        // Fires only on the change away from idle, for example idle to touch-scroll, so each
        // stretch of scrolling pauses views just once.
        if(this.scrollState != scrollState && this.scrollState == SCROLL_STATE_IDLE) {
            for(StickerAnimationView animationView : views.values()) {
                animationView.pauseAnimation();
            }
        }
        else if(this.scrollState != scrollState && scrollState == SCROLL_STATE_IDLE) {
            // The runnable checks the idle state again: if scrolling resumed within the 300 ms, it
            // does nothing.
            MainThread2.postDelayed2(new Runnable() {
                @Override
                public final void run() {
                    if(StickerScrollTracker.this.scrollState == SCROLL_STATE_IDLE) {
                        for(StickerAnimationView animationView : views.values()) {
                            checkVisibility(animationView);
                        }
                    }
                }
            }, 300);
        }
        // Stored after both branches, which compare against the previous state.
        this.scrollState = scrollState;
    }

    @Override
    public final void onStickerAnimationLoaded(String id, final StickerAnimationView animationView) {
        views.put(id, animationView);
        // While the list is moving, a newly loaded animation stays paused until the next return to
        // idle.
        if(scrollState != SCROLL_STATE_IDLE) {
            animationView.pauseAnimation();
        } else {
            MainThread2.postDelayed2(new Runnable() {
                @Override
                public final void run() {
                    checkVisibility(animationView);
                }
            }, 200L);
        }
    }

    public final void pauseAll() {
        for(StickerAnimationView animationView : views.values()) {
            animationView.pauseAnimation();
        }
    }

    public final void resumeAll() {
        // While scrolling, nothing is resumed here. The delayed check after the return to idle
        // plays the views instead.
        if(scrollState == SCROLL_STATE_IDLE) {
            for(StickerAnimationView animationView : views.values()) {
                checkVisibility(animationView);
            }
        }
    }

    @Override
    public final void onStickerLoaded(String id) {
        views.remove(id);
    }

    private void checkVisibility(StickerAnimationView animationView) {
        float visibleFraction = ViewKt.visibleFraction(animationView, visibleRect);
        // At 0.7 or more the view plays. Between 0 and 0.7, for example 0.5, the view's current
        // state is left as it is.
        if(visibleFraction >= 0.7F) animationView.playAnimation();
        // Not laid out yet: check again after the next layout pass
        else if(visibleFraction == 0F) {
            // The listener holds the view only weakly. If the view has been collected, the
            // callback does nothing.
            final WeakReference<StickerAnimationView> ref = new WeakReference<>(animationView);
            animationView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public final void onGlobalLayout() {
                    StickerAnimationView anim = ref.get();
                    if(anim != null) {
                        checkVisibility(anim);
                        // Removed after its first run, so each zero-visibility check waits for
                        // exactly one layout pass.
                        anim.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    public final void refreshVisibility() {
        for(StickerAnimationView animationView : views.values()) {
            // Unlike checkVisibility, this also pauses views below 70%, and it pauses every view
            // while the list is not idle.
            if(scrollState != SCROLL_STATE_IDLE
                    || ViewKt.visibleFraction(animationView, visibleRect) < 0.7F) {
                animationView.pauseAnimation();
            } else {
                animationView.playAnimation();
            }
        }
    }

    public final void clearViews() {
        views.clear();
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // empty
    }
}
