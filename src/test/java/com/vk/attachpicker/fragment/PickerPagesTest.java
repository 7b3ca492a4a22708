/*
 * Robolectric tests for two pages of the tabbed picker, each hosted in a plain activity. A click
 * starts an editor for a result, and the page is then handed that result through onActivityResult.
 * The user id 7 set on the session in setUp reappears in the started intents, as "owner_id" for
 * the poll editor and "publish_from_id" for the story camera. On RESULT_OK each page finishes the
 * activity. The poll page passes on the very same result intent.
 */
package com.vk.attachpicker.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.vk.auth.AuthSettings;
import com.vk.core.util.AppContextHolder;
import com.vk.poll.fragments.PollEditorFragment;
import com.vk.stories.CreateStoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import sova.x.R;
import sova.x.TestViews;
import sova.x.auth.AuthSession;

/** The tabbed picker's poll and story pages start their editor and pass its result to the picker. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PickerPagesTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        AppContextHolder.appContext = RuntimeEnvironment.getApplication();
        // Called before any click in these tests.
        TestViews.openClickLock();
        AuthSession.setSettings(new AuthSettings().setUserId(7).setAccessToken("tok"));
        // A bare activity hosts each fragment; its ShadowActivity records started activities and
        // the result it is given.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void pollPageOpensTheEditorAndReturnsItsPoll() {
        PollPickerFragment fragment = new PollPickerFragment();
        // commitNow adds the fragment synchronously, so its views exist when findViewById runs.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        activity.findViewById(R.id.poll_picker_create_btn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The editor is started through an intent that names the fragment class under "class" and
        // carries its arguments in the "args" bundle.
        assertEquals(PollEditorFragment.class, started.intent.getSerializableExtra("class"));
        assertEquals(7, started.intent.getBundleExtra("args").getInt("owner_id"));

        Intent data = new Intent().putExtra("poll", "p");
        // Request code 31 with RESULT_OK: the page must finish the activity and set the same
        // Intent object as its result, which assertSame checks.
        fragment.onActivityResult(31, Activity.RESULT_OK, data);
        assertTrue(activity.isFinishing());
        assertSame(data, shadowOf(activity).getResultIntent());
    }

    @Test
    public void storyPageOpensTheStoryCameraForThePeer() {
        // Camera and storage permissions are granted first, so the click is expected to start the
        // story camera at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StoryFragment fragment = new StoryFragment();
        Bundle args = new Bundle();
        // The peer id given here is expected back as the int extra "recipient_name" of the started
        // intent.
        args.putInt("peer_id", 2000000005);
        fragment.setArguments(args);
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        // The click goes to the fragment's root view.
        fragment.getView().performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CreateStoryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(7, started.getIntExtra("publish_from_id", 0));
        assertEquals(2000000005, started.getIntExtra("recipient_name", 0));

        // Request code 200 with RESULT_OK and an empty intent: the activity must finish with
        // RESULT_OK.
        fragment.onActivityResult(200, Activity.RESULT_OK, new Intent());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
