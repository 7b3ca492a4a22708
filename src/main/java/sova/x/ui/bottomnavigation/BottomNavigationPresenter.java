/*
 * Feeds changes in the tab bar's menu to its row view. initForMenu hands the menu to the row, and
 * updateMenuView either rebuilds the row or refreshes it. menuView must be set before the menu
 * calls in, because the callbacks use it without a null check. While updates are suspended, update
 * calls are dropped. The remaining presenter hooks do nothing or return false, 0 or null.
 */
package sova.x.ui.bottomnavigation;

import android.content.Context;
import android.os.Parcelable;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.view.menu.MenuPresenter;
import android.support.v7.view.menu.MenuView;
import android.support.v7.view.menu.SubMenuBuilder;
import android.view.ViewGroup;

/**
 * Joins the tab bar's menu to its row of items (BottomNavigationMenuView): a changed menu rebuilds the row, a changed
 * item refreshes it, except while updates are suspended (the row changes the menu itself then).
 */
public final class BottomNavigationPresenter implements MenuPresenter {
    private BottomNavigationMenuView menuView;
    private boolean updateSuspended;

    public void setMenuView(BottomNavigationMenuView menuView) {
        this.menuView = menuView;
    }

    public void setUpdateSuspended(boolean updateSuspended) {
        this.updateSuspended = updateSuspended;
    }

    @Override
    public void initForMenu(Context context, MenuBuilder menu) {
        menuView.initialize(menu);
    }

    @Override
    public MenuView getMenuView(ViewGroup root) {
        return menuView;
    }

    @Override
    public void updateMenuView(boolean cleared) {
        // The update is dropped, not queued, so a change made while suspended reaches the row only
        // with the next unsuspended update.
        if (updateSuspended) {
            return;
        }
        // cleared means the menu's item set may have changed, so the row's item views are rebuilt;
        // otherwise the existing views are only refreshed.
        if (cleared) {
            menuView.rebuildItems();
        } else {
            menuView.refreshItems();
        }
    }

    @Override
    public void setCallback(Callback cb) {
    }

    @Override
    public boolean onSubMenuSelected(SubMenuBuilder subMenu) {
        return false;
    }

    @Override
    public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
    }

    @Override
    public boolean flagActionItems() {
        return false;
    }

    @Override
    public boolean expandItemActionView(MenuBuilder menu, MenuItemImpl item) {
        return false;
    }

    @Override
    public boolean collapseItemActionView(MenuBuilder menu, MenuItemImpl item) {
        return false;
    }

    @Override
    public int getId() {
        return 0;
    }

    /**
     * Nothing is saved here, so onRestoreInstanceState has nothing to restore.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        return null;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
    }
}
