package sova.x.live.api;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.vk.auth.AuthSettings;

import sova.api.Group;
import sova.x.UserProfile;
import sova.x.auth.AuthSession;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Whom a live page offers the add button for: the broadcasting user or community. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveUserRepositoryTest {

    private static UserProfile user(int uid, int friendStatus) {
        UserProfile profile = new UserProfile();
        profile.uid = uid;
        profile.friendStatus = friendStatus;
        return profile;
    }

    /** Not for a friend, nor after a request was sent, nor for oneself; for anyone else it is. */
    @Test
    public void userCanBeAddedUnlessFriendRequestedOrSelf() {
        AuthSession.setSettings(new AuthSettings().setUserId(5).setAccessToken("token"));
        assertTrue(LiveUserRepository.isProfileAllowed(user(10, 0)));
        assertTrue(LiveUserRepository.isProfileAllowed(user(10, 2)));
        assertFalse(LiveUserRepository.isProfileAllowed(user(10, 1)));
        assertFalse(LiveUserRepository.isProfileAllowed(user(10, 3)));
        assertFalse(LiveUserRepository.isProfileAllowed(user(5, 0)));
    }

    /** Not for a community whose member status is 1, 3 or 4 (one is in it or the join is pending). */
    @Test
    public void communityCanBeJoinedUnlessMemberOrPending() {
        Group group = new Group();
        for (int status : new int[]{1, 3, 4}) {
            group.memberStatus = status;
            assertFalse(LiveUserRepository.isGroupAvailable(group));
        }
        group.memberStatus = 0;
        assertTrue(LiveUserRepository.isGroupAvailable(group));
    }
}
