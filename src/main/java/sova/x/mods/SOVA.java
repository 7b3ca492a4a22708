package sova.x.mods;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.json.JSONObject;

/**
 * The mod's central class: the application, its preferences (the ones SettingsMod's screens
 * write) and the switches the rest of the app reads.
 */
public class SOVA {

	public static Application instance;
	public static SharedPreferences pref;

	/** Launcher aliases that SettingsMod.IconsFragment switches between. */
	private static final String[] LAUNCHER_VARIANTS = {".Sova", ".SovaVk", ".OffVk", ".Official"};

	/** Ids of the mod team's pages; they are shown as verified. */
	private static final int[] TEAM = {};

	public static void setInstance(Application app) {
		instance = app;
		pref = PreferenceManager.getDefaultSharedPreferences(app);
	}

	public static boolean enableDrawer() {
		return pref.getBoolean("enableDrawer", false);
	}

	public static boolean disableAway() {
		return pref.getBoolean("disableAway", false);
	}

	public static boolean dnrStories() {
		return pref.getBoolean("dnrStories", false);
	}

	public static boolean useCertPinning() {
		return pref.getBoolean("useCertPinning", true);
	}

	public static boolean isTeamMember(JSONObject json, boolean verified) {
		int id = Math.abs(json.optInt("id", 0));
		for (int member : TEAM) {
			if (member == id) return true;
		}
		return verified;
	}

	/**
	 * Enables the launcher alias named by variant (".Sova", ".SovaVk", ".OffVk", ".Official") and
	 * disables the others; null leaves the launcher as it is.
	 */
	public static void setCurrentLauncherVariant(String variant) {
		if (variant == null) return;
		PackageManager pm = instance.getPackageManager();
		for (String v : LAUNCHER_VARIANTS) {
			int state = v.equals(variant) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
			pm.setComponentEnabledSetting(new ComponentName(instance, "sova.x" + v), state, PackageManager.DONT_KILL_APP);
		}
	}
}
