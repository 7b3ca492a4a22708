/*
 * Robolectric test of DelayedAction with a 500 ms delay. The first checkAndSchedule returns false
 * and schedules. A call while the action is pending returns true. Once the main looper has run for
 * 500 ms the action is no longer pending, and the next call returns false again.
 */
package com.vk.core.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // until sova.x.VKApplication is in the build
public class DelayedActionTest {
    @Test
    public void schedulesOnceUntilTheDelayHasPassed() {
        DelayedAction action = new DelayedAction(500);
        assertFalse(action.checkAndSchedule());
        assertTrue(action.checkAndSchedule());
        assertTrue(action.isPending());
        // Advances the main looper's clock by exactly the delay, so the scheduled task runs.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertFalse(action.isPending());
        assertFalse(action.checkAndSchedule());
    }
}
