/*
 * Runs the main activity through signed-in flows with the JobRun helpers: tapping a bottom tab,
 * paging the navigation promo, and drawing the promo's carousel. The checked helper reads a tab's
 * drawable state, which is the same checked flag a selector drawable would react to. Each flow
 * signs in first. Each wait on a text is given 3000 ms, and its result must not be null.
 */
package com.vk.navigation;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.vk.discover.promo.OutputView;
import com.vk.discover.promo.drawables.PromoDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import sova.x.JobRun;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;
import sova.x.TestViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The bottom tabs (the first commit's tab bar) and the navigation promo that the start opens once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class BottomTabsJobsTest {

    /**
     * Returns true when the view's current drawable state holds state_checked. An empty state
     * array gives false.
     */
    private static boolean checked(View tab) {
        for (int state : tab.getDrawableState()) {
            if (state == android.R.attr.state_checked) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void tabOpensItsScreenAndShowsItselfOpen() throws Exception {
        MainActivity m = JobRun.signIn();
        // Right after sign-in, the news feed tab is the one shown as open.
        assertTrue(checked(m.findViewById(R.id.menu_newsfeed)));
        JobRun.tap(m.findViewById(R.id.menu_search));
        // Waiting for this text gives the tab switch time to finish before the navigator and the
        // tab states are checked.
        assertNotNull(JobRun.await(m, "Tea is ready.", 3000));
        assertEquals(R.id.menu_search, m.getNavigator().currentTab());
        assertTrue(checked(m.findViewById(R.id.menu_search)));
        assertFalse(checked(m.findViewById(R.id.menu_newsfeed)));
    }

    @Test
    public void promoPagesOnWithNext() throws Exception {
        // The activity opened next after sign-in is the promo page.
        Activity promo = JobRun.next(JobRun.signIn());
        assertNotNull(JobRun.await(promo, "A new design", 3000));
        JobRun.tap(JobRun.find(promo.getWindow().getDecorView(), "Next"));
        assertNotNull(JobRun.await(promo, "Easy navigation", 3000));
    }

    /** The page's picture stands at the middle at its full size, not at the small size of the ring's pictures. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void promoPageShowsItsPictureAtFullSize() throws Exception {
        Activity promo = JobRun.next(JobRun.signIn());
        assertNotNull(JobRun.await(promo, "A new design", 3000));
        JobRun.tap(JobRun.find(promo.getWindow().getDecorView(), "Next"));
        assertNotNull(JobRun.await(promo, "Easy navigation", 3000));
        // the pager settles over drawn frames
        for (int i = 0; i < 5; i++) {
            // Each pass draws the whole window into a throwaway 480 by 800 bitmap and then idles
            // 200 ms. Five passes give the pager's movement time to come to rest.
            promo.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
            JobRun.idle(200);
        }
        View carousel = TestViews.find(promo.getWindow().getDecorView(), OutputView.class);
        Bitmap frame = Bitmap.createBitmap(carousel.getWidth(), carousel.getHeight(), Bitmap.Config.ARGB_8888);
        carousel.draw(new Canvas(frame));
        // Counts the non-transparent pixels down the carousel's middle column. A picture drawn at
        // full size covers more rows than the minimum size, so the count must exceed getMinSize.
        int drawn = 0;
        for (int y = 0; y < frame.getHeight(); y++) {
            if (Color.alpha(frame.getPixel(frame.getWidth() / 2, y)) != 0) drawn++;
        }
        assertTrue("drawn " + drawn, drawn > PromoDrawable.Companion.getMinSize());
    }
}
