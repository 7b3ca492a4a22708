/*
 * Drives WallPost against a local API server from TestViews.prepare. One canned answer holds a
 * post; the other holds a false result with an execute_errors entry. Each test then checks what
 * WallPost sent and what it returned, or what it threw.
 */
package com.vk.api.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import sova.api.APIException;
import sova.api.LocalApiServer;
import sova.x.NewsEntry;
import sova.x.TestViews;

/**
 * Publishing a wall post through execute.wallPost: the post's parameters come from a URI query, and the
 * answer is the new post, or the first execute error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WallPostTest {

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
    public void postsTheQueryParametersAndReturnsThePost() {
        api.answer("/method/execute.wallPost", "{\"response\":[{\"id\":7,\"owner_id\":-5,\"from_id\":1,\"date\":100,\"text\":\"hi\"}]}");
        // The query's empty attachments value is not sent at all. mark_as_ads is sent as "0"
        // although the query never set it.
        NewsEntry post = new WallPost(null).addUriParams("?owner_id=-5&message=hi&attachments=").execSync();
        Map<String, String> form = api.lastForm("/method/execute.wallPost");
        assertEquals("-5", form.get("owner_id"));
        assertEquals("hi", form.get("message"));
        assertFalse(form.containsKey("attachments"));
        assertEquals("0", form.get("mark_as_ads"));
        // postId, ownerId and text are filled from id, owner_id and text of the first response
        // item.
        assertEquals(7, post.postId);
        assertEquals(-5, post.ownerId);
        assertEquals("hi", post.text);
    }

    @Test
    public void anExecuteErrorFailsThePost() {
        // The response item is false and the error sits in execute_errors. execSync must throw an
        // APIException carrying that entry's code, 214.
        api.answer("/method/execute.wallPost", "{\"response\":[false],\"execute_errors\":[{\"method\":\"wall.post\",\"error_code\":214,\"error_msg\":\"Access to adding post denied\"}]}");
        try {
            new WallPost(null).addUriParams("?message=hi").execSync();
            // Reached only if execSync returned normally, which fails the test.
            fail();
        } catch (APIException e) {
            assertEquals(214, e.code);
        }
    }
}
