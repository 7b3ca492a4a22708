package sova.x.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SearchView;

import com.vk.core.util.KeyboardUtils;

import sova.x.R;

/**
 * The search action of a toolbar: a search item that expands into a query field. The listener hears every change at
 * once (onQueryChangedImmediately), the settled query after a pause (onQueryChanged) and the submitted one.
 */
public class ExpandableBarController {

    public interface SearchQueryListener {
        /** The query after it stayed unchanged for the controller's delay. */
        void onQueryChanged(String query);

        default void onQueryChangedImmediately(String query) {
        }

        default void onQuerySubmitted(String query) {
        }

        default void onQueryConfirmed(String query) {
        }
    }

    public interface SearchVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    private final Activity activity;
    private final SearchQueryListener listener;
    private final long delayMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SearchVisibilityListener visibilityListener;
    private MenuItem item;
    private SearchView searchView;
    private boolean enabled = true;

    public ExpandableBarController(Activity activity, SearchQueryListener listener) {
        this(activity, listener, 300);
    }

    public ExpandableBarController(Activity activity, SearchQueryListener listener, long delayMs) {
        this.activity = activity;
        this.listener = listener;
        this.delayMs = delayMs;
    }

    public void setVisibilityListener(SearchVisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    /** Adds the search item to menu. */
    public void createMenu(Menu menu, MenuInflater inflater) {
        searchView = new SearchView(activity);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                handler.removeCallbacksAndMessages(null);
                listener.onQuerySubmitted(query);
                listener.onQueryConfirmed(query);
                hideKeyboard();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                listener.onQueryChangedImmediately(query);
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(() -> listener.onQueryChanged(query), delayMs);
                return true;
            }
        });
        item = menu.add(Menu.NONE, R.id.search, Menu.NONE, R.string.menu_search);
        item.setIcon(R.drawable.ic_search_24);
        item.setActionView(searchView);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        item.setVisible(enabled);
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // the support toolbar tells only its own kind of collapsible view: the field opens for typing here
                searchView.onActionViewExpanded();
                if (visibilityListener != null) visibilityListener.onVisibilityChanged(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                searchView.onActionViewCollapsed();
                if (visibilityListener != null) visibilityListener.onVisibilityChanged(false);
                return true;
            }
        });
    }

    public void setExpanded(boolean expanded) {
        if (item == null) return;
        if (expanded) {
            item.expandActionView();
        } else {
            item.collapseActionView();
        }
    }

    public boolean isExpanded() {
        return item != null && item.isActionViewExpanded();
    }

    public void collapse() {
        setExpanded(false);
    }

    public void setQuery(String query) {
        if (searchView != null) {
            setExpanded(true);
            searchView.setQuery(query, false);
        }
    }

    /** The text in the search field, empty before the menu is built. */
    public String getQuery() {
        return searchView != null ? searchView.getQuery().toString() : "";
    }

    /** Shows or hides the search item. */
    public void setSearchEnabled(boolean enabled) {
        this.enabled = enabled;
        if (item != null) item.setVisible(enabled);
    }

    /** The list below scrolled: the keyboard goes away. */
    public void onContentScrolled() {
        hideKeyboard();
    }

    private void hideKeyboard() {
        KeyboardUtils.hideKeyboard(activity);
    }
}
