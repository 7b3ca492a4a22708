package sova.x.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.JobRun.await;
import static sova.x.JobRun.idle;
import static sova.x.JobRun.next;
import static sova.x.JobRun.signIn;
import static sova.x.JobRun.tap;

import android.Manifest;
import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import sova.x.MainActivity;
import sova.x.NewsEntry;
import sova.x.R;
import sova.x.TestVKApplication;
import sova.x.attachments.PollAttachment;

/**
 * The news feed and posts from the start: a post's like, its menu, its screen with comments, a board topic, the search
 * tab's cards and the post editor (a text, a poll, the gallery).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class FeedJobsTest {

    @Test
    public void aLikeIsStoredAndTheCountChanges() throws Exception {
        MainActivity main = signIn();
        View footer = footerOf(main, "Tea is ready");
        TextView count = footer.findViewById(R.id.tv_likes);
        assertEquals("", count.getText().toString());
        footer.findViewById(R.id.likes).performClick();
        for (int i = 0; i < 40 && count.getText().length() == 0; i++) {
            idle(50);
        }
        assertEquals("1", count.getText().toString());
        assertTrue(footer.findViewById(R.id.likes).isSelected());
        // Boris's post, liked by Anna and Clara: taking the like back leaves one
        View liked = footerOf(main, "First light");
        liked.findViewById(R.id.likes).performClick();
        TextView likedCount = liked.findViewById(R.id.tv_likes);
        for (int i = 0; i < 40 && !"1".equals(likedCount.getText().toString()); i++) {
            idle(50);
        }
        assertEquals("1", likedCount.getText().toString());
    }

    @Test
    public void thePostMenuHidesAPostAndAllNewsOfItsAuthor() throws Exception {
        MainActivity main = signIn();
        await(main, "Tea is ready", 5000);
        choose(menuOf(main, "Night owls"), "Hide this post");
        assertNull(await(main, "Meeting on Friday", 500));
        choose(menuOf(main, "Clara Berg"), "Hide news from Clara Berg");
        for (int i = 0; i < 40 && await(main, "Tea is ready", 50) != null; i++) {
            idle(50);
        }
        assertNull(await(main, "Tea is ready", 50));
        assertNotNull(await(main, "First light", 50));
        // the feed comes again without her posts (newsfeed.addBan was stored)
        ((PostListFragment) main.getFragmentManager().findFragmentById(R.id.fragment_wrapper)).reload();
        assertNotNull(await(main, "First light", 3000));
        assertNull(await(main, "Tea is ready", 50));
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
        tap(await(main, "Meeting on Friday", 5000));
        Activity post = next(main);
        assertNotNull(await(post, "I will bring the lantern", 3000));
        assertNotNull(await(post, "Count me in", 50));
        post.findViewById(R.id.writebar_send).performClick();
        assertEquals(post.getString(R.string.comment_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) post.findViewById(R.id.writebar_edit)).setText("See you there.");
        post.findViewById(R.id.writebar_send).performClick();
        assertNotNull(await(post, "See you there", 3000));
        assertEquals("3", ((TextView) post.findViewById(R.id.comments)).getText().toString());
    }

    @Test
    public void aBoardTopicShowsItsCommentsAndTakesOne() throws Exception {
        MainActivity main = signIn();
        drainStarted(main);
        tap(await(main, "Night owls", 5000));
        Activity community = next(main);
        touch(await(community, "Where we meet", 5000));
        Activity topic = next(community);
        assertNotNull(await(topic, "by the river gate", 3000));
        assertNotNull(await(topic, "locked after ten", 50));
        ((EditText) topic.findViewById(R.id.writebar_edit)).setText("Ten is fine.");
        topic.findViewById(R.id.writebar_send).performClick();
        assertNotNull(await(topic, "Ten is fine", 3000));
    }

    @Test
    public void aSearchCardShowsItsAuthorAndOpensThePostWithItsText() throws Exception {
        MainActivity main = signIn();
        drainStarted(main);
        main.findViewById(R.id.menu_search).performClick();
        TextView text = await(main, "Meeting on Friday", 5000);
        View card = text;
        while (!card.isClickable()) {
            card = (View) card.getParent();
        }
        assertEquals("Night owls", ((TextView) card.findViewById(R.id.title)).getText().toString());
        card.performClick();
        idle(300);
        Activity feed = next(main);
        assertNotNull(await(feed, "Meeting on Friday at the old mill.", 3000));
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
        editor.findViewById(R.id.posting_tab_more_button).performClick();
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(R.id.posting_more_poll));
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        Activity pollEditor = Robolectric.buildActivity(sova.x.FragmentWrapperActivity.class, started.intent).setup().get();
        ((TextView) pollEditor.findViewById(R.id.poll_editor_question)).setText("Friday or Saturday?");
        android.view.ViewGroup options = pollEditor.findViewById(R.id.poll_editor_options);
        ((TextView) options.getChildAt(0).findViewById(R.id.poll_text_view)).setText("Friday");
        ((TextView) options.getChildAt(1).findViewById(R.id.poll_text_view)).setText("Saturday");
        tap(pollEditor.findViewById(R.id.poll_editor_done));
        for (int i = 0; i < 40 && !pollEditor.isFinishing(); i++) {
            idle(50);
        }
        shadowOf(editor).receiveResult(started.intent, shadowOf(pollEditor).getResultCode(), shadowOf(pollEditor).getResultIntent());
        NewsEntry post = publish(editor);
        assertEquals(1, post.attachments.size());
        assertTrue(post.attachments.get(0) instanceof PollAttachment);
    }

    @Test
    public void theEditorOpensTheGalleryWithTheStoragePermission() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity editor = openEditorFromOwnProfile();
        tap(editor.findViewById(R.id.posting_tab_photo_button));
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        Activity gallery = Robolectric.buildActivity(com.vk.newsfeed.posting.attachments.PostingAttachActivity.class, started.intent).setup().get();
        idle(300);
        assertNotNull(gallery.findViewById(R.id.attach_gallery_album_spinner));
    }

    /** The footer row (likes, comments, shares) of the feed post with this text. */
    static View footerOf(Activity a, String text) throws Exception {
        TextView row = await(a, text, 5000);
        RecyclerView list = (RecyclerView) row.getParent();
        int position = list.getChildAdapterPosition(row);
        for (int p = position + 1; ; p++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(p);
            if (holder.itemView.findViewById(R.id.likes) != null) {
                return holder.itemView;
            }
        }
    }

    /** Taps the menu button of the feed post of this author and returns the menu. */
    static PopupMenu menuOf(Activity a, String author) throws Exception {
        View v = await(a, author, 5000);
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

    /** Forgets what the start opened, so next() gives what the job opens. */
    static void drainStarted(Activity a) {
        while (shadowOf(a).getNextStartedActivity() != null) {
            // taken
        }
    }

    /** A finger's tap (down, up) on the list row that holds the view. */
    static void touch(View v) throws Exception {
        View list = v;
        while (!(list instanceof RecyclerView)) {
            list = (View) list.getParent();
        }
        int[] at = new int[2];
        int[] listAt = new int[2];
        v.getLocationInWindow(at);
        list.getLocationInWindow(listAt);
        float x = at[0] - listAt[0] + v.getWidth() / 2f;
        float y = at[1] - listAt[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }

    /** Menu, the user's name (the own profile), Write a post: the post editor. */
    static Activity openEditorFromOwnProfile() throws Exception {
        MainActivity main = signIn();
        drainStarted(main);
        main.findViewById(R.id.tab_menu).performClick();
        idle(500);
        tap(await(main, "Anna Lind", 3000));
        Activity profile = shadowOf(main).peekNextStartedActivity() != null ? next(main) : main;
        tap(await(profile, profile.getString(R.string.profile_write_post), 5000));
        return next(profile);
    }

    /** Taps done and returns the post the editor published (its result). */
    static NewsEntry publish(Activity editor) throws Exception {
        tap(editor.findViewById(R.id.posting_done_button));
        for (int i = 0; i < 60 && !editor.isFinishing(); i++) {
            idle(50);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        return shadowOf(editor).getResultIntent().getParcelableExtra("entry");
    }
}
