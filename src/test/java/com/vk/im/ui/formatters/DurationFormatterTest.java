/*
 * Pins formatDuration's text for second counts, and checks that a negative count is rejected.
 */
package com.vk.im.ui.formatters;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DurationFormatterTest {
    @Test
    public void formatsVoiceMessageDurations() {
        DurationFormatter formatter = new DurationFormatter();
        assertEquals("0:07", formatter.formatDuration(7));
        assertEquals("2:05", formatter.formatDuration(125));
        // 3725 = 1 h + 2 min + 5 s gives "1:02:05", so once hours appear the minutes are padded to
        // two digits.
        assertEquals("1:02:05", formatter.formatDuration(3725));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsNegativeDuration() {
        new DurationFormatter().formatDuration(-1);
    }
}
