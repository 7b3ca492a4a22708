/*
 * Moves the registered views with a vertical drag and closes the screen through the navigation
 * callback. Touches go to the children until a move passes touchSlop from a down outside the
 * visible non-swiped views. onTouchEvent then waits for the drag-start slop before calling
 * onSwipeStart. Each move shifts the swiped views and lowers background alpha and volume with
 * distance over height. A release past a quarter of the height, or faster than minVelocity,
 * dismisses the screen; anything else animates back to rest. The Property constants let animators
 * drive volume, video alpha and background alpha.
 */
package sova.x.ui.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Property;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipe-to-close: a vertical drag that starts outside the non-swiped areas moves the swiped
 * views, fades the black background and the volume with the distance, and closes the screen when
 * let go past a quarter of the height (or flung faster than the minimum velocity); otherwise
 * everything springs back.
 */
public class SwipeLayout extends AbstractSwipeLayout {
    /**
     * These properties work on any AbstractSwipeLayout, because they go only through its abstract
     * getters and setters.
     */
    public static final Property<AbstractSwipeLayout, Float> VOLUME = new Property<AbstractSwipeLayout, Float>(Float.class, "volume") {
        @Override
        public Float get(AbstractSwipeLayout layout) {
            return layout.getVolume();
        }

        @Override
        public void set(AbstractSwipeLayout layout, Float value) {
            layout.setVolume(value);
        }
    };
    public static final Property<AbstractSwipeLayout, Float> VIDEO_VIEWS_ALPHA = new Property<AbstractSwipeLayout, Float>(Float.class, "videoViewsAlpha") {
        @Override
        public Float get(AbstractSwipeLayout layout) {
            return layout.getVideoViewsAlpha();
        }

        @Override
        public void set(AbstractSwipeLayout layout, Float value) {
            layout.setVideoViewsAlpha(value);
        }
    };
    public static final Property<AbstractSwipeLayout, Integer> BACKGROUND_ALPHA = new Property<AbstractSwipeLayout, Integer>(Integer.class, "backgroundAlpha") {
        @Override
        public Integer get(AbstractSwipeLayout layout) {
            return layout.getBackgroundAlpha();
        }

        @Override
        public void set(AbstractSwipeLayout layout, Integer value) {
            layout.setBackgroundAlpha(value);
        }
    };

