/*
 * Installs the activity's content view and, when the drawer is enabled, wraps it in a
 * SlidingPaneLayout with a LeftMenuView of left_menu_width beside it. Without the drawer pane and
 * menu stay null, so every later method checks them: back is not consumed, no home button shows,
 * openMenu and updateMenu do nothing. Opening a fragment navigates first, then closes the pane.
 */
package sova.x.ui.navigation;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;
import android.view.ViewGroup;

import com.vk.navigation.BaseNavigator;
import com.vk.navigation.NavigationDelegateActivity;

import sova.x.R;
import sova.x.ui.widget.LeftMenuView;

/**
 * The drawer navigator: the left menu (LeftMenuView) slides over the content, and its items swap
 * the fragment in place when the drawer is allowed, otherwise they go back to MainActivity.
 */
public class NavigationDelegateLeftMenu extends BaseNavigator {

	private final boolean enableDrawer;
	private SlidingPaneLayout pane;
	private LeftMenuView menu;

	public NavigationDelegateLeftMenu(NavigationDelegateActivity activity, boolean enableDrawer) {
		super(activity, enableDrawer);
		this.enableDrawer = enableDrawer;
	}

	@Override
	public void setContent(View v) {
		// Without the drawer the view goes in directly and pane and menu remain null, which the
		// null checks below rely on.
		if (!enableDrawer) {
			getActivity().setContentView(v);
			return;
		}
		pane = new SlidingPaneLayout(getActivity());
		menu = new LeftMenuView(getActivity(), this);
		// SlidingPaneLayout treats its first child as the sliding side pane and the second as the
		// content, so the menu must be added before v.
		pane.addView(menu, new ViewGroup.LayoutParams(getActivity().getResources().getDimensionPixelSize(R.dimen.left_menu_width), ViewGroup.LayoutParams.MATCH_PARENT));
		pane.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		getActivity().setContentView(pane);
	}

	@Override
	public void openFragment(Class<? extends Fragment> f, Bundle args, boolean keepBackStack) {
		navigateTo(f, args, false);
		if (pane != null) {
			pane.closePane();
		}
	}

	@Override
	public boolean onBackPressed() {
		// Back is consumed only to close an open pane that can slide; otherwise false lets the
		// caller handle it.
		if (pane != null && pane.isSlideable() && pane.isOpen()) {
			pane.closePane();
			return true;
		}
		return false;
	}

	@Override
	public boolean shouldShowHome() {
		// The home button shows only when the pane is slideable, that is when menu and content do
		// not fit side by side.
		return pane != null && pane.isSlideable();
	}

	@Override
	public void openMenu() {
		if (pane != null) {
			pane.openPane();
		}
	}

	public void updateMenu() {
		if (menu != null) {
			menu.rebuildMenu();
		}
	}
}
