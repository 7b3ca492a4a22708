/*
 * Inflates a menu resource into a Menu, then fills a vertical UsableRecyclerView with a header row
 * followed by one row per visible item. rebuildMenu recomputes the shared items list and refreshes
 * the adapter; the constructor calls it once and callers may call it again. Subclasses must supply
 * holders for the header and item view types through createViewHolder, since the base throws. The
 * holder made for the header is kept in header, so that updateTopInset can size its status bar
 * spacer.
 */
package sova.x.ui.widget;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.MenuRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.imageloader.view.VKImageView;
import com.vk.menu.MenuFragment;
import com.vk.menu.MenuViewItem;
import com.vk.navigation.BaseNavigator;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.views.UsableRecyclerView;
import sova.x.R;
import sova.x.auth.AuthSession;
import sova.ui.holder.BaseHolder;

/**
 * A menu list built from a menu resource: the profile header, then one row per visible item.
 * A row's click opens its screen through MenuFragment.navigateTo; subclasses add rows and holders.
 */
public abstract class BaseMenuView extends FrameLayout {

	protected final BaseNavigator navigator;
	protected final UsableRecyclerView list;
	protected BaseProfileHolder header;
	private final Menu menu;
	private final List<MenuViewItem> items = new ArrayList<>();
	private final MenuAdapter adapter = new MenuAdapter();

	public BaseMenuView(Context context, BaseNavigator navigator, @MenuRes int menuRes) {
		super(context);
		this.navigator = navigator;
		// PopupMenu serves only to inflate menuRes into a Menu; it is never shown.
		PopupMenu popup = new PopupMenu(context, this);
		popup.inflate(menuRes);
		menu = popup.getMenu();
		list = new UsableRecyclerView(context);
		list.setLayoutManager(new LinearLayoutManager(context));
		list.setAdapter(adapter);
		addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// This runs before any subclass constructor body, so a createMenuItems override sees its
		// own fields still uninitialised.
		rebuildMenu();
	}

	public void rebuildMenu() {
		// items is the list MenuAdapter reads from, so it is refilled completely before the
		// adapter is notified.
		items.clear();
		items.addAll(createMenuItems());
		adapter.notifyDataSetChanged();
	}

	protected List<MenuViewItem> createMenuItems() {
		List<MenuViewItem> result = new ArrayList<>();
		// The header row has no bind object; its holder reads the current AuthSession itself.
		result.add(new MenuViewItem(R.id.left_menu_item_type_header, 0, null));
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// as on the Menu tab, Live and Money transfers show only when the account has them
			if (item.isVisible() && (item.getItemId() != R.id.menu_lives || AuthSession.getCurrent().isLivesEnabled())
					&& (item.getItemId() != R.id.menu_payments || AuthSession.getCurrent().isMoneyTransfersEnabled())) {
				// The MenuItem is the bind object, handed to BaseMenuItemHolder.bind.
				result.add(new MenuViewItem(R.id.left_menu_item_type_item, item.getItemId(), item));
			}
		}
		return result;
	}

	/**
	 * Gives the header's status bar spacer the height of the window's top inset.
	 */
	protected void updateTopInset() {
		// header is set only once a BaseProfileHolder has been created, so before the first layout
		// this does nothing.
		if (header == null || header.statusBarSpacer == null) {
			return;
		}
		WindowInsets insets = getRootWindowInsets();
		// getRootWindowInsets returns null while the view is detached; the spacer then collapses
		// to 0.
		int top = insets != null ? insets.getSystemWindowInsetTop() : 0;
		ViewGroup.LayoutParams lp = header.statusBarSpacer.getLayoutParams();
		// The layout params are reassigned only on a change, which avoids a new layout pass on
		// every call.
		if (lp != null && lp.height != top) {
			lp.height = top;
			header.statusBarSpacer.setLayoutParams(lp);
		}
	}

	/**
	 * Lays the menu rows out again, e.g. after the content beside the menu changed.
	 */
	protected void updateChildrenLayout() {
		list.requestLayout();
	}

	protected BaseHolder createViewHolder(ViewGroup root, int viewType) {
		// Reached for any view type a subclass does not handle.
		throw new IllegalArgumentException("Unknown menu row type " + viewType);
	}

	private final class MenuAdapter extends RecyclerView.Adapter<BaseHolder> {

		@Override
		public int getItemViewType(int position) {
			return items.get(position).getItemViewType();
		}

		@Override
		public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			BaseHolder holder = BaseMenuView.this.createViewHolder(parent, viewType);
			if (holder instanceof BaseProfileHolder) {
				// Each newly created profile holder replaces header, so it refers to the latest
				// one.
				header = (BaseProfileHolder) holder;
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(BaseHolder holder, int position) {
			holder.setItem(items.get(position).getBindObject());
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}

	protected class BaseMenuItemHolder extends BaseHolder<MenuItem> implements UsableRecyclerView.Clickable {
		protected final ImageView icon;
		protected final TextView title;
		/** The collapsed menu's count (LeftMenuView shows it only while collapsed); count stands beside the title. */
		protected final TextView counter;
		private final TextView count;

		public BaseMenuItemHolder(ViewGroup root, @LayoutRes int layout) {
			super(layout, root);
			icon = findView(R.id.leftmenu_icon);
			title = findView(R.id.leftmenu_text);
			counter = findView(R.id.leftmenu_counter2);
			count = findView(R.id.leftmenu_counter);
		}

		@Override
		public void bind(MenuItem item) {
			icon.setImageDrawable(item.getIcon());
			title.setText(item.getTitle());
			int value = MenuFragment.getCounter(item.getItemId());
			// Both counter views get the same text and visibility; a zero or negative counter
			// hides them.
			for (TextView view : new TextView[] {counter, count}) {
				view.setVisibility(value > 0 ? View.VISIBLE : View.GONE);
				view.setText(String.valueOf(value));
			}
		}

		@Override
		public void onClick() {
			MenuFragment.navigateTo(navigator, item.getItemId(), false);
		}
	}

	protected abstract class BaseProfileHolder extends BaseHolder<Void> implements UsableRecyclerView.Clickable, UsableRecyclerView.LongClickable {
		protected final VKImageView avatar;
		protected final TextView title;
		protected final TextView subtitle;
		protected final View statusBarSpacer;

		public BaseProfileHolder(ViewGroup root, @LayoutRes int layout) {
			super(layout, root);
			avatar = findView(R.id.avatar);
			title = findView(R.id.title);
			subtitle = findView(R.id.subtitle);
			statusBarSpacer = findView(R.id.left_menu_status_bar);
		}

		@Override
		public void bind(Void entry) {
			// Name and photo are read again on every bind, so rebuildMenu shows the current
			// account.
			title.setText(AuthSession.getCurrent().getName());
			avatar.load(AuthSession.getCurrent().getPhoto());
		}
	}
}
