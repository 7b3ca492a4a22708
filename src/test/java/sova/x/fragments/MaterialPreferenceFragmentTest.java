package sova.x.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import sova.x.R;
import sova.x.mods.SOVA;

/**
 * A settings screen shown by MaterialPreferenceFragment: tapping the drawer switch row turns on the
 * switch that SOVA reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MaterialPreferenceFragmentTest {

	public static class InterfaceScreen extends MaterialPreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_interface);
		}
	}

	/** Shows the settings screen in the wrapper's frame of a plain activity of the app's theme and lays its list out at 1080x1920; the list. */
	static RecyclerView show(MaterialPreferenceFragment screen) {
		ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
		Activity activity = c.get();
		activity.setTheme(R.style.AppTheme);
		FrameLayout root = new FrameLayout(activity);
		root.setId(R.id.fragment_wrapper);
		activity.setContentView(root);
		activity.getFragmentManager().beginTransaction().add(R.id.fragment_wrapper, screen).commitNow();
		c.visible();
		ShadowLooper.idleMainLooper();
		RecyclerView list = screen.getListView();
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		return list;
	}

	@Test
	public void tappingSwitchRowWritesWhatSovaReads() {
		SOVA.setInstance(RuntimeEnvironment.getApplication());
		InterfaceScreen screen = new InterfaceScreen();
		screen.setArguments(new Bundle());
		RecyclerView list = show(screen);
		assertFalse(SOVA.enableDrawer());
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		assertTrue(SOVA.enableDrawer());
	}
}
