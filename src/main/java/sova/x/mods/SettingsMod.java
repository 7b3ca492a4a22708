/*
 * Builds an extra settings section and puts it into the host settings list. injectData adds one
 * list entry, built by reflection, that opens OurSettingsFragment. That fragment loads its
 * preference XML and wires each category key to a launch of one of the nested subpages. The
 * subpages load their own XML, and a few attach listeners that write preferences, switch online
 * state, exit the process or change the launcher variant.
 */
package sova.x.mods;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.preference.Preference;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

import com.vk.navigation.FragmentLauncher;

import sova.x.R;
import sova.x.fragments.MaterialPreferenceToolbarFragment;
import sova.x.fragments.SettingsDebugFragment;
import sova.ui.holder.ItemAdapter;

public class SettingsMod {
	/**
	 * Appends exactly one entry to the caller's list, or none if the reflective construction below
	 * fails.
	 */
	public static void injectData(ArrayList<Object> data) {
		addIcon(data, R.drawable.ic_menu_bowtie, R.color.light_gray, R.string.sova_sett, OurSettingsFragment.class);
	}

	/**
	 * Instantiates the host list item type through its public (int, int, Object, Class)
	 * constructor with icon, color, title and target fragment, then wraps it as an adapter item.
	 * Any reflection failure is caught and printed, and the list is left unchanged.
	 */
	private static void addIcon(ArrayList<Object> items, int icon, int color, int title, Class<? extends Fragment> fragment) {
		try {
			// The settings list item type is the first nested class of SettingsListFragment
			Constructor<?> c = Class.forName("sova.x.fragments.SettingsListFragment").getClasses()[0].getConstructor(int.class, int.class, Object.class, Class.class);
			
			// Primitive arguments are autoboxed for newInstance and unboxed to match the int
			// parameters of the constructor.
			Object subitem = c.newInstance(icon, color, title, fragment);
			// The item is appended at the end, so the entry appears after whatever the list
			// already held.
			items.add(ItemAdapter.Item.withSpanOne(1, subitem));
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Root page of the section: each category preference opens its subpage through
	 * FragmentLauncher with an empty Bundle.
	 */
	public static class OurSettingsFragment extends MaterialPreferenceToolbarFragment {
		@Override
		protected int getTitleRes() {
			return R.string.sova_sett;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.preferences_sova);

			// findPreference returns null if the XML has no preference with this key, so every key
			// used here must exist in preferences_sova.
			findPreference("newsfeed").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					FragmentLauncher.start(NewsfeedFragment.class, new Bundle(), getActivity());
					// Returning false reports the click as unhandled, so the preference's default
					// click handling still runs after the launch.
					return false;
				};
			});

			findPreference("interface").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					FragmentLauncher.start(InterfaceFragment.class, new Bundle(), getActivity());
					return false;
				};
			});

			findPreference("messages").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					FragmentLauncher.start(MessagesFragment.class, new Bundle(), getActivity());
					return false;
				};
			});

			findPreference("activity").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					FragmentLauncher.start(ActivityFragment.class, new Bundle(), getActivity());
					return false;
				};
			});

			findPreference("other").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					FragmentLauncher.start(OtherFragment.class, new Bundle(), getActivity());
					return false;
				};
			});

			findPreference("debug").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					FragmentLauncher.start(SettingsDebugFragment.class, new Bundle(), getActivity());
					return false;
				};
			});

			findPreference("about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					FragmentLauncher.start(AboutFragment.class, new Bundle(), getActivity());
					return false;
				};
			});

		}
	}

	public static class NewsfeedFragment extends MaterialPreferenceToolbarFragment {
		@Override
		protected int getTitleRes() {
			return R.string.sova_sett_feed;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_newsfeed);
		}
	}

	public static class InterfaceFragment extends MaterialPreferenceToolbarFragment {
		@Override
		protected int getTitleRes() {
			return R.string.sova_sett_interface;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_interface);

			// Opens the page that picks a launcher variant.
			findPreference("changeIcon").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					FragmentLauncher.start(IconsFragment.class, new Bundle(), getActivity());
					return false;
				};
			});

		}
	}

	public static class MessagesFragment extends MaterialPreferenceToolbarFragment {
		@Override
		protected int getTitleRes() {
			return R.string.messages;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_messages);

			// The new value is written by hand with commit, which persists it synchronously before
			// System.exit ends the process, so the stored value is in place when the app next
			// starts.
			findPreference("roundMsgs").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference p1, Object p2) {
					SOVA.pref.edit().putBoolean("roundMsgs", (boolean)p2).commit();
					System.exit(0);
					// Returning true also lets the preference persist the new value itself.
					return true;
				}
			});
		}
	}

	public static class ActivityFragment extends MaterialPreferenceToolbarFragment {
		@Override
		protected int getTitleRes() {
			return R.string.sova_sett_activity;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_activity);

			findPreference("minOffline").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference p1, Object p2) {
					// The new value of this two-state preference arrives as a Boolean: true sends
					// offline status, false sends online status.
					if ((boolean)p2) OfflineMod.sendOffline();
					else OfflineMod.sendOnline();
					return true;
				}
			});
		}
	}

	public static class OtherFragment extends MaterialPreferenceToolbarFragment {
		@Override
		protected int getTitleRes() {
			return R.string.sett_other;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_other);
		}
	}

	public static class IconsFragment extends MaterialPreferenceToolbarFragment {

		@Override
		protected int getTitleRes() {
			return R.string.sova_change_icon;
		}

		/**
		 * Keyed by launcher variant name, each entry holds a label and an icon resource.
		 */
		HashMap<String, Object[]> map = new HashMap<>();

		/**
		 * The constructor reads a string through SOVA.instance, so that instance must already
		 * exist when the fragment is created.
		 */
		public IconsFragment() {
			map.put(".Default", new Object[]{"SOVA V", R.mipmap.icon});
			map.put(".SovaVk", new Object[]{"VK", R.mipmap.icon});
			map.put(".OffVk", new Object[]{"VK", R.mipmap.mp_launcher});
			map.put(".Official", new Object[]{SOVA.instance.getResources().getString(R.string.app_name), R.mipmap.mp_launcher});
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_changeicon);

			Preference[] pa = new Preference[]{
				findPreference("default"), 
				findPreference("sovavk"), 
				findPreference("offvk"), 
				findPreference("official")
			};

			// Every listener switches on the key of the preference it was attached to, which the
			// loop variable captures.
			for (Preference p : pa) {
				p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
					@Override
					public boolean onPreferenceClick(Preference preference) {
						String n = null;
						// Each of the four keys maps to one variant name. For example, a click on
						// "offvk" passes ".OffVk" to setCurrentLauncherVariant.
						switch (p.getKey()) {
							case "default":
								n = ".Sova";
								break;
							case "sovavk":
								n = ".SovaVk";
								break;
							case "offvk":
								n = ".OffVk";
								break;
							case "official":
								n = ".Official";
						}
						SOVA.setCurrentLauncherVariant(n);
						return false;
					}
				});
			}
		}
	}

	public static class AboutFragment extends MaterialPreferenceToolbarFragment {
		@Override
		protected int getTitleRes() {
			return R.string.about_mod;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_about);
			findPreference("tchat").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					// Hands a view intent for the chat URL to the system, and returning true marks
					// the click as handled.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_chat")));
					return true;
				}
			});
			findPreference("tnews").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					// Same as the chat entry, but for the news channel URL.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_news")));
					return true;
				}
			});
		}
	}
}
