package sova.x.fragments.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.PopupMenu;

import com.vk.friends.recommendations.SuggestionsJobsTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import sova.x.JobRun;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;

/**
 * Friends from the start: a friend's row opens the profile with its info rows, details, gifts and broadcast track; a friend request shown in
 * the notifications is accepted (the new friend is listed) or hidden; a recommended user is added, and the new ones count as
 * viewed; a friend removed on the profile by mistake is asked again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class FriendsJobsTest {

    /** Signs in and drops the screens the start opened on its own (the navigation promo). */
    public static MainActivity start(String login, String password) throws Exception {
        MainActivity main = JobRun.signIn(login, password);
        JobRun.drainStarted(main);
        return main;
    }

    /** The activity that a tap on the given one started, set up and shown, once it is started (ms at most), or null. */
    public static Activity opened(Activity from, int ms) throws Exception {
        Activity next = JobRun.next(from);
        for (int i = 0; next == null && i < ms / 100; i++) {
            JobRun.idle(100);
            next = JobRun.next(from);
        }
        return next;
    }

    /** Opens Boris Holm's profile from the menu's friends, once it shows his city. */
    public static Activity borisProfile(MainActivity main) throws Exception {
        JobRun.menu(main, "Friends");
        JobRun.tap(JobRun.await(main, "Boris Holm", 3000));
        Activity profile = JobRun.next(main);
        JobRun.await(profile, "Lakeside", 3000);
        return profile;
    }

    @Test
    public void aFriendsRowOpensTheProfileWithItsInfo() throws Exception {
        MainActivity main = start("anna@example.org", "owl-night");
        Activity profile = borisProfile(main);
        assertNotNull(JobRun.await(profile, "14 March 1991", 3000));
        assertNotNull(JobRun.await(profile, "Lakeside", 1000));
        // Boris has no line under his name: the name stays at the cover's bottom
        View name = profile.findViewById(R.id.profile_name);
        assertTrue(name.getBottom() > profile.findViewById(R.id.profile_photo).getBottom() - name.getHeight());
        JobRun.tap(JobRun.await(profile, "Detailed information", 1000));
        assertNotNull(JobRun.await(JobRun.next(profile), "+47 400 00 002", 3000));
        JobRun.tap(JobRun.await(profile, profile.getString(R.string.profile_gifts), 1000));
        Activity gifts = JobRun.next(profile);
        assertNotNull(JobRun.await(gifts, "For the choir", 3000));
        assertNotNull(JobRun.await(gifts, "Gifts of Boris", 1000));
        // the track a friend broadcasts shows under her name, her own About in the detailed information
        JobRun.call("clara@example.org", "owl-dawn", "audio.setBroadcast", "audio=2_32");
        JobRun.tap(JobRun.await(main, "Clara Berg", 1000));
        profile = JobRun.next(main);
        JobRun.tap(JobRun.await(profile, "Detailed information", 3000));
        assertNotNull(JobRun.find(profile.findViewById(R.id.profile_head), "Lake Choir - Morning"));
        assertNotNull(JobRun.await(JobRun.next(profile), "Tea and owls.", 3000));
    }

    @Test
    public void aRequestInTheNotificationsIsAcceptedOrHidden() throws Exception {
        MainActivity main = start("anna@example.org", "owl-night");
        main.findViewById(R.id.menu_feedback).performClick();
        JobRun.tap(JobRun.await(main, "Emil Strand", 3000));
        Activity requests = JobRun.next(main);
        JobRun.await(requests, "We met at the old mill", 3000);
        JobRun.tap(requests.findViewById(R.id.positive));
        assertNotNull(JobRun.await(requests, requests.getString(R.string.friend_request_added), 3000));
        JobRun.menu(main, "Friends");
        assertNotNull(JobRun.await(main, "Emil Strand", 3000));

        main = start("boris@example.org", "owl-day");
        main.findViewById(R.id.menu_feedback).performClick();
        JobRun.tap(JobRun.await(main, "Emil Strand", 3000));
        requests = JobRun.next(main);
        JobRun.await(requests, "Emil Strand", 3000);
        JobRun.tap(requests.findViewById(R.id.negative));
        assertNotNull(JobRun.await(requests, requests.getString(R.string.friend_request_hidden), 3000));
        main.findViewById(R.id.menu_newsfeed).performClick();
        main.findViewById(R.id.menu_feedback).performClick();
        JobRun.idle(1500);
        assertNull(JobRun.await(main, "Emil Strand", 500));
    }

    @Test
    public void aRecommendedUserIsAddedAndTheNewOnesViewed() throws Exception {
        // Boris has 1 new recommendation (Clara, a friend of his friend Anna), counted by the Search tab's icon that a finger opened the
        // screen by and by his menu's notifications badge (the screen marks them viewed only while that badge counts something); the
        // screen lists her and marks it viewed: a later count of them reads 0, and back on the Search tab the count is gone, as is the
        // badge of the menu's Notifications row
        Activity recommendations = SuggestionsJobsTest.friendsSearch("boris@example.org", "owl-day").get();
        View count = JobRun.main.get().findViewById(R.id.counter);
        assertNotNull(JobRun.find(count, "1"));
        assertNotNull(JobRun.await(recommendations, "Clara Berg", 3000));
        JobRun.idle(500);
        assertEquals(0, new JSONObject(JobRun.call("boris@example.org", "owl-day", "execute.getCountersAndInfo", ""))
                .getJSONObject("response").optInt("friends_recommendations", -1));
        recommendations.finish();
        JobRun.main.pause().resume();
        assertFalse(count.isShown());
        JobRun.menu(JobRun.main.get());
        assertFalse(((View) JobRun.await(JobRun.main.get(), "Notifications", 3000).getParent()).findViewById(R.id.counter).isShown());

        // Anna's friends' friends recommend nobody: no count by the icon, her screen offers to import friends
        recommendations = SuggestionsJobsTest.friendsSearch("anna@example.org", "owl-night").get();
        assertFalse(JobRun.main.get().findViewById(R.id.counter).isShown());
        assertNotNull(JobRun.await(recommendations, "Import friends", 3000));

        recommendations = SuggestionsJobsTest.friendsSearch("clara@example.org", "owl-dawn").get();
        JobRun.await(recommendations, "Boris Holm", 3000);
        JobRun.tap(recommendations.findViewById(R.id.positive));
        assertNotNull(JobRun.await(recommendations, recommendations.getString(R.string.friend_request_added), 3000));
    }

    @Test
    public void aFriendIsRemovedFromTheProfileAndAskedAgain() throws Exception {
        Activity profile = borisProfile(start("anna@example.org", "owl-night"));
        JobRun.tap(profile.findViewById(R.id.profile_btn3));
        PopupMenu options = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(options).getOnMenuItemClickListener().onMenuItemClick(options.getMenu().getItem(0));
        JobRun.idle(1000);
        assertFalse(profile.findViewById(R.id.profile_btn3).isShown());
        JobRun.tap(profile.findViewById(R.id.profile_btn2));
        JobRun.idle(1000);
        assertTrue(profile.findViewById(R.id.profile_btn3).isShown());
    }
}
