/*
 * Keeps an ordered list of Sticker2 drawn first to last, so the last is on top; findSticker
 * searches from the end so hits match what is seen. onTouchEvent feeds each event to a
 * GestureDetector for taps and long presses, then runs its own move logic. ACTION_DOWN picks a
 * sticker and brings it to the front, moves drag or scale and turn it, and up or cancel reset
 * through endMove. Gestures beginning off every sticker go to the intercept listener when one is
 * set. onDraw advances animated stickers by wall-clock time and reschedules itself while any is
 * animated.
 */
package com.vk.attachpicker.stickers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.vk.attachpicker.stickers.text.TextSticker;

import java.util.ArrayList;

/**
 * The editor's sticker layer. One finger drags a sticker, two fingers scale and turn it; a sticker
 * dragged onto the delete area (StickerConfig) and let go there is removed. A tap on a text sticker
 * opens it for editing; a tap or long press on empty space is reported.
 */
public class StickersDrawingView extends View {

    /** Where the delete area lies: its gravity in the layer, its size and its top margin. */
    public static class StickerConfig {
        final int gravity;
        final int width;
        final int height;
        /**
         * Pushes down the top of the container that Gravity.apply places the area in; the sides
         * and bottom stay at the view's edges.
         */
        int marginTop;

        public StickerConfig(int gravity, int width, int height) {
            this.gravity = gravity;
            this.width = width;
            this.height = height;
        }

        public final void setMarginTop(int marginTop) {
            this.marginTop = marginTop;
        }
    }

    public interface StickerMoveListener {
        void onStickerMoveStart();

        void onStickerOverDeleteArea();

        void onStickerLeaveDeleteArea();

        /**
         * Called instead of onStickerMoveEnd when a started move is cancelled; the sticker is then
         * kept even over the delete area.
         */
        default void onStickerMoveCancel() {
        }

        /**
         * Called on ACTION_UP after a move started, once a sticker released over the delete area
         * has been removed.
         */
        void onStickerMoveEnd();

        /** A second finger came down on the sticker being moved: it is scaled and turned from now on. */
        default void onTransformStart() {
        }
    }

    public interface TextStickerClickListener {
        void onTextStickerClick(TextSticker sticker);
    }

    public interface OnEmptySpaceClickListener {
        boolean onEmptySpaceClick();
    }

    public interface OnEmptySpaceLongPressListener {
        void onEmptySpaceLongPress();
    }

    /**
     * Drawing order, back to front; touching a sticker moves it to the end.
     */
    private final ArrayList<Sticker2> stickers = new ArrayList<>();
    private StickerConfig stickerConfig;
    private StickerMoveListener moveListener;
    private TextStickerClickListener textClickListener;
    private OnEmptySpaceClickListener emptySpaceClickListener;
    private OnEmptySpaceLongPressListener emptySpaceLongPressListener;
    /**
     * When false, onTouchEvent returns false at once, so neither the layer nor the intercept
     * listener sees events.
     */
    private boolean touchEnabled = true;
    /** Gets the touches that begin on empty space, before this layer looks at them. */
    private View.OnTouchListener interceptTouchListener;
    /**
     * Decided on each ACTION_DOWN and kept until ACTION_UP or ACTION_CANCEL, so a whole gesture
     * goes to one side.
     */
    private boolean intercepting;
    /** The size the stickers' coordinates refer to: the view's, or the one given to resize. */
    private int stateWidth;
    private int stateHeight;
    /**
     * The sticker under the finger at ACTION_DOWN; null when the touch began off every sticker,
     * which makes moves do nothing.
     */
    private Sticker2 selected;
    /**
     * Set on the first ACTION_MOVE with a selection; the start, end and cancel callbacks fire only
     * while it is set.
     */
    private boolean moving;
    /**
     * The last delete-area result, so the enter and leave callbacks fire only on a change.
     */
    private boolean overDeleteArea;
    private float lastX;
    private float lastY;
    /**
     * Finger distance at the last two-finger step; set to 0 when a finger lifts, so the next step
     * sets a new baseline instead of scaling.
     */
    private float lastSpan;
    /**
     * Direction in degrees from pointer 0 to pointer 1 at the last step.
     */
    private float lastAngle;
    private final GestureDetector gestures;

    public StickersDrawingView(Context context) {
        this(context, null);
    }

