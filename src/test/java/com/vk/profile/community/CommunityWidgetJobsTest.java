package com.vk.profile.community;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import sova.x.JobRun;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;
import sova.x.TestViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A community's profile, opened from the menu's communities: its header spans the page, its widget shows, its news hidden
 * from its menu stay hidden, on the page and in the news, and all come back to the news when shown again; hidden from a page
 * opened over the news, they leave it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class CommunityWidgetJobsTest {

    @Test
    public void communityProfileShowsItsWidget() throws Exception {
        MainActivity m = JobRun.signIn();
        assertNotNull(JobRun.await(m, "Meeting on Friday", 5000));
        Activity community = JobRun.community(m);
        assertNotNull(JobRun.await(community, "Our walks", 4000));
        assertNotNull(JobRun.await(community, "Star night", 1000));
        assertNotNull(JobRun.await(community, "The old mill", 1000));
        // the header spans the page as the widget does
        assertEquals(community.findViewById(R.id.profile_widget).getWidth(), community.findViewById(R.id.profile_head).getWidth());
        // the community's news hidden from its menu stay hidden when the page opens again
        choose(community, "Hide news");
        community.finish();
        // and from the news tab opened again (FeedCache), with no "New posts" bringing them back
        View tabs = (View) m.findViewById(R.id.tab_menu).getParent();
        TestViews.touch(tabs.findViewById(R.id.menu_newsfeed));
        assertNotNull(JobRun.await(m, "First light", 3000));
        assertNull(JobRun.await(m, "Meeting on Friday", 1000));
        assertNull(JobRun.await(m, "New posts", 50));
        community = JobRun.community(m);
        JobRun.await(community, "Our walks", 4000);
        assertNotNull(choose(community, "Show news"));
        community.finish();
        // the news loads again: both of its posts come back, in date order
        TestViews.touch(tabs.findViewById(R.id.menu_newsfeed));
        assertTrue(JobRun.newsInOrder(m, "Tea is ready.", "Meeting on Friday", "First light", "Dawn and dusk", "Vote for Friday", "Tea for Friday."));
        // hidden from the page that a post's header opens over the shown news: its posts leave that news, with no pull
        TextView meeting = JobRun.await(m, "Meeting on Friday", 1000);
        ViewGroup news = (ViewGroup) meeting.getParent();
        JobRun.drainStarted(m);
        JobRun.tap(JobRun.find(news.getChildAt(news.indexOfChild(meeting) - 1), "Night owls"));
        community = JobRun.next(m);
        JobRun.await(community, "Our walks", 4000);
        choose(community, "Hide news");
        community.onBackPressed();
        JobRun.idle(1000);
        assertTrue(JobRun.newsInOrder(m, "Tea is ready.", "First light", "Dawn and dusk", "Tea for Friday."));
        assertFalse(JobRun.newsInOrder(m, "Meeting on Friday"));
        assertFalse(JobRun.newsInOrder(m, "Vote for Friday"));
    }

    /** Opens the header's menu ("You are a member") and picks the item whose title starts with the text; the item or null. */
    private static MenuItem choose(Activity community, String title) throws Exception {
        TestViews.touch(community.findViewById(R.id.profile_btn3));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).getTitle().toString().startsWith(title)) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
                JobRun.idle(1000);
                return menu.getMenu().getItem(i);
            }
        }
        return null;
    }
}
