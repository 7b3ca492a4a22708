/*
 * Builds a vertical screen of a toolbar, a tab strip and a pager that fills the remaining height.
 * The pager's TabsAdapter holds the same fragments and titles lists this class owns. For that
 * reason setTabs refills those lists in place and tells the adapter. Each tab's fragment lives in
 * the child fragment manager under the pager's id: it is attached when its page is created and
 * detached when the page goes. When a tab is chosen, a LoaderFragment that was told to wait starts
 * its load.
 */
package me.brasavel.appkit.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of tabs: a toolbar, a tab strip and a pager with one child fragment per tab, given by
 * setTabs(fragments, titles).
 */
public class TabbedFragment extends AppKitFragment {

    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<CharSequence> titles = new ArrayList<>();
    private ViewPager pager;
    private TabLayout tabs;

    /** Sets the tabs: one fragment and one title each. */
    public void setTabs(ArrayList<Fragment> fragments, ArrayList<CharSequence> titles) {
        // The lists are cleared and refilled, not replaced, because the adapter keeps references
        // to these very list objects.
        this.fragments.clear();
        this.fragments.addAll(fragments);
        this.titles.clear();
        this.titles.addAll(titles);
        // Before onCreateView the pager is null; the adapter created there picks up whatever the
        // lists hold then.
        if (pager != null && pager.getAdapter() != null) {
            pager.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(inflater.getContext());
        // The toolbar's navigation icon closes the whole activity through finish.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // setToolbar applies any stored title and routes menu item clicks to
        // onOptionsItemSelected.
        setToolbar(toolbar);
        tabs = new TabLayout(inflater.getContext());
        root.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pager = new ViewPager(inflater.getContext());
        // instantiateItem adds fragments to container.getId(), so the pager needs a real id to
        // host them.
        pager.setId(View.generateViewId());
        pager.setAdapter(new TabsAdapter(getChildFragmentManager(), fragments, titles));
        // A height of 0 with weight 1 makes the pager take all the height left below the toolbar
        // and the tabs.
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // The tab strip takes its tabs and labels from the adapter's getCount and getPageTitle.
        tabs.setupWithViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            /** A tab's page that waits to be chosen ("no_autoload" in its arguments) loads when its tab is chosen. */
            @Override
            public void onPageSelected(int position) {
                Fragment f = fragments.get(position);
                // Nothing happens if the page has already loaded, has no arguments, or lacks the
                // no_autoload flag.
                if (f instanceof LoaderFragment && !((LoaderFragment) f).loaded && f.getArguments() != null && f.getArguments().getBoolean("no_autoload")) {
                    ((LoaderFragment) f).startLoading();
                }
            }
        });
        return root;
    }

    public ViewPager getPager() {
        return pager;
    }

    /** Keeps each tab's fragment in the child fragment manager, attached while its page exists. */
    static final class TabsAdapter extends PagerAdapter {
        private final FragmentManager fm;
        private final List<? extends Fragment> fragments;
        private final List<? extends CharSequence> titles;

        TabsAdapter(FragmentManager fm, List<? extends Fragment> fragments, List<? extends CharSequence> titles) {
            this.fm = fm;
            this.fragments = fragments;
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // With fewer titles than fragments, the extra tabs get no label: with 3 fragments and
            // 2 titles, position 2 returns null.
            return position < titles.size() ? titles.get(position) : null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment f = fragments.get(position);
            // A fragment the manager already knows is attached again instead of being added a
            // second time.
            if (f.isAdded() || f.isDetached()) {
                // Committing now makes the fragment's view exist before the pager checks
                // isViewFromObject; the state-loss variant allows the commit after state has been
                // saved.
                fm.beginTransaction().attach(f).commitNowAllowingStateLoss();
            } else {
                // Each first-time add is tagged with its position, for example tab0 for the first
                // page.
                fm.beginTransaction().add(container.getId(), f, "tab" + position).commitNowAllowingStateLoss();
            }
            return f;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaching destroys the page's view but keeps the fragment in the manager, so a later
            // instantiateItem can reattach it.
            fm.beginTransaction().detach((Fragment) object).commitNowAllowingStateLoss();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page belongs to a fragment only while that fragment's current view is this view.
            return ((Fragment) object).getView() == view;
        }
    }
}
