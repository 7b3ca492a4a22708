/*
 * Opens PollEditorFragment for owner 7, fills in the question and the first two option rows, and
 * clicks done. A LocalApiServer answers polls.create with poll 11. The test checks that the form
 * carried the owner, the question and the options as a JSON array in order. It then checks that
 * the activity finishes with RESULT_OK and a parcelable "poll" extra holding the created poll's
 * id.
 */
package com.vk.poll.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.poll.views.PollOptionEditView;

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
import sova.x.attachments.PollAttachment;

/** The poll editor creates the poll of its owner and hands it back to the caller. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PollEditorFragmentTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        TestViews.openClickLock();
        // The 7 here matches the owner_id argument and the owner in the create answer below.
        api = TestViews.prepare(7, "tok");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void doneCreatesThePollAndReturnsIt() throws Exception {
        // The answer's id 11 is the id the returned PollAttachment must carry.
        api.answer("/method/polls.create", "{\"response\":{\"id\":11,\"owner_id\":7,\"question\":\"Tea?\","
                + "\"answers\":[{\"id\":1,\"text\":\"Yes\"},{\"id\":2,\"text\":\"No\"}]}}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PollEditorFragment fragment = new PollEditorFragment();
        Bundle args = new Bundle();
        args.putInt("owner_id", 7);
        fragment.setArguments(args);
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        ((TextView) activity.findViewById(R.id.poll_editor_question)).setText("Tea?");
        // The editor starts with at least two option rows, since children 0 and 1 are filled
        // without adding any.
        LinearLayout options = activity.findViewById(R.id.poll_editor_options);
        ((PollOptionEditView) options.getChildAt(0)).setText("Yes");
        ((PollOptionEditView) options.getChildAt(1)).setText("No");
        activity.findViewById(R.id.poll_editor_done).performClick();
        // The create call runs off the main thread, so the looper is pumped for up to about five
        // seconds (100 passes of 50 ms) until the fragment finishes the activity.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Map<String, String> form = api.lastForm("/method/polls.create");
        assertEquals("7", form.get("owner_id"));
        assertEquals("Tea?", form.get("question"));
        // The two option texts go out in row order as one JSON string array.
        assertEquals("[\"Yes\",\"No\"]", form.get("add_answers"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        PollAttachment poll = shadowOf(activity).getResultIntent().getParcelableExtra("poll");
        // 11 comes from the polls.create answer, not from anything the editor typed.
        assertEquals(11, poll.getId());
    }
}
