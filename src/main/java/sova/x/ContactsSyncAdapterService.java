package sova.x;

import android.preference.PreferenceManager;

import com.vk.core.util.AppContextHolder;

/**
 * The user's choice to let the app read the phone's contacts to find friends ("sync contacts"): asked once, then
 * the contacts import opens directly.
 */
public final class ContactsSyncAdapterService {

    private static final String PREF_SYNC = "sync_contacts";

    private ContactsSyncAdapterService() {
    }

    public static boolean isSyncEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.appContext).getBoolean(PREF_SYNC, false);
    }

    public static void startSync() {
        PreferenceManager.getDefaultSharedPreferences(AppContextHolder.appContext).edit().putBoolean(PREF_SYNC, true).apply();
    }
}
