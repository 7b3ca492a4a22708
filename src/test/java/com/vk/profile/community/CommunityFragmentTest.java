package com.vk.profile.community;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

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
import static org.robolectric.Shadows.shadowOf;

/** A community's profile (a negative id) shows the community's name, its info rows, its counters and its wall. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommunityFragmentTest {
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
        // The reply gives members_count 12 and a docs counter of 3; the awaited strings 12 members
        // and Docs are what the page shows for them.
        api.answer("/method/execute.getWallWithProfile", "{\"response\":{\"id\":5,\"name\":\"Night owls\",\"type\":\"group\","
                + "\"description\":\"We fly at night\",\"members_count\":12,\"counters\":{\"docs\":3},\"status\":{},\"posts\":{\"count\":1,\"items\":[{\"id\":9,"
                + "\"owner_id\":-5,\"from_id\":-5,\"date\":1500000000,\"text\":\"Moonrise at ten\"}],\"groups\":[{\"id\":5,"
                + "\"name\":\"Night owls\"}]}}}");
        Activity activity = open(-5);
        assertTrue(TestViews.await(activity, "Night owls", "We fly at night", "12 members", "Docs", "Moonrise at ten"));
        // The community is addressed by its negative id as the wall owner.
        assertEquals("-5", api.lastForm("/method/execute.getWallWithProfile").get("owner_id"));
    }

    @Test
    public void joinButtonJoinsTheCommunityAndShowsItJoined() throws Exception {
        api.answer("/method/execute.getWallWithProfile", "{\"response\":{\"id\":5,\"name\":\"Night owls\",\"type\":\"group\","
                + "\"member_status\":0,\"is_closed\":0,\"status\":{},\"wall\":{\"count\":0,\"items\":[]}}}");
        // The join answer is registered together with the profile, before the page opens, so the
        // click below finds it.
        api.answer("/method/groups.join", "{\"response\":1}");
        Activity activity = open(-5);
        assertTrue(TestViews.await(activity, "Join community"));
        sova.x.JobRun.find(activity.getWindow().getDecorView(), "Join community", true).performClick();
        assertTrue(TestViews.await(activity, "You are a member F"));
        // Joining sends the positive group id: owner -5 becomes group_id 5.
        assertEquals("5", api.lastForm("/method/groups.join").get("group_id"));
    }

    @Test
    public void photosLabelOpensTheCommunityAlbumsPhotos() throws Exception {
        String photo = "{\"id\":20,\"owner_id\":-5,\"sizes\":[{\"type\":\"m\",\"url\":\"\",\"width\":130,\"height\":98}]}";
        api.answer("/method/execute.getWallWithProfile", "{\"response\":{\"id\":5,\"name\":\"Night owls\",\"type\":\"group\","
                + "\"counters\":{\"photos\":2},\"photos\":{\"count\":1,\"items\":[" + photo + "]},\"main_album\":{\"id\":3,"
                + "\"owner_id\":-5,\"title\":\"Moonlight\",\"size\":2},\"status\":{},\"wall\":{\"count\":0,\"items\":[]}}}");
        // The second photo is the first with id 20 changed to 21; no other part of the string
        // holds 20, so the list gets two distinct items, matching the count of 2.
        api.answer("/method/photos.get", "{\"response\":{\"count\":2,\"items\":[" + photo + "," + photo.replace("20", "21") + "]}}");
        Activity activity = open(-5);
        // The label is the main album's title followed by its size 2, separated by two spaces.
        assertTrue(TestViews.await(activity, "Moonlight  2"));
        sova.x.JobRun.find(activity.getWindow().getDecorView(), "Moonlight  2", true).performClick();
        // The click only records the next activity to start; building it from that intent is what
        // opens the album screen.
        Activity album = Robolectric.buildActivity(FragmentWrapperActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView list = TestViews.findList(album.getWindow().getDecorView());
        // Polls at most 100 times with 50 ms sleeps, about five seconds, idling the main looper
        // each time so results posted to it are delivered, until the adapter holds both photos.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("-5", api.lastForm("/method/photos.get").get("owner_id"));
        // album_id 3 comes from main_album's id and owner_id -5 from the community, not from the
        // photos' own ids.
        assertEquals("3", api.lastForm("/method/photos.get").get("album_id"));
    }

    @Test
    public void topicTappedByTheCommunitysAdminOpensAsAdmin() throws Exception {
        // is_admin 1 with admin_level 3 marks the viewer as an admin of the community, and topics
        // supplies the single row tapped below.
        api.answer("/method/execute.getWallWithProfile", "{\"response\":{\"id\":5,\"name\":\"Night owls\",\"type\":\"group\","
                + "\"is_admin\":1,\"admin_level\":3,\"topics\":[{\"id\":7,\"title\":\"Where we meet\"}],\"status\":{},\"wall\":{\"count\":0,\"items\":[]}}}");
        Activity activity = open(-5);
        assertTrue(TestViews.await(activity, "Where we meet"));
        TestViews.touch(sova.x.JobRun.find(activity.getWindow().getDecorView(), "Where we meet", true));
        // The topic screen's intent carries its arguments as a bundle under args, whose admin flag
        // must be set.
        assertTrue(shadowOf(activity).getNextStartedActivity().getBundleExtra("args").getBoolean("admin"));
    }

    private static Activity open(int id) {
        return Robolectric.buildActivity(FragmentWrapperActivity.class,
                new BaseProfileFragment.ProfileArgs(id).createIntent(RuntimeEnvironment.getApplication())).setup().get();
    }
}
