package sova.x.fragments;

import android.os.Bundle;

import sova.x.R;

/**
 * General settings. The headset popup opens it from its settings button; its switch
 * "showMusicSuggestNotification" is what HeadsetPlugReceiver reads before suggesting music.
 */
public class SettingsGeneralFragment extends MaterialPreferenceToolbarFragment {

	@Override
	protected int getTitleRes() {
		return R.string.sett_general;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_general);
	}
}
