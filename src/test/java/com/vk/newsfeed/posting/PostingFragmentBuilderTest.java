/*
 * Opens the post editor through PostingFragmentBuilder from a plain caller activity, then replays
 * the started intent in a FragmentWrapperActivity built by open. A local API server answers
 * groups.get with no groups and execute.wallPost with a fixed post, and the tests check the forms
 * the editor sent. Drafts live in PostingDraftStore, which is shared across tests, so tearDown
 * removes any draft. The flows cover publishing text to a given wall, keeping unpublished text as
 * a draft and reopening from it, and the settings screen's result changing the post's services and
 * comment closing.
 */
package com.vk.newsfeed.posting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.TestViews.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.vk.auth.AuthSettings;
import com.vk.newsfeed.posting.dto.PostingDraft;
import com.vk.newsfeed.posting.settings.PostingSettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import sova.api.LocalApiServer;
import sova.x.FragmentWrapperActivity;
import sova.x.R;
import sova.x.TestViews;
import sova.x.auth.AuthSession;

/**
 * The post editor opened through its launcher: it shows the launcher's text and posts to the launcher's wall;
 * its settings screen's answer goes into the post; a post left unpublished is kept as the draft and opens again from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PostingFragmentBuilderTest {

    private LocalApiServer api;
    private Activity caller;

    @Before
    public void setUp() throws Exception {
        TestViews.openClickLock();
        api = TestViews.prepare();
        // Signs in as user 1 before any editor is opened.
        AuthSession.setSettings(new AuthSettings().setUserId(1).setAccessToken("tok").setName("Anna"));
        api.answer("/method/groups.get", "{\"response\":{\"count\":0,\"items\":[]}}");
        // A plain activity that launches the editor; open builds the editor from the intent this
        // activity started.
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        PostingDraftStore.INSTANCE.removeDraft();
        api.stop();
    }

    @Test
    public void opensTheEditorWithTheLaunchersTextAndWall() throws Exception {
        api.answer("/method/execute.wallPost", "{\"response\":[{\"id\":77,\"owner_id\":-5,\"from_id\":-5,\"text\":\"Owls\"}]}");
        // The wall owner -5 is checked below as the owner_id the post was sent with.
        PostingFragmentBuilder.create(caller).withText("Owls at night").withUid(-5).startNow(caller);
        // Under Robolectric, startNow only records the intent on the caller, so the test builds
        // the editor activity itself from that intent.
        ActivityController<FragmentWrapperActivity> editor = open(shadowOf(caller).getNextStartedActivity());
        EditText text = editor.get().findViewById(R.id.posting_edit_text);
        assertEquals("Owls at night", text.getText().toString());

        editor.get().findViewById(R.id.posting_done_button).performClick();
        // Publishing does not finish right away; waitFor blocks until the editor is finishing, and
        // only then is the sent form read.
        waitFor(editor.get()::isFinishing);
        // Taking the editor through pause, stop and destroy is the path that keeps an unpublished
        // post as a draft; after a publish, hasDraft must still be false.
        editor.pause().stop().destroy();

        assertEquals("Owls at night", api.lastForm("/method/execute.wallPost").get("message"));
        assertEquals("-5", api.lastForm("/method/execute.wallPost").get("owner_id"));
        assertFalse(PostingDraftStore.hasDraft().blockingFirst());
    }

    @Test
    public void aPostLeftUnpublishedOpensAgainFromTheDraft() throws Exception {
        PostingFragmentBuilder.create(caller).startNow(caller);
        ActivityController<FragmentWrapperActivity> editor = open(shadowOf(caller).getNextStartedActivity());
        ((EditText) editor.get().findViewById(R.id.posting_edit_text)).setText("Owls at night");
        // Closing the editor without publishing leaves the typed text stored as the draft.
        editor.pause().stop().destroy();

        // blockingFirst waits for the first value of the store's observable.
        PostingDraft draft = PostingDraftStore.loadDraft().blockingFirst();
        // A new editor opened from that draft must show the saved text.
        PostingFragmentBuilder.create(caller).withDraft(draft).startNow(caller);
        editor = open(shadowOf(caller).getNextStartedActivity());
        assertEquals("Owls at night", ((EditText) editor.get().findViewById(R.id.posting_edit_text)).getText().toString());
    }

    @Test
    public void settingsScreenOpensAndItsAnswerGoesIntoThePost() throws Exception {
        api.answer("/method/execute.wallPost", "{\"response\":[{\"id\":77,\"owner_id\":1,\"from_id\":1,\"text\":\"Owls\"}]}");
        PostingFragmentBuilder.create(caller).withText("Owls at night").startNow(caller);
        FragmentWrapperActivity editor = open(shadowOf(caller).getNextStartedActivity()).get();
        editor.findViewById(R.id.posting_bottom_settings_button).performClick();
        // The settings button starts an activity for result, and its class extra names
        // PostingSettingsFragment.
        ShadowActivity.IntentForResult settings = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(PostingSettingsFragment.class, settings.intent.getSerializableExtra("class"));

        // Feeds a settings result back to the editor: fb true and commentsClosing true are checked
        // below as services=facebook and close_comments=1.
        shadowOf(editor).receiveResult(settings.intent, Activity.RESULT_OK, new Intent().putExtra("fb", true)
                .putExtra("tw", false).putExtra("ad", false).putExtra("commentsClosing", true));
        editor.findViewById(R.id.posting_done_button).performClick();
        waitFor(editor::isFinishing);

        assertEquals("facebook", api.lastForm("/method/execute.wallPost").get("services"));
        assertEquals("1", api.lastForm("/method/execute.wallPost").get("close_comments"));
    }

    /**
     * Builds and sets up the wrapper activity for the intent, then idles the main looper so work
     * the editor posted while starting runs before the test reads its views.
     */
    private static ActivityController<FragmentWrapperActivity> open(Intent intent) {
        ActivityController<FragmentWrapperActivity> editor = Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }
}
