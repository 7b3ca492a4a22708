package sova.x.fragments;

import android.os.Bundle;

import sova.x.R;

/**
 * Notification settings kept on this device (the notification settings screen's "advanced" row):
 * the unread count on the app icon ("notifyShortcutBadge", which NotificationUtils2 reads).
 */
public class SettingsNotificationsFragment extends MaterialPreferenceToolbarFragment {

	@Override
	protected int getTitleRes() {
		return R.string.sett_notifications_advanced;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_notifications);
	}
}
