package com.vk.im.ui.utils;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.x.JobRun;

/** A view's visible share is held against the fraction the caller asks for. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewUtilsTest {

    @Test
    public void halfShownViewIsMostlyVisibleAtHalf() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        View view = new View(activity);
        // 100x200 in a 100x100 frame: half of it shows
        frame.addView(view, new FrameLayout.LayoutParams(100, 200));
        activity.setContentView(frame, new ViewGroup.LayoutParams(100, 100));
        JobRun.layout(activity.getWindow().getDecorView());
        assertTrue(ViewUtils.isMostlyVisible(view, 0.5f));
    }
}
