/*
 * Checks that profiles saved to the local cache come back by id. A batch that also holds a
 * chat-range id still keeps its user. Profiles saved for one name case are the ones returned when
 * that case is asked for. Each test starts from an emptied cache, running under Robolectric with a
 * plain Application.
 */
package sova.app.cache;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import sova.x.UserProfile;
import sova.x.VKApplication;

/** The local cache keeps the profiles it is given and gives them back by id, in the asked name case. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CacheTest {

    @Before
    public void setUp() {
        // The cache reaches storage through this static context, so it is set before clearCache
        // and before any save or read.
        VKApplication.appContext = RuntimeEnvironment.getApplication();
        Cache.clearCache();
    }

    private static UserProfile user(int uid, String first, String last) {
        UserProfile user = new UserProfile();
        user.uid = uid;
        user.firstName = first;
        user.lastName = last;
        user.fullName = first + " " + last;
        return user;
    }

    @Test
    public void keepsTheUsersOfABatchThatHoldsAChat() {
        // The second entry's id is the one the messaging tests use for a group chat; only user 5
        // is looked up afterwards.
        Cache.saveProfiles(Arrays.asList(user(5, "Ann", "Lee"), user(2000000001, "Team", "chat")), true);

        List<UserProfile> cached = Cache.getUsersByIds(Collections.singletonList(5), true, 0);

        assertEquals(1, cached.size());
        assertEquals("Ann Lee", cached.get(0).fullName);
    }

    @Test
    public void givesTheNamesOfTheAskedCase() {
        Cache.saveProfiles(Collections.singletonList(user(5, "Ann", "Lee")), true);
        // The same id is saved twice, plainly and with name case 2; reading with case 2 must
        // return the second names, not the first.
        Cache.saveProfilesWithNameCase(Collections.singletonList(user(5, "Anny", "Leeson")), true, 2);

        List<UserProfile> cached = Cache.getUsersByIds(Collections.singletonList(5), true, 2);

        assertEquals(1, cached.size());
        assertEquals("Anny Leeson", cached.get(0).fullName);
    }
}
