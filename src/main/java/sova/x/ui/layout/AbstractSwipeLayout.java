package sova.x.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A full-screen player's root that closes when its content is swiped up or down. Views registered
 * as swiped move with the finger; touches that start on a non-swiped area are left to that view.
 */
public abstract class AbstractSwipeLayout extends FrameLayout {
    /** The system window edge a registered view keeps clear of. */
    public enum Inset {
        NONE, TOP, BOTTOM, SIDE
    }

    /** The screen the layout closes. */
    public interface SwipeNavigationCallback {
        /** No swipe starts while this is true. */
        boolean isSwipeDisabled();

        /** The content under the finger scrolls itself: the swipe is left to it. */
        boolean isContentScrolled();

        boolean isAlive();

        /** Tapped outside the content: close. */
        void onCloseRequested();

        /** A swipe started: hold the player's controls. */
        void onSwipeStart();

        /** The swipe ended without closing. */
        void onSwipeCancel();

        /** Swiped far enough: close. */
        void onSwipeDismiss();

        /** The volume follows the swipe: 1 at rest, 0 when closed. */
        void setVolume(float volume);

        float getVolume();
    }

    /** A child that tells whether the finger's move so far is a swipe of it. */
    public interface SwipeableView {
        boolean canSwipeVertically();

        boolean canSwipeHorizontally();
    }

    protected SwipeNavigationCallback navigationCallback;

    public AbstractSwipeLayout(Context context) {
        super(context);
    }

    public AbstractSwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractSwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setNavigationCallback(SwipeNavigationCallback callback) {
        this.navigationCallback = callback;
    }

    /** A view whose touches never start a swipe (toolbar, panels). */
    public abstract void setNonSwipedAreaForColumn(View view, Inset inset);

    /** A view that moves with the swipe. */
    public abstract void setSwipedViewForColumn(View view, Inset inset);

    public abstract float getVolume();

    public abstract void setVolume(float volume);

    public abstract float getVideoViewsAlpha();

    public abstract void setVideoViewsAlpha(float alpha);

    public abstract int getBackgroundAlpha();

    public abstract void setBackgroundAlpha(int alpha);

    /** How far (px) a vertical move goes before the layout takes the touches from its content. */
    public abstract void setTouchSlop(int px);

    /** How far (px) the taken move goes before the swipe starts. */
    public abstract void setDragStartTouchSlop(int px);

    /** A release faster than this (px/s) closes the screen whatever the distance. */
    public abstract void setMinVelocity(float pxPerSecond);
}
