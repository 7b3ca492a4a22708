package sova.x.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.JobRun.await;
import static sova.x.JobRun.drainStarted;
import static sova.x.JobRun.gone;
import static sova.x.JobRun.grantStorage;
import static sova.x.JobRun.idle;
import static sova.x.JobRun.layout;
import static sova.x.JobRun.menu;
import static sova.x.JobRun.next;
import static sova.x.JobRun.scrollTo;
import static sova.x.JobRun.signIn;
import static sova.x.JobRun.tap;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import com.vk.stories.StoriesJobsTest;

import sova.app.cache.FeedCache;
import sova.x.LinkRedirActivity;
import sova.x.MainActivity;
import sova.x.NewsEntry;
import sova.x.R;
import sova.x.TestVKApplication;
import sova.x.TestViews;
import sova.x.attachments.PhotoAttachment;
import sova.x.attachments.PollAttachment;

/**
 * The news feed and posts from the start: a post's like, its menu, its screen with comments, a board topic, the search
 * tab's cards and the post editor (a text, a poll, the gallery).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class FeedJobsTest {

    /** The feed that other tests left in the process's cache would show first, with this test's posts behind "new posts". */
    @Before
    public void forgetTheCachedFeed() {
        FeedCache.saveEntries(new ArrayList<NewsEntry>());
    }

    @Test
    public void aLikeIsStoredAndTheCountChanges() throws Exception {
        MainActivity main = signIn();
        assertEquals("", likes(main, "Tea is ready"));
        footerOf(main, "Tea is ready").findViewById(R.id.likes).performClick();
        for (int i = 0; i < 40 && !"1".equals(likes(main, "Tea is ready")); i++) {
            idle(50);
        }
        assertEquals("1", likes(main, "Tea is ready"));
        assertTrue(footerOf(main, "Tea is ready").findViewById(R.id.likes).isSelected());
        // Boris's post, liked by Anna and Clara: taking the like back leaves one
        footerOf(main, "First light").findViewById(R.id.likes).performClick();
        for (int i = 0; i < 40 && !"1".equals(likes(main, "First light")); i++) {
            idle(50);
        }
        assertEquals("1", likes(main, "First light"));
    }

    /** The like count the feed shows under the post with this text. */
    static String likes(Activity a, String text) throws Exception {
        return ((TextView) footerOf(a, text).findViewById(R.id.tv_likes)).getText().toString();
    }

    @Test
    public void thePostMenuHidesAPostAndAllNewsOfItsAuthorAndDeletesAnOwnPost() throws Exception {
        MainActivity main = signIn();
        await(main, "Tea is ready", 5000);
        choose(menuOf(main, "Night owls"), "Hide this post");
        assertNull(await(main, "Meeting on Friday", 500));
        choose(menuOf(main, "Clara Berg"), "Hide news from Clara Berg");
        assertTrue(gone(main, "Tea is ready", 2000));
        assertNotNull(await(main, "First light", 50));
        // her own post, deleted (wall.delete), leaves the feed
        postText(main, "Dawn and dusk");
        choose(menuOf(main, "Anna Lind"), "Delete");
        assertTrue(gone(main, "Dawn and dusk", 2000));
        // the news tab opened again shows the kept feed (FeedCache) at once: without her posts or the deleted one, and no "New posts" brings them
        View tabs = (View) main.findViewById(R.id.tab_menu).getParent();
        TestViews.touch(tabs.findViewById(R.id.tab_menu));
        TestViews.touch(tabs.findViewById(R.id.menu_newsfeed));
        assertNotNull(await(main, "First light", 3000));
        assertNull(await(main, "Tea is ready", 1000));
        assertNull(await(main, "New posts", 50));
        // the feed comes again without her posts (newsfeed.addBan was stored)
        ((PostListFragment) main.getFragmentManager().findFragmentById(R.id.fragment_wrapper)).reload();
        assertNotNull(await(main, "First light", 3000));
        assertNull(await(main, "Tea is ready", 50));
    }

    @Test
    public void aPostIsSharedAsItsLink() throws Exception {
        MainActivity main = signIn();
        drainStarted(main);
        View shares = footerOf(main, "Meeting on Friday").findViewById(R.id.shares);
        // guarded clicks take one lock for 400 ms
        idle(500);
        shares.performClick();
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://vk.com/wall-1_11", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Meeting on Friday at the old mill.", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aReportIsSent() throws Exception {
        MainActivity main = signIn();
        drainStarted(main);
        choose(menuOf(main, "Boris Holm"), "Report");
        Activity report = next(main);
        ListView reasons = (ListView) ((android.view.ViewGroup) report.findViewById(android.R.id.content)).getChildAt(0);
        reasons.performItemClick(reasons.getChildAt(0), 0, 0);
        for (int i = 0; i < 40 && !report.isFinishing(); i++) {
            idle(50);
        }
        assertTrue(report.isFinishing());
        assertEquals(report.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPostOpensWithItsCommentsAndTakesAComment() throws Exception {
        MainActivity main = signIn();
        drainStarted(main);
        TestViews.touch(postText(main, "Meeting on Friday"));
        Activity post = next(main);
        assertNotNull(await(post, "I will bring the lantern", 3000));
        assertNotNull(await(post, "Count me in", 50));
        post.findViewById(R.id.writebar_send).performClick();
        assertEquals(post.getString(R.string.comment_empty), ShadowToast.getTextOfLatestToast());
        send(post, "See you there.");
        assertNotNull(await(post, "See you there", 3000));
        assertEquals("3", ((TextView) post.findViewById(R.id.comments)).getText().toString());
    }

    @Test
    public void aBoardTopicShowsItsCommentsAndTakesOne() throws Exception {
        MainActivity main = signIn();
        drainStarted(main);
        TestViews.touch(header(main, "Night owls"));
        Activity community = next(main);
        assertNotNull(await(community, "Night owls", 5000));
        View page = community.findViewById(R.id.profile_name);
        while (!(page instanceof RecyclerView)) {
            page = (View) page.getParent();
        }
        TextView row = scrollTo(page, "Where we meet", 50, 100, 40);
        // the row whole in the window, where a finger reaches it
        page.scrollBy(0, 300);
        idle(100);
        TestViews.touch(row);
        Activity topic = next(community);
        assertNotNull(await(topic, "by the river gate", 3000));
        assertNotNull(await(topic, "locked after ten", 50));
        send(topic, "Ten is fine.");
        assertNotNull(await(topic, "Ten is fine", 3000));
    }

    @Test
    public void aSearchCardShowsItsAuthorAndOpensThePostWithItsText() throws Exception {
        MainActivity main = signIn("clara@example.org", "owl-dawn");
        drainStarted(main);
        tap(main.findViewById(R.id.menu_search));
        // the cards of the search tab (the news stay below it)
        View card = null;
        for (int i = 0; i < 100 && card == null; i++) {
            idle(50);
            layout(main.getWindow().getDecorView());
            View cards = main.findViewById(R.id.recycle);
            TextView title = cards != null ? sova.x.JobRun.find(cards, "Boris Holm") : null;
            card = title != null && title.getId() == R.id.title ? (View) title.getParent().getParent() : null;
        }
        assertNotNull(card);
        // Clara follows neither Boris nor Night owls: their cards offer to, and Night owls' card makes her a member
        assertEquals(main.getString(R.string.profile_subscribe), ((TextView) card.findViewById(R.id.subscribe)).getText().toString());
        View owls = (View) sova.x.JobRun.find(main.findViewById(R.id.recycle), "Night owls").getParent().getParent();
        idle(500);
        tap(owls.findViewById(R.id.subscribe));
        assertNotNull(await(owls, true, 3000, main.getString(R.string.profile_btn_subscribed)));
        assertTrue(sova.x.JobRun.call("clara@example.org", "owl-dawn", "groups.getById", "group_id=1").contains("\"member_status\":1"));
        // guarded clicks take one lock for 400 ms
        idle(500);
        card.performClick();
        idle(300);
        Activity feed = next(main);
        assertNotNull(await(feed, "First light over the lake.", 3000));
    }

    /** Boris has no fixed suggestion, so nothing below the row stretches it. */
    @Test
    public void theWhatsNewRowSpansTheFeedBesideItsCamera() throws Exception {
        MainActivity main = signIn("boris@example.org", "owl-day");
        TextView title = await(main, main.getString(R.string.posting_hint), 5000);
        assertNotNull(await(main, "Meeting on Friday", 3000));
        assertEquals(main.findViewById(R.id.post_view).getWidth(), main.findViewById(R.id.create_post_root_layout).getWidth());
        assertTrue(main.findViewById(R.id.create_post_camera_image).getLeft() >= title.getRight());
    }

    @Test
    public void theOwnProfileWritesAPost() throws Exception {
        Activity editor = openEditorFromOwnProfile();
        ((EditText) editor.findViewById(R.id.posting_edit_text)).setText("Owls at the tower tonight.");
        NewsEntry post = publish(editor);
        assertEquals("Owls at the tower tonight.", post.text);
        assertEquals(1, post.ownerId);
    }

    @Test
    public void theEditorAttachesAPoll() throws Exception {
        Activity editor = openEditorFromOwnProfile();
        ((EditText) editor.findViewById(R.id.posting_edit_text)).setText("Which night?");
        drainStarted(editor);
        editor.findViewById(R.id.posting_tab_more_button).performClick();
        idle(400);
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(R.id.posting_more_poll));
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        Activity pollEditor = Robolectric.buildActivity(sova.x.FragmentWrapperActivity.class, started.intent).setup().get();
        idle(1000);
        ((TextView) pollEditor.findViewById(R.id.poll_editor_question)).setText("Friday or Saturday?");
        android.view.ViewGroup options = pollEditor.findViewById(R.id.poll_editor_options);
        ((TextView) options.getChildAt(0).findViewById(R.id.poll_text_view)).setText("Friday");
        ((TextView) options.getChildAt(1).findViewById(R.id.poll_text_view)).setText("Saturday");
        idle(500);
        tap(pollEditor.findViewById(R.id.poll_editor_done));
        for (int i = 0; i < 40 && !pollEditor.isFinishing(); i++) {
            idle(50);
        }
        shadowOf(editor).receiveResult(started.intent, shadowOf(pollEditor).getResultCode(), shadowOf(pollEditor).getResultIntent());
        // the editor shows the poll's question and answers
        assertNotNull(await(editor, "Friday or Saturday?", 1000));
        assertEquals(2, ((ViewGroup) editor.findViewById(R.id.poll_options)).getChildCount());
        NewsEntry post = publish(editor);
        assertEquals(1, post.attachments.size());
        assertTrue(post.attachments.get(0) instanceof PollAttachment);
    }

    /**
     * A picture of the device picked in the editor's gallery (the device's pictures under their album) comes back to the
     * editor, is uploaded at publish and posted as the post's photo.
     */
    @Test
    public void theEditorPostsAPictureOfTheGallery() throws Exception {
        grantStorage();
        Robolectric.buildContentProvider(StoriesJobsTest.Pictures.class).create("media");
        Activity editor = openEditorFromOwnProfile();
        drainStarted(editor);
        tap(editor.findViewById(R.id.posting_tab_photo_button));
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        Activity gallery = Robolectric.buildActivity(com.vk.newsfeed.posting.attachments.PostingAttachActivity.class, started.intent).setup().get();
        await(gallery, "All photos", 3000);
        // the album header and its drop-down rows show the album, no placeholder texts
        assertNull(sova.x.JobRun.find(gallery.getWindow().getDecorView(), "Holder attach"));
        Spinner albums = gallery.findViewById(R.id.attach_gallery_album_spinner);
        View row = albums.getAdapter().getDropDownView(0, null, albums);
        assertEquals("All photos", ((TextView) row.findViewById(R.id.holder_attach_gallery_album_title_text)).getText().toString());
        ViewGroup grid = gallery.findViewById(R.id.attach_gallery_recycler_view);
        assertEquals(3, grid.getChildCount());
        tap(grid.getChildAt(2));
        ShadowDialog.getLatestDialog().findViewById(R.id.acv_bottom_panel_counter).performClick();
        idle(300);
        assertTrue(gallery.isFinishing());
        Uri picked = shadowOf(gallery).getResultIntent().getBundleExtra("result_attachments").<Uri>getParcelableArrayList("result_files").get(0);
        assertEquals("mill.png", picked.getLastPathSegment());
        shadowOf(editor).receiveResult(started.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        idle(500);
        tap(editor.findViewById(R.id.posting_done_button));
        for (int i = 0; i < 60 && !editor.isFinishing(); i++) {
            TestViews.runUploads();
            idle(50);
        }
        NewsEntry post = shadowOf(editor).getResultIntent().getParcelableExtra("entry");
        PhotoAttachment photo = (PhotoAttachment) post.attachments.get(0);
        assertEquals(1, photo.ownerId);
        // the picture the upload server got (9 x 16)
        assertEquals(9, photo.getImageWidth('x'));
    }

    @Test
    public void aSuggestionOpensThePostEditorAndClosesForGood() throws Exception {
        MainActivity main = signIn();
        drainStarted(main);
        assertNotNull(await(main, "Share the view from the tower", 5000));
        idle(500);
        main.findViewById(R.id.publish_suggest_root_view).performClick();
        Activity editor = next(main);
        assertEquals("From the tower tonight: ", ((EditText) editor.findViewById(R.id.posting_edit_text)).getText().toString());
        main.findViewById(R.id.publish_suggest_close_image).performClick();
        assertTrue(gone(main, "Share the view from the tower", 2000));
        // the next first page brings it no more (internal.closeSituationalSuggest was stored)
        ((PostListFragment) main.getFragmentManager().findFragmentById(R.id.fragment_wrapper)).reload();
        assertNotNull(await(main, "Tea is ready", 3000));
        assertNull(await(main, "Share the view from the tower", 50));
    }

    /** A post's first photo, after its video, opens the photo viewer at that photo (the viewer holds the post's photos only). */
    @Test
    public void aPhotoAfterAVideoOpensTheViewerAtItself() throws Exception {
        MainActivity main = signIn();
        sova.x.JobRun.call("anna@example.org", "owl-night", "execute.wallPost", "owner_id=1&message=Mill+and+tower&attachments=video2_111,photo1_20,photo1_21");
        ((PostListFragment) main.getFragmentManager().findFragmentById(R.id.fragment_wrapper)).reload();
        TextView text = postText(main, "Mill and tower");
        RecyclerView list = (RecyclerView) text.getParent();
        ViewGroup photos = (ViewGroup) ((ViewGroup) list.getChildAt(list.indexOfChild(text) + 1)).getChildAt(0);
        idle(500);
        photos.getChildAt(1).performClick();
        idle(300);
        ViewGroup viewer = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals(0, ((ViewPager) ((ViewGroup) viewer.getChildAt(0)).getChildAt(0)).getCurrentItem());
    }

    @Test
    public void aPostOpensByItsLink() throws Exception {
        signIn();
        LinkRedirActivity link = Robolectric.buildActivity(LinkRedirActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/wall-1_11"))).setup().get();
        idle(1000);
        Activity post = next(link);
        assertNotNull(await(post, "Meeting on Friday at the old mill.", 3000));
        assertNotNull(await(post, "I will bring the lantern", 3000));
    }

    /** The footer row (likes, comments, shares) of the feed post with this text. */
    static View footerOf(Activity a, String text) throws Exception {
        postText(a, "");
        RecyclerView list = (RecyclerView) a.findViewById(R.id.post_view).getParent();
        for (int tries = 0; tries < 40; tries++) {
            TextView row = await(a, text, 100);
            for (int i = row != null ? list.indexOfChild(row) + 1 : list.getChildCount(); i < list.getChildCount(); i++) {
                if (list.getChildAt(i).findViewById(R.id.likes) != null) {
                    return list.getChildAt(i);
                }
            }
            // the post or its footer is below the screen
            list.scrollBy(0, 100);
        }
        throw new AssertionError("no post " + text);
    }

    /** The author's name in the header of a feed post (the stories row above the feed names the authors too). */
    static TextView header(Activity a, String author) throws Exception {
        for (int i = 0; i < 100; i++) {
            layout(a.getWindow().getDecorView());
            TextView found = find(a.getWindow().getDecorView(), author, R.id.iv_more);
            if (found != null) {
                return found;
            }
            scrollFeed(a);
            idle(50);
        }
        throw new AssertionError("no post of " + author);
    }

    /** The text row of a feed post that shows this text. */
    static TextView postText(Activity a, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            layout(a.getWindow().getDecorView());
            TextView found = find(a.getWindow().getDecorView(), text, 0);
            if (found != null) {
                return found;
            }
            scrollFeed(a);
            idle(50);
        }
        throw new AssertionError("no post " + text);
    }

    /** The shown TextView with this text that is a post's text (sibling 0), or lies in a row that holds the view sibling. */
    static TextView find(View view, String text, int sibling) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)
                && (sibling == 0 ? view.getId() == R.id.post_view : inRowWith(view, sibling))) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((android.view.ViewGroup) view).getChildAt(i), text, sibling);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static boolean inRowWith(View view, int id) {
        for (View v = view; v.getParent() instanceof View && !(v.getParent() instanceof RecyclerView); v = (View) v.getParent()) {
            if (((View) v.getParent()).findViewById(id) != null) {
                return true;
            }
        }
        return false;
    }

    /** Scrolls the feed a little further down (the post looked for is below the screen). */
    static void scrollFeed(Activity a) {
        View post = a.findViewById(R.id.post_view);
        if (post != null && post.getParent() instanceof RecyclerView) {
            ((RecyclerView) post.getParent()).scrollBy(0, 150);
        }
    }

    /** Writes the comment in the screen's write bar and sends it; returns once the field was emptied (it was taken). */
    static void send(Activity screen, String text) throws Exception {
        EditText field = screen.findViewById(R.id.writebar_edit);
        field.setText(text);
        screen.findViewById(R.id.writebar_send).performClick();
        for (int i = 0; i < 60 && field.getText().length() > 0; i++) {
            idle(50);
        }
        assertEquals("", field.getText().toString());
    }

    /** Taps the menu button of the feed post of this author and returns the menu. */
    static PopupMenu menuOf(Activity a, String author) throws Exception {
        View v = header(a, author);
        while (v.findViewById(R.id.iv_more) == null) {
            v = (View) v.getParent();
        }
        v.findViewById(R.id.iv_more).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    static void choose(PopupMenu menu, String title) throws Exception {
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                idle(300);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Menu, the user's name (the own profile), Write a post: the post editor. */
    static Activity openEditorFromOwnProfile() throws Exception {
        MainActivity main = signIn();
        drainStarted(main);
        menu(main, "Anna Lind");
        Activity profile = shadowOf(main).peekNextStartedActivity() != null ? next(main) : main;
        tap(await(profile, profile.getString(R.string.profile_write_post), 5000));
        return next(profile);
    }

    /** Taps done and returns the post the editor published (its result). */
    static NewsEntry publish(Activity editor) throws Exception {
        // guarded clicks take one lock for 400 ms
        idle(500);
        tap(editor.findViewById(R.id.posting_done_button));
        for (int i = 0; i < 60 && !editor.isFinishing(); i++) {
            idle(50);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        return shadowOf(editor).getResultIntent().getParcelableExtra("entry");
    }
}
