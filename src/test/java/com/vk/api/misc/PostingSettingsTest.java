/*
 * Runs PostingSettings against a local API server from TestViews.prepare. The server answers
 * execute.getPostingSettings with a canned body, and the test then reads back the form the request
 * posted. setUp and tearDown start and stop that server around each test.
 */
package com.vk.api.misc;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.vk.newsfeed.posting.dto.PostingSettingsData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import sova.api.LocalApiServer;
import sova.x.TestViews;

/**
 * What the post editor may attach (execute.getPostingSettings): the place and the two switches go out
 * as parameters, and the communities the user may post for come back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PostingSettingsTest {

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
    public void sendsThePlaceAndSwitchesAndReturnsTheCommunities() {
        api.answer("/method/execute.getPostingSettings", "{\"response\":{\"groups\":{\"count\":2,\"items\":[{\"id\":5,\"name\":\"Owls\"},"
                + "{\"id\":6,\"name\":\"Larks\"}]}}}");
        // The arguments true, false, 55.75f and 37.5f come out as isWithContent "1",
        // isWithPosterSettings "0", latitude "55.75" and longitude "37.5".
        PostingSettingsData data = new PostingSettings(true, false, 55.75f, 37.5f).execSync();
        Map<String, String> form = api.lastForm("/method/execute.getPostingSettings");
        assertEquals("55.75", form.get("latitude"));
        assertEquals("37.5", form.get("longitude"));
        assertEquals("1", form.get("isWithContent"));
        assertEquals("0", form.get("isWithPosterSettings"));
        assertEquals(2, data.getGroups().size());
        // Groups keep the answer's order, so index 1 is the second item, id 6.
        assertEquals("Larks", data.getGroups().get(1).name);
        // The canned answer has no docs, yet getDocs is expected to give an empty item list, not
        // null.
        assertEquals(0, data.getDocs().getItems().size());
    }
}
