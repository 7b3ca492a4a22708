/*
 * Runs PostPreviewFragment in a plain activity against a LocalApiServer that TestViews.prepare
 * starts before each test and that is stopped after it. The server answers the preview method and
 * the wall post method with fixed JSON. The test waits for the publish button to become enabled,
 * then checks the parameters the fragment sent and the title and rows it shows. Finally it clicks
 * publish and waits for the activity to finish with the id from the wall post answer.
 */
package com.vk.newsfeed.postpreview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.TestViews.waitFor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import sova.api.LocalApiServer;
import sova.x.R;
import sova.x.TestViews;

/**
 * The preview of a post an app asks to publish: it loads the preview with the app's parameters, shows the wall
 * and the post, and publishing sends the same parameters and hands the new post's id back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PostPreviewFragmentTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
    }

    @After
    public void tearDown() {
        // Stopping the server after every test keeps one test's answers and recorded forms from
        // reaching the next.
        api.stop();
    }

    @Test
    public void showsThePreviewAndPublishesIt() throws Exception {
        // The post's owner_id is -5 and the answer's only group has id 5, named Owls. The title
        // asserted below is built from that group's name.
        api.answer("/method/execute.getPostPreviewWithInfo", "{\"response\":{\"post\":{\"id\":0,\"owner_id\":-5,\"from_id\":1,"
                + "\"text\":\"Hello owls\"},\"groups\":[{\"id\":5,\"name\":\"Owls\"}],\"profiles\":[{\"id\":1,\"first_name\":\"Anna\"}]}}");
        // The wall post answer gives id 77, which is the postId expected in the result intent at
        // the end.
        api.answer("/method/execute.wallPost", "{\"response\":[{\"id\":77,\"owner_id\":-5,\"text\":\"Hello owls\"}]}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PostPreviewFragment fragment = new PostPreviewFragment();
        Bundle args = new Bundle();
        args.putInt(PostPreviewPresenter.ARG_APP_ID, 42);
        // The query carries owner_id and an encoded message. Its decoded form, "Hello owls", must
        // reach the preview request's message field.
        args.putString(PostPreviewPresenter.ARG_QUERY, "vk://post?owner_id=-5&message=Hello%20owls");
        fragment.setArguments(args);
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View root = fragment.getView();
        View publish = root.findViewById(R.id.postpreview_publish_button);
        // An enabled publish button is the signal that the preview has loaded. waitFor keeps
        // polling until it is enabled.
        waitFor(publish::isEnabled);

        assertEquals("42", api.lastForm("/method/execute.getPostPreviewWithInfo").get("app_id"));
        assertEquals("Hello owls", api.lastForm("/method/execute.getPostPreviewWithInfo").get("message"));
        assertEquals("Post on Owls's wall",
                ((TextView) root.findViewById(R.id.postpreview_app_title_text)).getText().toString());
        RecyclerView list = root.findViewById(R.id.postpreview_recycler_view);
        // The answer holds a single post, and the list shows exactly two rows for it.
        assertEquals(2, list.getAdapter().getItemCount());

        publish.performClick();
        waitFor(activity::isFinishing);
        // The first recorded wall post form is read, because the test expects the click to have
        // sent it.
        Map<String, String> form = api.forms("/method/execute.wallPost").get(0);
        assertEquals("42", form.get("app_id"));
        // The owner_id from the app's query is sent again on publishing, not only while loading
        // the preview.
        assertEquals("-5", form.get("owner_id"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // 77 comes straight from the id in the wall post answer.
        assertEquals(77, shadowOf(activity).getResultIntent().getIntExtra("postId", 0));
    }
}
