package me.brasavel.appkit.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen that loads its data, then shows it as tabs: a tab strip and a pager with one child
 * fragment per tab, given by setTabs(fragments, titles) once the data is in.
 */
public abstract class TabbedLoaderFragment extends LoaderFragment {

    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<CharSequence> titles = new ArrayList<>();
    private ViewPager pager;
    private TabLayout tabs;

    /** Sets the tabs: one fragment and one title each. */
    public void setTabs(List<? extends Fragment> fragments, List<? extends CharSequence> titles) {
        this.fragments.clear();
        this.fragments.addAll(fragments);
        this.titles.clear();
        this.titles.addAll(titles);
        if (pager != null) {
            pager.getAdapter().notifyDataSetChanged();
        }
    }

    /** Adds a tab at index. */
    public void addTab(int index, Fragment fragment, CharSequence title) {
        fragments.add(index, fragment);
        titles.add(index, title);
        if (pager != null) {
            pager.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        tabs = new TabLayout(inflater.getContext());
        root.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pager = new ViewPager(inflater.getContext());
        pager.setId(View.generateViewId());
        pager.setAdapter(new TabbedFragment.TabsAdapter(getChildFragmentManager(), fragments, titles));
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        tabs.setupWithViewPager(pager);
        return root;
    }

    /** The tab strip. */
    public TabLayout getTabsView() {
        return tabs;
    }

    public ViewPager getPager() {
        return pager;
    }

    @Override
    public void onDestroyView() {
        pager = null;
        tabs = null;
        super.onDestroyView();
    }
}
