package com.vk.navigation;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.x.JobRun;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The bottom tabs (the first commit's tab bar) and the navigation promo that the start opens once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class BottomTabsJobsTest {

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
        assertTrue(checked(m.findViewById(R.id.menu_newsfeed)));
        JobRun.tap(m.findViewById(R.id.menu_search));
        assertNotNull(JobRun.await(m, "Tea is ready.", 3000));
        assertEquals(R.id.menu_search, m.getNavigator().currentTab());
        assertTrue(checked(m.findViewById(R.id.menu_search)));
        assertFalse(checked(m.findViewById(R.id.menu_newsfeed)));
    }

    @Test
    public void promoPagesOnWithNext() throws Exception {
        Activity promo = JobRun.next(JobRun.signIn());
        assertNotNull(JobRun.await(promo, "A new design", 3000));
        JobRun.tap(JobRun.find(promo.getWindow().getDecorView(), "Next"));
        assertNotNull(JobRun.await(promo, "Easy navigation", 3000));
    }
}
