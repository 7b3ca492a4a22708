/*
 * Opens NotificationsAdvancedSettingsFragment for the chats kind through
 * MaterialPreferenceFragmentTest.show, then clicks rows by adapter position and reads the chats
 * settings through NotificationUtils. Row 1 turns the sound off and leaves notifications on; row 0
 * then turns notifications off and disables the sound preference.
 */
package sova.x.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.x.NotificationUtils;

/**
 * The message notification settings of one kind of dialog (the notification settings' chats row): its
 * switches are the ones the notifier reads, and the sound follows the notifications switch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationsAdvancedSettingsFragmentTest {

	@Test
	public void chatSwitchesTurnOffWhatTheNotifierReads() {
		NotificationsAdvancedSettingsFragment screen = new NotificationsAdvancedSettingsFragment();
		Bundle args = new Bundle();
		// The type string is the name of the Type constant ChatMessages, the same name that
		// appears in the sound preference's key notifyChatMessagesSound.
		args.putString("type", "ChatMessages");
		args.putString("title", "Chats");
		screen.setArguments(args);
		RecyclerView list = MaterialPreferenceFragmentTest.show(screen);
		Activity activity = screen.getActivity();
		NotificationUtils.Type chats = NotificationUtils.Type.ChatMessages;
		// In a fresh run the chats sound starts on.
		assertTrue(NotificationUtils.isSoundEnabled(activity, chats));

		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		assertFalse(NotificationUtils.isSoundEnabled(activity, chats));
		assertTrue(NotificationUtils.isEnabled(activity, chats));

		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		assertFalse(NotificationUtils.isEnabled(activity, chats));
		assertFalse(screen.findPreference("notifyChatMessagesSound").isEnabled());
		// Only the chats kind changes; private messages stay enabled.
		assertTrue(NotificationUtils.isEnabled(activity, NotificationUtils.Type.PrivateMessages));
	}
}
