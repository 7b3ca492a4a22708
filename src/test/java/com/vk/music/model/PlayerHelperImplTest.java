/*
 * Drives PlayerHelperImpl through adding, deleting and restoring one track against a local API
 * server that answers each audio method with fixed JSON. It then checks the forms each request
 * sent and the track's changed state. The helper's requests finish off the test's thread, so after
 * each call await polls the helper's pending like and remove request collections while idling the
 * main looper. The calls have to run in this order, because the delete step checks the id 33 that
 * the add answer gave the track.
 */
package com.vk.music.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.TestViews;
import sova.x.audio.MusicTrack;

/** Adding a found track to the user's music makes it the user's own copy; a deleted own track comes back by restore. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerHelperImplTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        // The answers are registered before the test calls the helper, so each request it sends
        // finds its reply.
        api = TestViews.prepare();
        api.answer("/method/audio.add", "{\"response\":33}");
        api.answer("/method/audio.delete", "{\"response\":1}");
        api.answer("/method/audio.restore", "{\"response\":{\"id\":33,\"owner_id\":1}}");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void addDeleteAndRestoreATrack() throws Exception {
        PlayerHelperImpl helper = new PlayerHelperImpl();
        // Owner 2 and id 32 are the values the add form is checked to carry below.
        MusicTrack track = new MusicTrack(32, 2, "Lake Choir", "Morning", 240, "");
        helper.playFromPlaylist(track, null);
        await(helper);
        assertEquals("2", api.lastForm("/method/audio.add").get("owner_id"));
        assertEquals("32", api.lastForm("/method/audio.add").get("audio_id"));
        // The add answer's 33 becomes the track's id, and the owner part is 1, giving the full id
        // 1_33.
        assertEquals("1_33", track.getFullId());
        helper.queueFromPlaylist(track, null);
        await(helper);
        assertEquals("33", api.lastForm("/method/audio.delete").get("audio_id"));
        helper.playFromPlaylist(track, null);
        await(helper);
        assertFalse(api.forms("/method/audio.restore").isEmpty());
        assertFalse(track.removed);
    }

    private static void await(PlayerHelperImpl helper) throws Exception {
        // Polls at most 100 times with 50 ms sleeps, about five seconds, and stops once both
        // request collections are empty. Idling the main looper lets work queued there run between
        // checks.
        for (int i = 0; i < 100 && (!helper.likeRequests.isEmpty() || !helper.removeRequests.isEmpty()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
