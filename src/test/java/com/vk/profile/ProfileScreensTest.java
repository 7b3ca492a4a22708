package com.vk.profile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.TextView;

import com.vk.navigation.FragmentLauncher;
import com.vk.navigation.NavigationArgs;
import com.vk.profile.base.BaseProfileFragment;
import com.vk.profile.user.AdministratorProfileFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.FragmentWrapperActivity;
import sova.x.R;
import sova.x.TestViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A user's profile shows the user with the wall's posts; the administrator's profile shows its info text. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProfileScreensTest {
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
    public void userProfileShowsTheUserAndTheWall() throws Exception {
        // Registered before open so the screen's request finds it; the status text Hooting and the
        // post text First flight are what await looks for below.
        api.answer("/method/execute.getWallWithProfile", "{\"response\":{\"id\":7,\"first_name\":\"Olga\",\"last_name\":\"Owl\","
                + "\"friend_status\":3,\"can_post\":1,\"status\":{\"text\":\"Hooting\"},\"posts\":{\"count\":1,\"items\":[{\"id\":5,"
                + "\"owner_id\":7,\"from_id\":7,\"date\":1500000000,\"text\":\"First flight\"}],\"profiles\":[{\"id\":7,"
                + "\"first_name\":\"Olga\",\"last_name\":\"Owl\"}]}}}");
        Activity activity = open(new BaseProfileFragment.ProfileArgs(7));
        assertTrue(TestViews.await(activity, "Hooting", "First flight"));
        // The name view joins first_name and last_name with a space, so Olga and Owl give Olga
        // Owl.
        assertEquals("Olga Owl", ((TextView) activity.findViewById(R.id.profile_name)).getText().toString());
        // The screen sends the profile id 7 from ProfileArgs as owner_id, read back as a form
        // string.
        assertEquals("7", api.lastForm("/method/execute.getWallWithProfile").get("owner_id"));
    }

    @Test
    public void administratorProfileShowsItsInfoText() throws Exception {
        // The administrator's reply has an empty last name, an empty status object and an empty
        // wall, so the info text from resources is the only content awaited.
        api.answer("/method/execute.getWallWithProfile", "{\"response\":{\"id\":100,\"first_name\":\"Admin\",\"last_name\":\"\","
                + "\"status\":{},\"wall\":{\"count\":0,\"items\":[]}}}");
        Bundle args = new Bundle();
        args.putInt(NavigationArgs.ID_KEY, 100);
        Activity activity = open(new FragmentLauncher(AdministratorProfileFragment.class, args));
        assertTrue(TestViews.await(activity, activity.getString(R.string.service_account_admin_100_info)));
    }

    private static Activity open(FragmentLauncher launcher) {
        // setup() takes the activity through create, start and resume, so the fragment named in
        // the launcher's intent is attached before the test waits on it.
        return Robolectric.buildActivity(FragmentWrapperActivity.class, launcher.createIntent(RuntimeEnvironment.getApplication()))
                .setup().get();
    }
}
