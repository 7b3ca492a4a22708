/*
 * Launches PostingSettingsFragment inside FragmentWrapperActivity with Robolectric, then toggles
 * only the ad switch while watching the done button. Done must stay unclickable while every switch
 * matches its starting value, become clickable on a change, and turn unclickable again once the
 * change is undone. Clicking done must finish the activity with RESULT_OK and a result intent that
 * carries all four flags.
 */
package com.vk.newsfeed.posting.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.vk.common.view.settings.SettingsSwitchView;
import com.vk.core.util.AppContextHolder;
import com.vk.navigation.FragmentLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sova.x.FragmentWrapperActivity;
import sova.x.R;
import sova.x.mods.SOVA;

/**
 * The new post's settings screen: Done is active only while a switch differs from its start, and it
 * hands all four switches back to the caller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PostingSettingsFragmentTest {

    @Test
    public void doneReturnsTheChangedSwitches() {
        Application app = RuntimeEnvironment.getApplication();
        // Both process-wide handles are filled before the activity is built, because setup() below
        // creates the fragment and its views straight away.
        AppContextHolder.appContext = app;
        SOVA.setInstance(app);
        Bundle args = new Bundle();
        // fb starts true and is never toggled, so the fb true read from the result at the end can
        // only come from this argument.
        args.putBoolean("fb", true);
        args.putBoolean("adAvailable", true);
        Intent intent = new FragmentLauncher(PostingSettingsFragment.class, args).createIntent(app);
        // setup() drives the activity through create, start and resume, so the fragment's views
        // exist when findViewById runs.
        Activity activity = Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup().get();

        SettingsSwitchView ad = activity.findViewById(R.id.posting_settings_ad);
        View done = activity.findViewById(R.id.posting_settings_done_button);
        // Nothing has changed yet, so done is inactive.
        assertFalse(done.isClickable());
        ad.setChecked(true);
        assertTrue(done.isClickable());
        ad.setChecked(false);
        // The ad switch is back at its starting value. Done is inactive again, which shows the
        // check compares against the start rather than counting toggles.
        assertFalse(done.isClickable());
        // The ad switch is left changed so that done is active for the click.
        ad.setChecked(true);

        done.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("ad", false));
        assertTrue(result.getBooleanExtra("fb", false));
        // The default passed here is true, so assertFalse only passes if the extra is present and
        // false, not merely missing.
        assertFalse(result.getBooleanExtra("tw", true));
        assertFalse(result.getBooleanExtra("commentsClosing", true));
    }
}
