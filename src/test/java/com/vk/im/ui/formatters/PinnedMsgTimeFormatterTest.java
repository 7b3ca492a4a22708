/*
 * Checks PinnedMsgTimeFormatter against expectations built with SimpleDateFormat from the same
 * moments, so both sides use the same default time zone and locale.
 */
package com.vk.im.ui.formatters;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.vk.core.network.ServerTimeDiff;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinnedMsgTimeFormatterTest {
    @Test
    public void namesTodayAndYesterdayAndGivesTheYearForOlderMessages() {
        PinnedMsgTimeFormatter formatter = new PinnedMsgTimeFormatter(RuntimeEnvironment.getApplication());
        // The base moment comes from ServerTimeDiff's local time, not from the system clock
        // directly.
        long now = ServerTimeDiff.INSTANCE.getLocalTime();
        long yesterday = now - TimeUnit.DAYS.toMillis(1);
        // 2 * 366 = 732 days is always more than two calendar years back, so this moment can never
        // count as today or yesterday.
        long twoYearsAgo = now - TimeUnit.DAYS.toMillis(2 * 366);
        String hm = "HH:mm";

        assertEquals("today at " + new SimpleDateFormat(hm).format(new Date(now)), formatter.format(now));
        assertEquals("yesterday at " + new SimpleDateFormat(hm).format(new Date(yesterday)), formatter.format(yesterday));
        String older = formatter.format(twoYearsAgo);
        // For older moments only the last four characters are checked, against the four-digit year
        // of that moment.
        assertEquals(new SimpleDateFormat("yyyy").format(new Date(twoYearsAgo)), older.substring(older.length() - 4));
    }
}
