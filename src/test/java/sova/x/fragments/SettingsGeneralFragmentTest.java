package sova.x.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import sova.x.R;

/**
 * The general settings (opened from the headset popup): its switch turns off the music suggestion
 * that HeadsetPlugReceiver checks ("showMusicSuggestNotification", on by default).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsGeneralFragmentTest {

	@Test
	public void switchTurnsOffTheHeadsetMusicSuggestion() {
		ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
		Activity activity = c.get();
		activity.setTheme(R.style.AppTheme);
		FrameLayout root = new FrameLayout(activity);
		root.setId(R.id.fragment_wrapper);
		activity.setContentView(root);
		SettingsGeneralFragment screen = new SettingsGeneralFragment();
		screen.setArguments(new Bundle());
		activity.getFragmentManager().beginTransaction().add(R.id.fragment_wrapper, screen).commitNow();
		c.visible();
		ShadowLooper.idleMainLooper();
		RecyclerView list = screen.getListView();
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertTrue(prefs.getBoolean("showMusicSuggestNotification", true));
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		assertFalse(prefs.getBoolean("showMusicSuggestNotification", true));
	}
}
