/*
 * Robolectric tests of DndSettings, which reads chat mute state from the notify preferences. One
 * test seeds the time and period of chat 5's last mute and checks the next offered period; the
 * other seeds mute end times for chats 7 and 8 and checks whether each is muted now.
 */
package com.vk.pushes.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sova.x.TimeUtils;

/** Muting a chat: each mute soon after the last one offers the next longer period, up to forever; a mute holds until its end. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DndSettingsTest {
    private static final int HOUR = 3600;
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("notify", Context.MODE_PRIVATE);
        // Cleared before each test so no mute from an earlier test is read; commit writes
        // synchronously, before the code under test reads.
        prefs.edit().clear().commit();
    }

    private DndSettings.DndOption nextAfter(int storedPeriod, int enabledSecondsAgo) {
        // The key suffix 5 is the chat id; the stored time is in server seconds, enabledSecondsAgo
        // before now.
        prefs.edit().putInt("chat_enabled_time5", TimeUtils.serverTimeSeconds() - enabledSecondsAgo)
                .putInt("chat_dnd_period5", storedPeriod).commit();
        return DndSettings.INSTANCE.getNextDndOption(context, 5);
    }

    @Test
    public void repeatedMutesGrowToForeverAndALongPauseStartsOver() {
        String[] labels = context.getResources().getStringArray(sova.x.R.array.dnd_options);

        // With nothing stored, the first option is one hour with the first label.
        DndSettings.DndOption first = DndSettings.INSTANCE.getNextDndOption(context, 5);
        assertEquals(HOUR, first.getSeconds());
        assertEquals(labels[0], first.getLabel());

        // A mute 60 seconds after the previous one steps up: one hour to one day to seven days to
        // forever, given as Integer.MAX_VALUE with the fourth label, and forever stays forever.
        assertEquals(24 * HOUR, nextAfter(HOUR, 60).getSeconds());
        assertEquals(7 * 24 * HOUR, nextAfter(24 * HOUR, 60).getSeconds());
        DndSettings.DndOption forever = nextAfter(7 * 24 * HOUR, 60);
        assertEquals(Integer.MAX_VALUE, forever.getSeconds());
        assertEquals(labels[3], forever.getLabel());
        assertEquals(Integer.MAX_VALUE, nextAfter(Integer.MAX_VALUE, 60).getSeconds());

        // After a seven-day mute, a pause of five hours sends the offer back to one hour.
        assertEquals(HOUR, nextAfter(7 * 24 * HOUR, 5 * HOUR).getSeconds());
    }

    @Test
    public void aChatIsMutedOnlyUntilItsEnd() {
        int now = TimeUtils.serverTimeSeconds();
        // The dnd keys hold each chat's mute end in server seconds: chat 7's ends in an hour, chat
        // 8's ended a second ago, chat 9 has no entry.
        prefs.edit().putInt("dnd7", now + HOUR).putInt("dnd8", now - 1).commit();
        assertTrue(DndSettings.INSTANCE.isDndEnabledFor(context, 7));
        assertFalse(DndSettings.INSTANCE.isDndEnabledFor(context, 8));
        assertFalse(DndSettings.INSTANCE.isDndEnabledFor(context, 9));
    }
}
