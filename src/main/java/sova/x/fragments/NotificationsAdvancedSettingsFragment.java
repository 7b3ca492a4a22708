/*
 * Builds a two-switch preference screen in code for the dialog type named in the arguments, and
 * puts the passed title on the toolbar once the view is inflated.
 */
package sova.x.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sova.x.R;

/**
 * The message notification switches of one kind of dialog (args "type": a NotificationUtils.Type
 * name, "title"): notifications on and their sound, the switches NotificationUtils reads.
 */
public class NotificationsAdvancedSettingsFragment extends MaterialPreferenceToolbarFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The type name follows "notify" directly, so a type X gives the keys "notifyX" and
		// "notifyXSound".
		String key = "notify" + getArguments().getString("type");
		Context context = getPreferenceManager().getContext();
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
		screen.addPreference(createSwitch(context, key, R.string.sett_notify_enabled));
		screen.addPreference(createSwitch(context, key + "Sound", R.string.sett_notify_sound));
		setPreferenceScreen(screen);
		// The dependency is found by key through the preference manager's screen, so this must
		// follow setPreferenceScreen; the sound switch is disabled while notifications are off.
		screen.findPreference(key + "Sound").setDependency(key);
	}

	private static SwitchPreferenceCompat createSwitch(Context context, String key, int title) {
		SwitchPreferenceCompat pref = new SwitchPreferenceCompat(context);
		pref.setKey(key);
		// Both switches count as on until a value is stored under their key.
		pref.setDefaultValue(true);
		pref.setTitle(title);
		return pref;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		((Toolbar) view.findViewById(R.id.toolbar)).setTitle(getArguments().getString("title"));
		return view;
	}
}
