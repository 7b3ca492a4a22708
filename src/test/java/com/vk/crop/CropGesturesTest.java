/*
 * Robolectric test of three crop widgets. TouchHandler turns a down, move, up sequence into
 * onTouchDown, onScroll and onTouchUp. AdjusterView turns a horizontal drag into rotation and caps
 * it at 45 degrees. CropImageView ignores rotateLeft and resetRotation while it has no crop
 * controller.
 */
package com.vk.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.vk.core.util.Screen;
import com.vk.crop.widget.AdjusterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A drag on the crop view reaches the crop listener as a scroll bracketed by touch down and up; a
 * drag on the rotation dial turns it, at most to 45 degrees; a turn asked for before the image is laid out does nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CropGesturesTest {

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, and meta state is 0.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void dragReachesTheCropListener() {
        final List<String> calls = new ArrayList<>();
        TouchHandler handler = new TouchHandler(RuntimeEnvironment.getApplication(), new TouchHandler.CropListener() {
            @Override public boolean onScroll(float dx, float dy) { calls.add("scroll " + dx + " " + dy); return true; }
            @Override public void onScale(float factor, float cx, float cy) { calls.add("scale"); }
            @Override public void onTouchDown() { calls.add("down"); }
            @Override public void onTouchUp() { calls.add("up"); }
        });

        // The view argument is null, so the handler must work from the event alone.
        handler.onTouch(null, event(MotionEvent.ACTION_DOWN, 100, 100));
        handler.onTouch(null, event(MotionEvent.ACTION_MOVE, 90, 120));
        handler.onTouch(null, event(MotionEvent.ACTION_UP, 90, 120));

        // The scroll distance is the previous point minus the current one: 100 - 90 = 10 and 100 -
        // 120 = -20.
        assertEquals(List.of("down", "scroll 10.0 -20.0", "up"), calls);
    }

    @Test
    public void dialTurnsAndStopsAt45Degrees() {
        AdjusterView dial = new AdjusterView(RuntimeEnvironment.getApplication());
        final List<Float> scrolls = new ArrayList<>();
        dial.setScrollListener(scrolls::add);

        dial.onTouchEvent(event(MotionEvent.ACTION_DOWN, 500, 10));
        // A leftward drag of ten times Screen.dp(8) gives 10 degrees, so one dp(8) of drag is one
        // degree.
        dial.onTouchEvent(event(MotionEvent.ACTION_MOVE, 500 - 10 * Screen.dp(8), 10));
        assertEquals(10f, dial.getCurrentRotation(), 0.001f);
        // The drag goes far past the limit, but the rotation is clamped to 45 degrees.
        dial.onTouchEvent(event(MotionEvent.ACTION_MOVE, -100000, 10));

        // The listener hears each new rotation, 10 and then the clamped 45.
        assertEquals(List.of(10f, 45f), scrolls);
        assertEquals(45f, dial.getCurrentRotation(), 0.001f);
    }

    @Test
    public void turnsBeforeTheImageIsLaidOutDoNothing() {
        CropImageView view = new CropImageView(RuntimeEnvironment.getApplication());
        // The view has never been laid out, so these calls must not throw and must leave the
        // controller null.
        view.rotateLeft();
        view.resetRotation();
        assertNull(view.getCropController());
    }
}
