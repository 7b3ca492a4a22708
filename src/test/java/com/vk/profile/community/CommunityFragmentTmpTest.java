package com.vk.profile.community;

import android.app.Activity;
import android.app.Application;

import com.vk.profile.base.BaseProfileFragment;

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
import sova.x.TestViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A community's profile (a negative id) shows the community's name, its info rows and its wall. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommunityFragmentTmpTest {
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
    public void communityProfileShowsNameInfoAndWall() throws Exception {
        api.answer("/method/execute.getWallWithProfile", "{\"response\":{\"id\":5,\"name\":\"Night owls\",\"type\":\"group\","
                + "\"description\":\"We fly at night\",\"members_count\":12,\"status\":{},\"wall\":{\"count\":1,\"items\":[{\"id\":9,"
                + "\"owner_id\":-5,\"from_id\":-5,\"date\":1500000000,\"text\":\"Moonrise at ten\"}],\"groups\":[{\"id\":5,"
                + "\"name\":\"Night owls\"}]}}}");
        Activity activity = open(-5);
        assertTrue(TestViews.await(activity, "Night owls", "We fly at night", "12 members", "Moonrise at ten"));
        assertEquals("-5", api.lastForm().get("owner_id"));
    }

    @Test
    public void everything() throws Exception {
        api.answer("/method/execute.getWallWithProfile", "{\"response\":{\"id\":5,\"name\":\"Night owls\",\"type\":\"event\",\"start_date\":1900000000,"
                + "\"is_admin\":1,\"admin_level\":3,\"member_status\":1,\"activity\":\"Hooting\",\"site\":\"owls.example.org\",\"place\":{\"title\":\"Forest\",\"latitude\":1.5,\"longitude\":2.5},"
                + "\"description\":\"We fly at night\",\"members_count\":12,\"counters\":{\"photos\":2,\"videos\":1,\"topics\":1,\"audios\":1,\"docs\":3,\"market\":1},"
                + "\"photos\":{\"count\":1,\"items\":[{\"id\":1,\"owner_id\":-5,\"sizes\":[{\"type\":\"m\",\"url\":\"http://x/p.jpg\",\"width\":130,\"height\":100}]}]},"
                + "\"videos\":[{\"id\":3,\"owner_id\":-5,\"title\":\"Owl video\"}],\"topics\":[{\"id\":4,\"title\":\"Owl topic\",\"comments\":2}],"
                + "\"audios\":[{\"id\":6,\"owner_id\":-5,\"artist\":\"Owl\",\"title\":\"Hoot song\",\"duration\":61}],"
                + "\"goods\":{\"count\":1,\"items\":[{\"id\":7,\"owner_id\":-5,\"title\":\"Owl mug\",\"price\":{\"text\":\"5\"}}]},"
                + "\"links\":[{\"name\":\"Owl site\",\"desc\":\"d\",\"url\":\"http://o\"}],\"contacts\":[{\"user_id\":7,\"desc\":\"Boss\",\"email\":\"a@b.c\"}],"
                + "\"profiles\":[{\"id\":7,\"first_name\":\"Olga\",\"last_name\":\"Owl\"}],\"friends\":[{\"id\":7,\"first_name\":\"Olga\",\"last_name\":\"Owl\"}],"
                + "\"ban_info\":{\"end_date\":1900000000,\"comment\":\"bad\"},"
                + "\"status\":{},\"wall\":{\"count\":0,\"items\":[]}}}");
        Activity activity = open(-5);
        boolean ok = TestViews.await(activity, "Night owls", "We fly at night");
        android.support.v7.widget.RecyclerView list = TestViews.findList(activity.getWindow().getDecorView());
        System.out.println("COUNT " + list.getAdapter().getItemCount());
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            TestViews.await(activity, "nothing-here");
            if (i >= 17) System.out.println("TEXTS " + i + ": " + TestViews.texts(activity.getWindow().getDecorView()));
        }
        list.scrollToPosition(0);
        TestViews.await(activity, "Detailed information");
        assertTrue(ok);
        TestViews.find(activity.getWindow().getDecorView(), "Detailed information").performClick();
    }

    private static Activity open(int id) {
        return Robolectric.buildActivity(FragmentWrapperActivity.class,
                new BaseProfileFragment.ProfileArgs(id).createIntent(RuntimeEnvironment.getApplication())).setup().get();
    }
}
