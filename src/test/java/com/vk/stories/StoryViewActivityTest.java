/*
 * Runs StoryViewActivity against canned answers for stories.get and stories.markSeen. The
 * "open_story" extra "5" names owner 5, whose single story, id 10, is loaded and shown under the
 * profile name "Ivo Berg". The activity then reports that story seen.
 */
package com.vk.stories;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.TestViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The story viewer opened for an owner shows the owner's story (stories.get) under the owner's name and marks it seen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoryViewActivityTest {
    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
        // Profile 5 in this answer gives the name the viewer shows, and story 10 is the one that
        // must be marked seen.
        api.answer("/method/stories.get", "{\"response\":{\"count\":1,\"items\":[[{\"id\":10,\"owner_id\":5,\"date\":1500000000,"
                + "\"type\":\"photo\",\"photo\":{\"id\":3,\"owner_id\":5,\"sizes\":[]}}]],"
                + "\"profiles\":[{\"id\":5,\"first_name\":\"Ivo\",\"last_name\":\"Berg\"}],\"groups\":[]}}");
        api.answer("/method/stories.markSeen", "{\"response\":1}");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void showsTheOwnersStoryAndMarksItSeen() throws Exception {
        // Here the extra is only an owner id, with no story id, so the viewer loads that owner's
        // stories.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoryViewActivity.class).putExtra("open_story", "5");
        Activity activity = Robolectric.buildActivity(StoryViewActivity.class, intent).setup().get();
        assertTrue(TestViews.await(activity, "Ivo Berg"));
        // The owner id from the extra is passed on as stories.get's owner_id.
        assertEquals("5", api.forms("/method/stories.get").get(0).get("owner_id"));
        // Waits for markSeen and checks that it names story 10 from the loaded answer.
        assertEquals("10", api.awaitForms("/method/stories.markSeen", true).get(0).get("story_id"));
    }
}
