/*
 * Places the inherited preference list inside a coordinator layout with a toolbar. The list view
 * is added into the layout's content container. The toolbar gets the title from getTitleRes and a
 * back icon that navigates back through FragmentAnalytics. Its menu item clicks go to this
 * fragment's onOptionsItemSelected.
 */
package sova.x.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import sova.x.R;
import sova.x.ViewUtils;
import sova.x.analytics.FragmentAnalytics;

/**
 * Material design preference screen in a coordinator view with a regular toolbar.
 */
public class MaterialPreferenceToolbarFragment extends MaterialPreferenceFragment
{
    /**
     * Subclasses override this to set the toolbar title; the default is the app name.
     */
    protected int getTitleRes(){
        return R.string.app_name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's list view is built first and then moved into the toolbar layout, and the
        // returned root replaces it as the fragment's view.
        View wrapped=super.onCreateView(inflater, container, savedInstanceState);
        View root=inflater.inflate(R.layout.appkit_toolbar_fragment_hidable_with_coordinator, container, false);
        ((ViewGroup)root.findViewById(R.id.appkit_content)).addView(wrapped);
        Toolbar toolbar=(Toolbar)root.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(getTitleRes()));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentAnalytics.goBack(MaterialPreferenceToolbarFragment.this);
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return MaterialPreferenceToolbarFragment.this.onOptionsItemSelected(item);
            }
        });

        ViewUtils.setNavigationIcon(toolbar, R.drawable.ic_back_24);
        FragmentAnalytics.setupToolbar(this, toolbar);

        return root;
    }
}
