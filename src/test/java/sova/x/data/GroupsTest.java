/*
 * Drives the static Groups cache against a local server. The load helper turns the callback API
 * into a blocking call through a one-slot queue and waits up to five seconds, returning null if
 * onLoaded never comes. The "/" answer serves the methods these tests call, so each test swaps the
 * JSON before the call that should read it. Counting groups.get requests tells a load served from
 * the cache from one that went to the network.
 */
package sova.x.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.annotation.NonNull;

import com.vk.auth.AuthSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import sova.api.Group;
import sova.api.LocalApiServer;
import sova.api.groups.JoinGroup;
import sova.x.TestViews;
import sova.x.auth.AuthSession;

/**
 * The user's communities: groups.get fills the store, a load gives the groups the user runs at the
 * asked admin level, a join or leave (markChanged, JoinGroup) sends the next load to the network again, and a
 * reload (the sign-in's) loads the list anew.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupsTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare(7, "tok");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private static List<Group> load(int level) throws InterruptedException {
        // Capacity one: a second onLoaded before the poll would make add throw.
        final BlockingQueue<List<Group>> out = new ArrayBlockingQueue<>(1);
        Groups.load(level, new Groups.GroupsCallback() {
            @Override
            public void onLoaded(@NonNull List<Group> groups) {
                out.add(groups);
            }

            @Override
            public void onFailed() {
            }
        });
        return out.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void loadsTheUsersGroupsAndReloadsAfterAChange() throws Exception {
        // Group 1 is an admin at level 3, and group 2 has no admin fields.
        api.answer("/", "{\"response\":{\"count\":2,\"items\":["
                + "{\"id\":1,\"name\":\"Club\",\"is_admin\":1,\"admin_level\":3},"
                + "{\"id\":2,\"name\":\"Page\",\"type\":\"page\"}]}}");

        // Club, with admin_level 3, passes a load asking for level 2; Page, with no admin fields,
        // does not.
        List<Group> admined = load(2);

        assertEquals("1", api.lastForm("/method/groups.get").get("extended"));
        assertEquals(1, admined.size());
        assertEquals("Club", admined.get(0).name);
        // getById and isAdmin read the cache filled by that load, including the group the level
        // filter left out.
        assertEquals("Page", Groups.getById(2).name);
        assertTrue(Groups.isAdmin(1));
        assertFalse(Groups.isAdmin(2));

        // This load is served from the cache, so the request count below stays at one.
        load(0);
        assertEquals(1, api.forms("/method/groups.get").size());
        // markChanged(true) sends the next load to the network, which makes the second groups.get.
        Groups.markChanged(true);
        assertEquals(2, load(0).size());
        assertEquals(2, api.forms("/method/groups.get").size());
    }

    @Test
    public void joiningACommunitySendsTheNextLoadToTheNetwork() throws Exception {
        api.answer("/", "{\"response\":{\"count\":0,\"items\":[]}}");
        load(0);
        // Groups may already hold a list from an earlier test, so the first load may or may not
        // reach the network; counting after it removes that doubt.
        int loads = api.forms("/method/groups.get").size();
        load(0);
        assertEquals(loads, api.forms("/method/groups.get").size());

        api.answer("/", "{\"response\":1}");
        // The {"response":1} answer set above is what the join receives.
        new JoinGroup(5, false).execSync();
        assertEquals("5", api.lastForm("/method/groups.join").get("group_id"));
        api.answer("/", "{\"response\":{\"count\":0,\"items\":[]}}");
        load(0);
        // The join sends exactly one more load to the network.
        assertEquals(loads + 1, api.forms("/method/groups.get").size());
    }

    @Test
    public void aSignInsReloadReplacesAnotherUsersList() throws Exception {
        api.answer("/", "{\"response\":{\"count\":0,\"items\":[]}}");
        load(0);
        // The session switches to user 8 before the reload, as a sign-in would.
        AuthSession.setSettings(new AuthSettings().setUserId(8).setAccessToken("tok2"));
        api.answer("/", "{\"response\":{\"count\":1,\"items\":[{\"id\":3,\"name\":\"Night club\"}]}}");
        // The reload is awaited by polling getById(3) for up to five seconds, 100 rounds of 50 ms.
        Groups.reload(false);
        for (int i = 0; i < 100 && Groups.getById(3) == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("Night club", Groups.getById(3).name);
    }
}