    private final List<View> nonSwiped = new ArrayList<>();
    private final List<View> swiped = new ArrayList<>();
    private int touchSlop;
    private int dragStartSlop;
    /**
     * Float.MAX_VALUE means no fling dismisses until setMinVelocity gives a real threshold, so
     * only distance counts.
     */
    private float minVelocity = Float.MAX_VALUE;
    private VelocityTracker velocityTracker;
    private final Rect hitRect = new Rect();
    private float volume = 1f;
    private float videoViewsAlpha = 1f;
    private int backgroundAlpha = 255;
    private float downY;
    private boolean tracking;
    private boolean swiping;
    /** The layout took the gesture (past touchSlop); it swipes once past dragStartSlop. */
    private boolean intercepted;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Both slops start at the system touch slop and are measured from the same down point. The
        // drag-start slop therefore adds distance only when it is set larger than touchSlop.
        dragStartSlop = touchSlop;
        setBackgroundColor(Color.BLACK);
    }

    @Override
    public void setNonSwipedAreaForColumn(View view, Inset inset) {
        if (view != null) {
            nonSwiped.add(view);
        }
    }

    @Override
    public void setSwipedViewForColumn(View view, Inset inset) {
        if (view != null) {
            swiped.add(view);
        }
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        // Volume is stored even when there is no callback, so VOLUME animations can read it back.
        if (navigationCallback != null) {
            navigationCallback.setVolume(volume);
        }
    }

    @Override
    public float getVideoViewsAlpha() {
        return videoViewsAlpha;
    }

    @Override
    public void setVideoViewsAlpha(float alpha) {
        videoViewsAlpha = alpha;
        for (View view : swiped) {
            view.setAlpha(alpha);
        }
    }

    @Override
    public int getBackgroundAlpha() {
        return backgroundAlpha;
    }

    @Override
    public void setBackgroundAlpha(int alpha) {
        backgroundAlpha = alpha;
        // The background stays black and only its alpha changes: 128 gives half-transparent black.
        setBackgroundColor(Color.argb(alpha, 0, 0, 0));
    }

    @Override
    public void setTouchSlop(int px) {
        touchSlop = px;
    }

    @Override
    public void setDragStartTouchSlop(int px) {
        dragStartSlop = px;
    }

    @Override
    public void setMinVelocity(float pxPerSecond) {
        minVelocity = pxPerSecond;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (navigationCallback == null || navigationCallback.isSwipeDisabled() || navigationCallback.isContentScrolled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // A down on a visible non-swiped view turns tracking off for the whole gesture.
                tracking = !inNonSwipedArea(ev);
                swiping = false;
                intercepted = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only vertical distance counts, in either direction. Returning true hands the
                // rest of the gesture to onTouchEvent.
                if (tracking && Math.abs(ev.getY() - downY) > touchSlop) {
                    intercepted = true;
                    velocityTracker = VelocityTracker.obtain();
                    return true;
                }
                break;
            // UP, CANCEL and pointer events end tracking, so no later move in that gesture can
            // intercept.
            default:
                tracking = false;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches the layout did not take go to normal FrameLayout handling.
        if (!intercepted) {
            return super.onTouchEvent(ev);
        }
        float dy = ev.getY() - downY;
        velocityTracker.addMovement(ev);
        if (!swiping) {
            // Until dragStartSlop is passed, the gesture is consumed but nothing moves. An UP or
            // CANCEL then only resets state, with no callback and no spring back.
            if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(dy) > dragStartSlop) {
                swiping = true;
                navigationCallback.onSwipeStart();
            } else {
                if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    intercepted = false;
                    tracking = false;
                    recycleTracker();
                }
                return true;
            }
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                applyOffset(dy);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 1000 gives pixels per second, the unit of minVelocity; the sign is dropped, so
                // direction does not matter.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = Math.abs(velocityTracker.getYVelocity());
                recycleTracker();
                intercepted = false;
                swiping = false;
                tracking = false;
                // On a 2000 px layout, a release at 600 px passes the 500 px mark and dismisses.
                // At 400 px it dismisses only if the release is faster than minVelocity. When
                // isAlive is false, it always springs back.
                if ((Math.abs(dy) > getHeight() / 4f || velocity > minVelocity) && navigationCallback.isAlive()) {
                    navigationCallback.onSwipeDismiss();
                } else {
                    springBack(dy);
                }
                return true;
            default:
                return true;
        }
    }

    private void recycleTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void applyOffset(float dy) {
        // dy of -300 on a 1200 px layout gives progress 0.25, so background alpha 191 and volume
        // 0.75. Progress is capped at 1, and a zero height keeps everything at rest.
        float progress = getHeight() > 0 ? Math.min(1f, Math.abs(dy) / getHeight()) : 0f;
        for (View view : swiped) {
            view.setTranslationY(dy);
        }
        setBackgroundAlpha(Math.round(255 * (1f - progress)));
        setVolume(1f - progress);
    }

    private void springBack(float from) {
        // Starts at the release offset, so the views return from where the finger left them. The
        // callback hears the cancel at once, not when the animation ends.
        ValueAnimator animator = ValueAnimator.ofFloat(from, 0f);
        animator.setDuration(200);
        animator.addUpdateListener(a -> applyOffset((Float) a.getAnimatedValue()));
        animator.start();
        navigationCallback.onSwipeCancel();
    }

    private boolean inNonSwipedArea(MotionEvent ev) {
        for (View view : nonSwiped) {
            if (view.getVisibility() == VISIBLE) {
                // getHitRect is in the parent's coordinates, which match the event's only for
                // direct children of this layout.
                view.getHitRect(hitRect);
                if (hitRect.contains((int) ev.getX(), (int) ev.getY())) {
                    return true;
                }
            }
        }
        return false;
    }
}