    public StickersDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Sticker2 hit = findSticker(e.getX(), e.getY());
                // A tap on a text sticker is consumed even without a listener; a tap on any other
                // sticker reports nothing.
                if (hit instanceof TextSticker) {
                    if (textClickListener != null) {
                        textClickListener.onTextStickerClick((TextSticker) hit);
                    }
                    return true;
                }
                return hit == null && emptySpaceClickListener != null && emptySpaceClickListener.onEmptySpaceClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The hit is tested at the press position, so a long press on a sticker is
                // ignored.
                if (findSticker(e.getX(), e.getY()) == null && emptySpaceLongPressListener != null) {
                    emptySpaceLongPressListener.onEmptySpaceLongPress();
                }
            }
        });
    }

    public final void setStickerConfig(StickerConfig config) {
        this.stickerConfig = config;
    }

    public final void setOnStickerMoveListener(StickerMoveListener listener) {
        this.moveListener = listener;
    }

    public final void setOnTextStickerClickListener(TextStickerClickListener listener) {
        this.textClickListener = listener;
    }

    public final void setOnEmptySpaceClickListener(OnEmptySpaceClickListener listener) {
        this.emptySpaceClickListener = listener;
    }

    public final void setOnEmptySpaceLongPressListener(OnEmptySpaceLongPressListener listener) {
        this.emptySpaceLongPressListener = listener;
    }

    public final void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public final void setInterceptTouchListener(View.OnTouchListener listener) {
        this.interceptTouchListener = listener;
    }

    /** After a crop: every sticker is mapped through matrix, then backMatrix. */
    public final void transform(Matrix matrix, Matrix backMatrix) {
        // Both are post-concatenated, so a sticker point p ends at backMatrix(matrix(current(p))).
        for (Sticker2 sticker : stickers) {
            sticker.getMatrix().postConcat(matrix);
            sticker.getMatrix().postConcat(backMatrix);
        }
        invalidate();
    }

    /** The stickers now lie on a layer of this size (the crop's rect on screen). */
    public final void resize(int width, int height) {
        // Only the size recorded for the state copy changes; stickers are not moved, and the next
        // onSizeChanged overwrites it.
        stateWidth = width;
        stateHeight = height;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        stateWidth = w;
        stateHeight = h;
    }

    /** Adds a sticker in the middle of the layer, on top of the others. */
    public final void addSticker(Sticker2 sticker) {
        // Centres by the unscaled size: a 1080 x 1920 view and a 200 x 100 sticker give a shift of
        // (440, 910). Before the first measure the size is 0, which puts the sticker's centre on
        // the top-left corner.
        sticker.translate((getMeasuredWidth() - sticker.getTextWidth()) / 2f, (getMeasuredHeight() - sticker.getTextHeight()) / 2f);
        stickers.add(sticker);
        invalidate();
    }

    public final void removeSticker(Sticker2 sticker) {
        stickers.remove(sticker);
        // Clearing the selection stops a move in progress from transforming a removed sticker.
        if (selected == sticker) {
            selected = null;
        }
        invalidate();
    }

    /** The sticker being moved (null: none); the overlay renderer clears it before a frame is taken. */
    public final void setSelectedSticker(Sticker2 sticker) {
        this.selected = sticker;
        invalidate();
    }

    public final boolean isEmpty() {
        return stickers.isEmpty();
    }

    public final StickersState getDrawingStateCopy() {
        // Pairs the stickers with the size last recorded by onSizeChanged or resize.
        return new StickersState(stickers, stateWidth, stateHeight);
    }

    /** The longest frame time of the animated stickers; 0 when all are still (the overlay is then one image). */
    public final int getAnimationFrameDurationMs() {
        return getDrawingStateCopy().getAnimationFrameDurationMs();
    }

    /** Ends a move in progress before the stickers are rendered into a video's overlay. */
    public final void prepareForRendering() {
        selected = null;
        moving = false;
    }

    private Sticker2 findSticker(float x, float y) {
        // From the last, topmost sticker down, so among overlapping stickers the one drawn above
        // wins.
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).contains(x, y)) {
                return stickers.get(i);
            }
        }
        return null;
    }

    private Rect deleteArea() {
        if (stickerConfig == null) {
            // Without a config there is no delete area, and no sticker is removed on release.
            return null;
        }
        Rect area = new Rect();
        // Places a width x height rect in the view below marginTop; e.g. BOTTOM|CENTER_HORIZONTAL,
        // 200 x 100, in a 1080 x 1920 view gives (440, 1820, 640, 1920).
        Gravity.apply(stickerConfig.gravity, stickerConfig.width, stickerConfig.height,
                new Rect(0, stickerConfig.marginTop, getWidth(), getHeight()), area);
        return area;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Judged from the down position only, so a gesture starting on empty space stays with
            // the intercept listener even if it later crosses a sticker.
            intercepting = interceptTouchListener != null && findSticker(event.getX(), event.getY()) == null;
        }
        if (intercepting) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                intercepting = false;
            }
            return interceptTouchListener.onTouch(this, event);
        }
        gestures.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selected = findSticker(event.getX(), event.getY());
                if (selected != null) {
                    // Moved to the end of the list so it is drawn on top and wins later hit tests.
                    stickers.remove(selected);
                    stickers.add(selected);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger sets the baseline; a third finger leaves span and angle
                // as they were.
                if (event.getPointerCount() == 2) {
                    lastSpan = span(event);
                    lastAngle = angle(event);
                    if (selected != null && moveListener != null) {
                        moveListener.onTransformStart();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (selected == null) {
                    break;
                }
                if (!moving) {
                    moving = true;
                    if (moveListener != null) {
                        moveListener.onStickerMoveStart();
                    }
                }
                // With two or more fingers only pointers 0 and 1 count, and the delete-area test
                // is skipped.
                if (event.getPointerCount() >= 2) {
                    float span = span(event);
                    float angle = angle(event);
                    float cx = (event.getX(0) + event.getX(1)) / 2f;
                    float cy = (event.getY(0) + event.getY(1)) / 2f;
                    if (lastSpan > 0) {
                        // Scaled about the fingers' midpoint by the span ratio, e.g. a span of 300
                        // after 200 gives 1.5.
                        selected.scale(span / lastSpan, cx, cy);
                    }
                    float[] c = selected.getCenter();
                    // Turned about the sticker's own centre by the change in finger angle; a jump
                    // across ±180 gives a 360-degree step, which is the same turn.
                    selected.getMatrix().postRotate(angle - lastAngle, c[0], c[1]);
                    lastSpan = span;
                    lastAngle = angle;
                } else {
                    selected.translate(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                    Rect area = deleteArea();
                    // The finger's position, not the sticker's, is tested against the area.
                    boolean over = area != null && area.contains((int) event.getX(), (int) event.getY());
                    if (over != overDeleteArea && moveListener != null) {
                        if (over) {
                            moveListener.onStickerOverDeleteArea();
                        } else {
                            moveListener.onStickerLeaveDeleteArea();
                        }
                    }
                    overDeleteArea = over;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The pointer that stays when one lifts: pointer 0 lifting leaves 1, any other
                // leaves 0, so a drag goes on from that finger without a jump.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                lastSpan = 0;
                break;
            case MotionEvent.ACTION_UP:
                if (moving) {
                    // Removal happens only on release, judged by the last one-finger move.
                    if (overDeleteArea && selected != null) {
                        stickers.remove(selected);
                    }
                    if (moveListener != null) {
                        moveListener.onStickerMoveEnd();
                    }
                }
                endMove();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (moving && moveListener != null) {
                    moveListener.onStickerMoveCancel();
                }
                endMove();
                break;
            default:
                break;
        }
        return true;
    }

    private void endMove() {
        // Clears the move, hover and selection state shared by ACTION_UP and ACTION_CANCEL.
        moving = false;
        overDeleteArea = false;
        selected = null;
        invalidate();
    }

    private static float span(MotionEvent e) {
        // Distance between pointers 0 and 1; callers ensure there are at least two pointers.
        return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }

    private static float angle(MotionEvent e) {
        // Degrees in -180..180 of the line from pointer 0 to pointer 1, with y pointing down as on
        // screen.
        return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // One wall-clock time for every sticker of a frame keeps animated ones in step.
        long now = System.currentTimeMillis();
        boolean animated = false;
        for (Sticker2 sticker : stickers) {
            // Stickers being edited are neither advanced nor drawn, and they do not count as
            // animated.
            if (sticker.isEditing()) {
                continue;
            }
            sticker.onFrame(now);
            sticker.drawOn(canvas);
            animated |= sticker.getFrameDurationMs() > 0;
        }
        if (animated) {
            // Posts the next redraw after getAnimationFrameDurationMs; once no drawn sticker is
            // animated, no redraw is posted and the loop ends.
            postInvalidateDelayed(getAnimationFrameDurationMs());
        }
    }
}
