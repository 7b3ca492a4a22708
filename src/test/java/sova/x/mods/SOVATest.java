/*
 * Checks that SOVA's getters agree with the app's preference XML: a SwitchPreferenceCompat is
 * found by key on each inflated screen and toggled, then SOVA, DNR and DNT must report the new
 * values. A second test picks a launcher variant and reads back which launcher components the
 * PackageManager has enabled. setUp points SOVA at the Robolectric application before each test,
 * which every SOVA call below depends on.
 */
package sova.x.mods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sova.x.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SOVATest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		SOVA.setInstance(app);
	}

	/** The switches of SettingsMod's screens write the keys that SOVA reads. */
	@Test
	public void switchesReadWhatTheSettingsScreensWrite() {
		// The defaults are asserted first, drawer off and pinning on, so the later asserts show
		// the switches changed them rather than a value that was already set.
		assertFalse(SOVA.enableDrawer());
		assertTrue(SOVA.useCertPinning());
		check(R.xml.preferences_interface, "enableDrawer", true);
		check(R.xml.preferences_other, "disableAway", true);
		check(R.xml.preferences_other, "useCertPinning", false);
		check(R.xml.preferences_newsfeed, "dnrStories", true);
		check(R.xml.preferences_messages, "dnr", true);
		check(R.xml.preferences_messages, "dnt", true);
		assertTrue(SOVA.enableDrawer());
		assertTrue(SOVA.disableAway());
		assertFalse(SOVA.useCertPinning());
		assertTrue(SOVA.dnrStories());
		assertTrue(DNR.isDNREnabled(5));
		assertTrue(DNT.isDNTEnabled(5));
	}

	/**
	 * Each call inflates a fresh screen with its own PreferenceManager, and setChecked persists
	 * the boolean under the preference's key, which is how SOVA sees it. The cast throws
	 * ClassCastException if the key is not a switch, and a key missing from the XML gives a
	 * NullPointerException.
	 */
	private void check(int xml, String key, boolean value) {
		PreferenceManager pm = new PreferenceManager(app);
		PreferenceScreen screen = pm.inflateFromResource(app, xml, null);
		((SwitchPreferenceCompat) screen.findPreference(key)).setChecked(value);
	}

	/** The icon screen's choice enables its launcher alias and disables the default one. */
	@Test
	public void launcherVariantSwitchesAlias() {
		// The leading dot makes the variant relative to the package, so ".OffVk" is checked as the
		// component sova.x.OffVk, and the default sova.x.Sova must be disabled in turn.
		SOVA.setCurrentLauncherVariant(".OffVk");
		PackageManager pm = app.getPackageManager();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(app, "sova.x.OffVk")));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(app, "sova.x.Sova")));
	}
}
