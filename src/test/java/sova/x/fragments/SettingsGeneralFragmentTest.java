/*
 * Checks, under Robolectric, that clicking the first row of the general settings list writes false
 * to the "showMusicSuggestNotification" preference. The test reads the default shared preferences
 * before and after the click, with true as the fallback, so an unset key reads as on.
 */
package sova.x.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The general settings (opened from the headset popup): its switch turns off the music suggestion
 * that HeadsetPlugReceiver checks ("showMusicSuggestNotification", on by default).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsGeneralFragmentTest {

	@Test
	public void switchTurnsOffTheHeadsetMusicSuggestion() {
		SettingsGeneralFragment screen = new SettingsGeneralFragment();
		screen.setArguments(new Bundle());
		RecyclerView list = MaterialPreferenceFragmentTest.show(screen);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen.getActivity());
		assertTrue(prefs.getBoolean("showMusicSuggestNotification", true));
		// Position 0 is the switch row. A click on its item view stores false, so the same read
		// with fallback true now returns false.
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		assertFalse(prefs.getBoolean("showMusicSuggestNotification", true));
	}
}
