package sova.x.api.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.vk.auth.AuthSettings;
import com.vk.core.util.AppContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.NewsEntry;
import sova.x.auth.AuthSession;

/**
 * The news screen's first page: newsfeed.get answered by a local server becomes feed entries with
 * their authors, and the page's next_from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewsfeedGetTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        AppContextHolder.appContext = RuntimeEnvironment.getApplication();
        api = new LocalApiServer();
        AuthSession.setSettings(new AuthSettings().setUserId(7).setAccessToken("tok"));
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void firstPageGivesEntriesWithTheirAuthors() {
        api.answer("/", "{\"response\":{\"items\":["
                + "{\"type\":\"post\",\"source_id\":-10,\"post_id\":5,\"date\":1000,\"text\":\"Hello\",\"likes\":{\"count\":3,\"user_likes\":1}},"
                + "{\"type\":\"post\",\"source_id\":2,\"post_id\":6,\"date\":900,\"text\":\"Hi\"}],"
                + "\"profiles\":[{\"id\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\"}],"
                + "\"groups\":[{\"id\":10,\"name\":\"Club\"}],\"next_from\":\"abc\"}}");

        NewsfeedGet.Response page = (NewsfeedGet.Response) new NewsfeedGet(null, 25).execSync();

        assertEquals("newsfeed.get", api.lastPath().substring("/method/".length()));
        assertNull(api.lastForm().get("start_from"));
        assertEquals(2, page.size());
        NewsEntry first = page.get(0);
        assertEquals(-10, first.ownerId);
        assertEquals(5, first.postId);
        assertEquals("Hello", first.text);
        assertEquals("Club", first.author.getName());
        assertEquals(3, first.numLikes);
        assertEquals(true, first.hasFlag(NewsEntry.FLAG_LIKED));
        assertEquals("Ann Lee", page.get(1).author.getName());
        assertEquals("abc", page.getNextFrom());
    }
}
