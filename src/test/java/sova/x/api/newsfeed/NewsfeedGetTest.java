/*
 * Checks that NewsfeedGet, run synchronously against a LocalApiServer prepared for user 7, turns
 * newsfeed.get JSON into NewsEntry objects. The first test follows authors, likes and next_from.
 * The second follows seven attachment types and checks that a Serializer copy keeps them all. Each
 * test registers a canned body with the server first, and reads the sent form back afterwards
 * where the request matters.
 */
package sova.x.api.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.vk.core.serialize.Serializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.NewsEntry;
import sova.x.TestViews;
import sova.x.attachments.AudioAttachment;
import sova.x.attachments.DocumentAttachment;
import sova.x.attachments.PhotoAttachment;
import sova.x.attachments.PollAttachment;
import sova.x.attachments.PostAttachment;
import sova.x.attachments.StoryAttachment;
import sova.x.attachments.VideoAttachment;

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
        api = TestViews.prepare(7, "tok");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void firstPageGivesEntriesWithTheirAuthors() {
        // Two posts: source_id -10 is negative and resolves against the groups list (id 10, Club),
        // while source_id 2 is found in profiles (Ann Lee).
        api.answer("/", "{\"response\":{\"items\":["
                + "{\"type\":\"post\",\"source_id\":-10,\"post_id\":5,\"date\":1000,\"text\":\"Hello\",\"likes\":{\"count\":3,\"user_likes\":1}},"
                + "{\"type\":\"post\",\"source_id\":2,\"post_id\":6,\"date\":900,\"text\":\"Hi\"}],"
                + "\"profiles\":[{\"id\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\"}],"
                + "\"groups\":[{\"id\":10,\"name\":\"Club\"}],\"next_from\":\"abc\"}}");

        // A null first argument asks for the first page; execSync returns the parsed response
        // directly, so no looper pumping is needed.
        NewsfeedGet.Response page = (NewsfeedGet.Response) new NewsfeedGet(null, 25).execSync();

        // A null start leaves start_from out of the sent form entirely.
        assertNull(api.lastForm("/method/newsfeed.get").get("start_from"));
        assertEquals(2, page.size());
        NewsEntry first = page.get(0);
        assertEquals(-10, first.ownerId);
        assertEquals(5, first.postId);
        assertEquals("Hello", first.text);
        assertEquals("Club", first.author.getName());
        assertEquals(3, first.numLikes);
        // user_likes 1 in the likes object becomes FLAG_LIKED, and its count 3 becomes numLikes.
        assertEquals(true, first.hasFlag(NewsEntry.FLAG_LIKED));
        assertEquals("Ann Lee", page.get(1).author.getName());
        assertEquals("abc", page.getNextFrom());
    }

    @Test
    public void postAttachmentsBecomeTheirTypesAndSurviveSerialization() {
        // Seven attachments in a fixed order, one of each type; the wall attachment's from_id -10
        // again resolves to the group Club.
        api.answer("/", "{\"response\":{\"items\":[{\"type\":\"post\",\"source_id\":2,\"post_id\":6,\"text\":\"\",\"attachments\":["
                + "{\"type\":\"audio\",\"audio\":{\"id\":1,\"owner_id\":2,\"artist\":\"A\",\"title\":\"Song\",\"url\":\"u\"}},"
                + "{\"type\":\"video\",\"video\":{\"id\":3,\"owner_id\":2,\"title\":\"Clip\"}},"
                + "{\"type\":\"doc\",\"doc\":{\"id\":4,\"owner_id\":2,\"title\":\"f.pdf\",\"ext\":\"pdf\",\"size\":100}},"
                + "{\"type\":\"poll\",\"poll\":{\"id\":5,\"owner_id\":2,\"question\":\"Q?\",\"answers\":[{\"id\":9,\"text\":\"Yes\",\"votes\":1,\"rate\":100}],\"answer_ids\":[9]}},"
                + "{\"type\":\"wall\",\"wall\":{\"id\":7,\"owner_id\":-10,\"from_id\":-10,\"text\":\"Shared\"}},"
                + "{\"type\":\"photo\",\"photo\":{\"id\":8,\"owner_id\":2,\"access_key\":\"k1\",\"sizes\":[{\"type\":\"m\",\"url\":\"pm\",\"width\":130,\"height\":98},{\"type\":\"x\",\"url\":\"px\",\"width\":604,\"height\":453}]}},"
                + "{\"type\":\"story\",\"story\":{\"id\":11,\"owner_id\":2,\"access_key\":\"s1\"}}]}],"
                + "\"profiles\":[{\"id\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\"}],\"groups\":[{\"id\":10,\"name\":\"Club\"}]}}");

        NewsEntry entry = ((NewsfeedGet.Response) new NewsfeedGet(null, 25).execSync()).get(0);
        // The loop below runs every check on both the parsed entry and its Serializer copy.
        NewsEntry copy = Serializer.copy(entry);

        for (NewsEntry e : new NewsEntry[]{entry, copy}) {
            assertEquals(7, e.attachments.size());
            assertEquals("Song", ((AudioAttachment) e.attachments.get(0)).musicTrack.title);
            assertEquals(3, ((VideoAttachment) e.attachments.get(1)).video.id);
            assertEquals("pdf", ((DocumentAttachment) e.attachments.get(2)).extension);
            PollAttachment poll = (PollAttachment) e.attachments.get(3);
            assertEquals("Yes", poll.getAnswerOptions().get(0).getText());
            assertEquals(9, (int) poll.getAnswerIds().get(0));
            PostAttachment post = (PostAttachment) e.attachments.get(4);
            assertEquals("Shared", post.post.text);
            assertEquals("Club", post.post.author.getName());
            PhotoAttachment photo = (PhotoAttachment) e.attachments.get(5);
            assertEquals("k1", photo.accessKey);
            // Asking for 604 × 453 selects the x size, whose dimensions match exactly, so its url
            // px is chosen over m (130 × 98).
            photo.setSize(604, 453, false, false);
            assertEquals("px", photo.getSelectedUrl());
            // The link joins owner 2, story id 11 and access key s1.
            assertEquals("vk.com/story2_11_s1", ((StoryAttachment) e.attachments.get(6)).getLink());
        }
        // Different objects show that the copy rebuilt the attachment rather than sharing the
        // original's.
        assertTrue(entry.attachments.get(0) != copy.attachments.get(0));
    }
}
