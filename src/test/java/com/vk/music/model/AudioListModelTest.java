/*
 * Runs AudioListModel's search against a canned audio.search answer and polls until the model
 * reports that it is loaded. The assertions check the form sent for the first page and how the two
 * answered tracks are split: the track of owner 1 goes to the playlist tracks and the track of
 * owner 2 to the recommended tracks.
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

import java.util.Map;

import sova.api.LocalApiServer;
import sova.x.TestViews;

/** The music search: a query's first page of tracks, split into the user's own tracks and the others. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioListModelTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void searchLoadsTheQueryAndSplitsOwnTracksFromOthers() throws Exception {
        api.answer("/method/audio.search", "{\"response\":{\"count\":2,\"items\":[{\"id\":30,\"owner_id\":1,\"artist\":\"The Owls\","
                + "\"title\":\"Hoot\",\"duration\":180},{\"id\":32,\"owner_id\":2,\"artist\":\"Owl Choir\",\"title\":\"Morning\",\"duration\":240}]}}");
        AudioListModel model = new AudioListModel("owl", 2);
        // Sent in the form as performer_only=1.
        model.performerOnly = true;
        model.loadTracks();
        // Polls up to 100 × 50 ms = 5 s, idling the main looper so the model's posted results are
        // applied.
        for (int i = 0; i < 100 && !model.isLoaded(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Map<String, String> form = api.lastForm("/method/audio.search");
        assertEquals("owl", form.get("q"));
        assertEquals("1", form.get("search_own"));
        assertEquals("1", form.get("performer_only"));
        // The first page starts at offset 0 and asks for 100 tracks.
        assertEquals("0", form.get("offset"));
        assertEquals("100", form.get("count"));
        assertEquals("Hoot", model.getPlaylistTracks().get(0).title);
        assertEquals(1, model.getPlaylistTracks().size());
        assertEquals("Morning", model.getRecommendedTracks().get(0).title);
        // The answer's count of 2 is fully listed, so there is nothing more to load.
        assertFalse(model.canLoadMore());
    }
}
