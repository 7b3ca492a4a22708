/*
 * Builds the settings menu as a fixed list: five screen rows, then any rows SettingsMod.injectData
 * adds, then a log out row last. Each screen row is an Entry wrapped in an ItemAdapter item of
 * TYPE_SCREEN, drawn by EntryHolder, which opens its fragment on tap. LogoutRow logs out and
 * returns to MainActivity. The list is rebuilt each time the view is created.
 */
package sova.x.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.about.AboutAppFragment;
import com.vk.core.drawable.TintedDrawable;
import com.vk.navigation.FragmentLauncher;
import com.vk.notifications.settings.NotificationsSettingsFragment;
import com.vk.webapp.PrivacyFragment;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.views.UsableRecyclerView;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.auth.VKAuth;
import sova.x.fragments.userlist.BlacklistFragment;
import sova.x.mods.SettingsMod;
import sova.x.ui.holders.LogoutHolder;
import sova.ui.holder.BaseHolder;
import sova.ui.holder.ItemAdapter;

/**
 * The settings menu: one row per settings screen (SettingsMod adds the mod's own), then log out.
 */
public class SettingsListFragment extends Fragment {

	/**
	 * The adapter switches on these view types: any type other than TYPE_LOGOUT is drawn as an
	 * Entry row.
	 */
	private static final int TYPE_SCREEN = 1;
	private static final int TYPE_LOGOUT = 2;

	/**
	 * A row: icon, icon tint colour, title (a string id or text) and the screen it opens.
	 * SettingsMod builds rows through the first public nested class of this fragment, so this
	 * stays the only public one.
	 */
	public static class Entry {
		final int icon;
		final int color;
		/**
		 * Holds either an Integer string resource id or a CharSequence; bind checks which one it
		 * is.
		 */
		final Object title;
		final Class<? extends Fragment> fragment;

		public Entry(int icon, int color, Object title, Class fragment) {
			this.icon = icon;
			this.color = color;
			this.title = title;
			this.fragment = fragment;
		}
	}

	private final ItemAdapter adapter = new ItemAdapter() {
		@Override
		public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return viewType == TYPE_LOGOUT ? new LogoutRow(parent) : new EntryHolder(parent);
		}

		@Override
		public int getItemFlags(int position) {
			// No row gets any flags.
			return 0;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		UsableRecyclerView list = new UsableRecyclerView(getActivity());
		list.setLayoutManager(new LinearLayoutManager(getActivity()));
		list.setAdapter(adapter);
		// Typed as a list of Object because SettingsMod.injectData fills it; every element must
		// still be an ItemAdapter.Item, or the cast below throws ClassCastException.
		ArrayList<Object> data = new ArrayList<>();
		data.add(ItemAdapter.Item.withSpanOne(TYPE_SCREEN, new Entry(R.drawable.ic_settings_24, R.color.leftmenu_icon, R.string.sett_general, SettingsGeneralFragment.class)));
		data.add(ItemAdapter.Item.withSpanOne(TYPE_SCREEN, new Entry(R.drawable.ic_settings_24, R.color.leftmenu_icon, R.string.sett_notifications, NotificationsSettingsFragment.class)));
		data.add(ItemAdapter.Item.withSpanOne(TYPE_SCREEN, new Entry(R.drawable.ic_settings_24, R.color.leftmenu_icon, R.string.sett_privacy, PrivacyFragment.class)));
		data.add(ItemAdapter.Item.withSpanOne(TYPE_SCREEN, new Entry(R.drawable.ic_settings_24, R.color.leftmenu_icon, R.string.blacklist, BlacklistFragment.class)));
		data.add(ItemAdapter.Item.withSpanOne(TYPE_SCREEN, new Entry(R.drawable.ic_settings_24, R.color.leftmenu_icon, R.string.about_app, AboutAppFragment.class)));
		// Mod rows go after About and before log out.
		SettingsMod.injectData(data);
		data.add(ItemAdapter.Item.withSpanOne(TYPE_LOGOUT, getString(R.string.log_out)));
		List<ItemAdapter.Item> items = new ArrayList<>();
		// Copies the rows into the typed list that setItems takes.
		for (Object o : data) {
			items.add((ItemAdapter.Item) o);
		}
		adapter.setItems(items);
		return list;
	}

	private final class EntryHolder extends BaseHolder<Entry> implements UsableRecyclerView.Clickable {
		private final ImageView icon;
		private final TextView title;

		EntryHolder(ViewGroup parent) {
			super(R.layout.left_menu_item, parent);
			icon = findView(R.id.leftmenu_icon);
			title = findView(R.id.leftmenu_text);
			// The shared menu row layout has a counter that these rows do not use.
			findView(R.id.leftmenu_counter).setVisibility(View.GONE);
		}

		@Override
		public void bind(Entry entry) {
			// The icon drawable is tinted with the entry's colour resource.
			icon.setImageDrawable(new TintedDrawable(getResources2().getDrawable(entry.icon), getResources2().getColor(entry.color)));
			if (entry.title instanceof Integer) {
				title.setText((Integer) entry.title);
			} else {
				title.setText((CharSequence) entry.title);
			}
		}

		@Override
		public void onClick() {
			// item is the Entry this holder was last bound to; the screen starts with empty
			// arguments.
			FragmentLauncher.start(item.fragment, new Bundle(), getActivity());
		}
	}

	private final class LogoutRow extends LogoutHolder {
		LogoutRow(ViewGroup parent) {
			super(parent);
		}

		@Override
		public void onClick() {
			// Logs out first, then brings MainActivity back. CLEAR_TOP with SINGLE_TOP finishes
			// the activities above a running instance and hands that instance the intent instead
			// of creating a new one.
			VKAuth.logout("settings");
			startActivity(MainActivity.createLogoutIntent(getActivity()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		}
	}
}
