package com.vk.core.widget;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;

import com.vk.core.util.Screen;

/**
 * A TapListener can be applied to a {@link android.view.View} to catch 'tap' actions by the user,
 * as opposed to a 'press and hold' action.
 */
public class TapListener implements View.OnTouchListener {

    /**
     * Callbacks for one touch: onPress only if the finger stays put for 10 ms, onTap only on a
     * short, still lift, and onRelease after every up or cancel.
     */
    public interface Callback2 {

        /**
         * Called when a tap is triggered.
         * @param x the horizontal position of the tap
         */
        void onTap(int x);

        /**
         * Called when detecting a press action.
         * @param x the horizontal position of the press
         */
        void onPress(int x);

        /**
         * Called when the touch ends, either by lifting or by cancellation.
         */
        void onRelease();
    }

    /**
     * Delivers the press callback shortly after a down event, unless the touch ends or moves
     * beyond the slop before that.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PRESS:
                    if (callback != null) {
                        callback.onPress(msg.arg1);
                    }
                    break;
            }
        }
    };

    private static final int   MSG_PRESS    = 0;
    /**
     * 24dp converted to pixels; moving beyond it on either axis cancels the pending press, and a
     * lift this far away is not a tap.
     */
    private static final float TAP_SLOP     = Screen.dp(24);

    private final Callback2 callback;
    private float downX;
    private float downY;
    private long downTime;

    /**
     * Creates an instance.
     * @param callback the callback instance to receive press and tap callbacks
     */
    public TapListener(Callback2 callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The masked action drops the pointer index, so secondary-pointer events match no case and
        // are only consumed.
        final int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                downTime = System.currentTimeMillis();

                handler.removeMessages(MSG_PRESS);
                // Removing first keeps at most one press pending. An up within 10 ms removes it,
                // so a quick tap never reports a press. arg1 carries x; the y in arg2 is not read.
                handler.sendMessageDelayed(Message.obtain(handler, MSG_PRESS, (int) event.getX(), (int) event.getY()), 10);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Remove the message if we move beyond the slop.
                if ((Math.abs(downX - event.getX()) > TAP_SLOP) || (Math.abs(downY - event.getY()) > TAP_SLOP)) {
                    handler.removeMessages(MSG_PRESS);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                handler.removeMessages(MSG_PRESS);

                // A tap needs ACTION_UP, under 200 ms since down and a lift inside the slop.
                // Strict < here versus > on move means moving exactly TAP_SLOP keeps the press but
                // is not a tap. onRelease always follows onTap.
                if (callback != null) {
                    // Tap.
                    if (MotionEvent.ACTION_CANCEL != action &&
                            (System.currentTimeMillis() - downTime) < 200L) {
                        if (Math.abs(downX - event.getX()) < TAP_SLOP && Math.abs(downY - event.getY()) < TAP_SLOP) {
                            callback.onTap((int) event.getX());
                        }
                    }
                    // Release.
                    callback.onRelease();
                }

                break;
            }
        }
        // Consume all events.
        return true;
    }
}
