package sova.x.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.JobRun.await;
import static sova.x.JobRun.idle;
import static sova.x.JobRun.next;
import static sova.x.JobRun.signIn;
import static sova.x.JobRun.tap;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.app.fragments.messages.chat.ChatActivity;
import sova.x.JobRun;
import sova.x.R;
import sova.x.TestVKApplication;
import sova.x.TestViews;

/**
 * The market part's jobs from the start (sign-in as Anna, the menu's communities, Night owls): a tapped item of the
 * community's goods opens its screen on the first commit's holders; the user likes it, opens its album, writes to the
 * seller. The goods block's "Show all" opens the community's market.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class MarketJobsTest {

    @Test
    public void aCommunitysItemIsLikedOpensItsAlbumAndWritesToTheSeller() throws Exception {
        Activity community = JobRun.community(signIn());
        tap(scrollTo(community, "Owl mug"));
        Activity item = next(community);
        // the friends who like it, from likes.getList
        assertNotNull(await(item, "Liked by Boris Holm", 3000));
        TextView count = item.findViewById(R.id.tv_likes);
        assertEquals("1", count.getText().toString());
        tap(item.findViewById(R.id.likes));
        idle(500);
        // the count is the stand-in's answer to likes.add
        assertEquals("2", count.getText().toString());
        // the window's own layout (smaller than the run's 480x800) may have put the row off the screen: lay it out again
        assertNotNull(await(item, "Liked by Boris Holm", 1000));
        assertEquals(true, item.findViewById(R.id.likes).isSelected());

        tap(await(item, "Write to seller", 1000));
        Intent chat = shadowOf(item).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());

        tap(scrollTo(item, "Night things"));
        Activity album = next(item);
        assertNotNull(await(album, "Star map poster", 3000));
        assertNotNull(await(album, "Owl mug", 1000));
    }

    @Test
    public void aCommunitysShowAllOfItsProductsListsItsMarket() throws Exception {
        Activity community = JobRun.community(signIn());
        View title = scrollTo(community, "Products");
        // the block's button, on the title's line right of it: its link vk.com/market-1 opens the community's market
        View button = await(community, "Show all", 1000);
        assertTrue(button.getLeft() >= title.getRight() && button.getTop() < title.getBottom() && title.getTop() < button.getBottom());
        tap(button);
        Activity market = next(community);
        assertNotNull(await(market, "Owl mug", 3000));
        assertNotNull(await(market, "Star map poster", 1000));
    }

    /** The row with the text, the screen's list scrolled down to it as the user does. */
    private static View scrollTo(Activity a, String text) throws Exception {
        TextView view = JobRun.scrollTo(TestViews.findList(a.getWindow().getDecorView()), text, 2000, 300, 8);
        assertNotNull(text, view);
        return view;
    }
}
