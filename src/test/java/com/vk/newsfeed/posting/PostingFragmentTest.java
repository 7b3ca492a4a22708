/*
 * Adds a PostingFragment straight to a plain activity, types text and taps done. It then checks
 * the execute.wallPost form the local API server received and the activity's result. setUp signs
 * in as user 1, and the test answers groups.get with an empty list before opening the editor.
 */
package com.vk.newsfeed.posting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.TestViews.waitFor;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.EditText;

import com.vk.auth.AuthSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import sova.api.LocalApiServer;
import sova.x.TestViews;
import sova.x.R;
import sova.x.auth.AuthSession;

/**
 * The post editor: the typed text is published to the user's wall through execute.wallPost.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PostingFragmentTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        TestViews.openClickLock();
        api = TestViews.prepare();
        // User 1 is the owner_id the published post is checked against.
        AuthSession.setSettings(new AuthSettings().setUserId(1).setAccessToken("tok").setName("Anna"));
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void publishesTheTypedText() throws Exception {
        api.answer("/method/groups.get", "{\"response\":{\"count\":0,\"items\":[]}}");
        api.answer("/method/execute.wallPost", "{\"response\":[{\"id\":77,\"owner_id\":1,\"from_id\":1,\"text\":\"Owls at night\"}]}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PostingFragment fragment = new PostingFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View root = fragment.getView();
        ((EditText) root.findViewById(R.id.posting_edit_text)).setText("Owls at night");

        root.findViewById(R.id.posting_done_button).performClick();
        // Waits until the done action finishes the host activity, by which point the request has
        // been sent.
        waitFor(activity::isFinishing);

        // by path: a request another test's background work sends late may come after it
        Map<String, String> form = api.forms("/method/execute.wallPost").get(0);
        assertEquals("Owls at night", form.get("message"));
        assertEquals("1", form.get("owner_id"));
        // After a publish, the host activity ends with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
