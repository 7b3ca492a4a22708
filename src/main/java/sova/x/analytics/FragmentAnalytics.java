package sova.x.analytics;

import android.app.Activity;
import android.app.Fragment;
import android.support.v7.widget.Toolbar;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps track of the fragment screens that are showing and of their toolbar's back button. A screen
 * that a menu opened in place (the navigator puts "_from_menu" into its arguments) is a root screen:
 * its toolbar gets no back button.
 */
public final class FragmentAnalytics {

	private static final Set<Fragment> shown = Collections.newSetFromMap(new WeakHashMap<Fragment, Boolean>());

	private FragmentAnalytics() {
	}

	public static void register(Fragment fragment, Toolbar toolbar) {
		shown.add(fragment);
		setupToolbar(fragment, toolbar);
	}

	public static void unregister(Fragment fragment) {
		shown.remove(fragment);
	}

	public static boolean isTracked(Fragment fragment) {
		return shown.contains(fragment);
	}

	public static void setupToolbar(Fragment fragment, Toolbar toolbar) {
		handleToolbar(fragment, toolbar);
	}

	public static void onToolbarAttached(Fragment fragment, Toolbar toolbar) {
		handleToolbar(fragment, toolbar);
	}

	/**
	 * True when the screen is a root screen opened from the menu; its toolbar's back button is then
	 * removed, and callers set none.
	 */
	public static boolean handleToolbar(Fragment fragment, Toolbar toolbar) {
		if (toolbar != null && fragment.getArguments() != null && fragment.getArguments().getBoolean("_from_menu")) {
			toolbar.setNavigationIcon(null);
			return true;
		}
		return false;
	}

	public static void goBack(Fragment fragment) {
		trackBack(fragment);
	}

	public static void trackBack(Fragment fragment) {
		Activity activity = fragment.getActivity();
		if (activity != null) {
			activity.onBackPressed();
		}
	}
}
