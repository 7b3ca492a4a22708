/*
 * Checks ForwardedMsgFormatter's label for a count of forwarded messages, using the test
 * application as context for its text.
 */
package com.vk.im.ui.formatters;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // until sova.x.VKApplication is in the build
public class ForwardedMsgFormatterTest {
    @Test
    public void labelsForwardedMessagesByCount() {
        ForwardedMsgFormatter formatter = new ForwardedMsgFormatter(RuntimeEnvironment.getApplication());
        // Zero gives an empty label. One gives a singular phrase without the number. Larger counts
        // give the number followed by a plural phrase.
        assertEquals("", formatter.formatCount(0));
        assertEquals("Forwarded message", formatter.formatCount(1));
        assertEquals("3 forwarded messages", formatter.formatCount(3));
    }
}
