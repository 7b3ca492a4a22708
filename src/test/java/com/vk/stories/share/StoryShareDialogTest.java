/*
 * Opens the story share dialog for peer 5 over a plain activity, types a message with a trailing
 * space and clicks send. It then reads the messages.send form that the local server received.
 * setUp wires the im manager to that server and gives the send a canned answer. tearDown clears
 * the engine's config with changeConfig(null) before stopping the server, so later tests do not
 * inherit it.
 */
package com.vk.stories.share;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import com.vk.dto.stories.model.StoryEntry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import sova.api.LocalApiServer;
import sova.im.ImManager;
import sova.x.R;
import sova.x.TestViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The share dialog sends the story with the typed message to the chat through the im engine (messages.send).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoryShareDialogTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
        TestViews.imManager(api);
        api.answer("/method/messages.send", "{\"response\":77}");
    }

    @After
    public void tearDown() {
        ImManager.getEngine().changeConfig(null);
        api.stop();
    }

    @Test
    public void sendSendsTheStoryWithTheMessageToTheChat() throws Exception {
        // The owner 7, id 33 and access key k1 are the parts the expected attachment story7_33_k1
        // is built from.
        StoryEntry entry = new StoryEntry(new JSONObject("{\"id\":33,\"owner_id\":7,\"access_key\":\"k1\",\"type\":\"photo\"}"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The 5 given here is what the form's peer_id must carry; the last argument is passed as
        // null.
        StoryShareDialog dialog = new StoryShareDialog(activity, 5, entry, null);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.et_send_message)).setText("look at this ");

        dialog.findViewById(R.id.send_container).performClick();

        // The dialog is expected to close on the click itself, before the form is awaited below.
        assertFalse(dialog.isShowing());
        // The send may still be in flight when the dialog closes, so the server is waited on for a
        // messages.send form before lastForm reads it.
        api.awaitForms("/method/messages.send", true);
        Map<String, String> form = api.lastForm("/method/messages.send");
        assertEquals("5", form.get("peer_id"));
        // The text was typed with a trailing space, so this expects the message to be trimmed
        // before it is sent.
        assertEquals("look at this", form.get("message"));
        assertEquals("story7_33_k1", form.get("attachment"));
    }
}
