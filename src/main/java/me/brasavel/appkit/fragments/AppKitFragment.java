package me.brasavel.appkit.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the app kit's screens: a fragment with a title, an optional toolbar and a navigation
 * spinner, and analytics hooks that subclasses fill in (onLeaveScreen when the screen is left, isTracked whether it is
 * tracked, reportsViews whether it reports its views).
 */
public abstract class AppKitFragment extends Fragment {

    /** The item layout of the navigation spinner; 0 uses the platform's. */
    protected int spinnerItemLayout;
    private CharSequence title;
    protected Toolbar toolbar;
    private Spinner navigationSpinner;
    private boolean hasMenu;

    /** The navigation spinner's adapter. */
    public static class NavigationSpinnerAdapter extends ArrayAdapter<CharSequence> {
        public NavigationSpinnerAdapter(Context context) {
            super(context, android.R.layout.simple_spinner_item, android.R.id.text1);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        if (toolbar != null) {
            toolbar.setTitle(title);
        } else if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    /** Sets the title from a string resource. */
    public void setTitle(int titleRes) {
        setTitle(getString(titleRes));
    }

    public CharSequence getTitle() {
        return title;
    }

    /** The toolbar of this screen, or null. */
    public Toolbar getToolbar() {
        return toolbar;
    }

    protected void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        if (toolbar != null && title != null) {
            toolbar.setTitle(title);
        }
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
        }
    }

    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        super.setHasOptionsMenu(hasMenu);
        if (this.hasMenu && !hasMenu && toolbar != null) {
            toolbar.getMenu().clear();
        }
        this.hasMenu = hasMenu;
        invalidateOptionsMenu();
    }

    @Override
    public void onStart() {
        super.onStart();
        invalidateOptionsMenu();
    }

    /** The view the screen puts its toolbar into. */
    public ViewGroup getToolbar(Context context) {
        return getToolbar();
    }

    /** The navigation spinner's adapter; null shows no spinner. */
    protected ArrayAdapter createNavigationAdapter() {
        return null;
    }

    /** A navigation spinner item was chosen; true when handled. */
    protected boolean onNavigationItemSelected(int position) {
        return false;
    }

    /** Shows the navigation spinner in the toolbar with these items; choosing one calls onNavigationItemSelected. */
    protected void setNavigationItems(List<String> items) {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), spinnerItemLayout != 0 ? spinnerItemLayout : android.R.layout.simple_spinner_item, android.R.id.text1, new ArrayList<CharSequence>(items));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if (navigationSpinner == null) {
            navigationSpinner = new Spinner(getActivity());
            navigationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onNavigationItemSelected(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            if (toolbar != null) {
                toolbar.addView(navigationSpinner);
            }
        }
        navigationSpinner.setAdapter(adapter);
    }

    /** Chooses the navigation spinner's item at position. */
    protected void selectNavigationItem(int position) {
        if (navigationSpinner != null) {
            navigationSpinner.setSelection(position);
        }
        onNavigationItemSelected(position);
    }

    /** The screen is left: analytics stop here. */
    public void onLeaveScreen() {
    }

    /** Whether analytics track this screen. */
    public boolean isTracked() {
        return false;
    }

    /** Whether the screen reports its views to analytics. */
    public boolean reportsViews() {
        return false;
    }

    @Override
    public void onDestroyView() {
        onLeaveScreen();
        super.onDestroyView();
    }

    /** The options menu changed: builds it again into the screen's toolbar, or has the activity build it without one. */
    public void invalidateOptionsMenu() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (toolbar == null) {
            activity.invalidateOptionsMenu();
        } else if (hasMenu) {
            toolbar.getMenu().clear();
            onCreateOptionsMenu(toolbar.getMenu(), activity.getMenuInflater());
        }
    }

    /** Closes the screen's activity. */
    public void finish() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    protected static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
