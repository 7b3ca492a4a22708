/*
 * Builds a preference list with item dividers, side padding on wide screens, and an optional
 * one-time highlight of the preference whose key arrives as the pref_to_highlight argument.
 * onCreateAdapter wraps the base adapter in PreferenceListAdapter, whose constructor finds the
 * position of that key. After preferences are bound, the list smooth-scrolls that item to the
 * center through CenterLayoutManager, and the adapter flashes it the first time it is bound.
 * Screen width and the tablet flag are read on attach and on configuration change. updateDividers
 * rebuilds the divider decoration and padding from them.
 */
package sova.x.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.core.util.Screen;

import me.brasavel.appkit.utils.Dimens;
import me.brasavel.appkit.views.DividerItemDecoration;

import sova.x.fragments.preference.PreferenceFragmentCompat;
import sova.x.ui.ItemDividerDecoration;
import sova.x.ui.MaterialSectionDividerPreference;
import sova.x.ui.adapter.DelegatingAdapter;
import sova.x.ui.recyclerview.ItemFlagsProvider;
import sova.x.ui.util.CommentHighlight;

public class MaterialPreferenceFragment extends PreferenceFragmentCompat
{
    /**
     * A linear layout manager whose smooth scrolls end with the target item centered rather than
     * just brought into view.
     */
    public static class CenterLayoutManager extends LinearLayoutManager {

        public CenterLayoutManager(Context context) {
            super(context);
        }

        public CenterLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public CenterLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                           int position) {
            CenterSmoothScroller centerSmoothScroller = new CenterSmoothScroller(recyclerView.getContext());
            centerSmoothScroller.setTargetPosition(position);
            startSmoothScroll(centerSmoothScroller);
        }

        private static final class CenterSmoothScroller extends LinearSmoothScroller {

            CenterSmoothScroller(Context context) {
                super(context);
            }

            // Scrolls so that the center of the view matches the center of the box
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // Returns how far to move the view so both centers meet. Example: box 0..1000 and
                // view 1200..1300 give 500 - 1250 = -750, moving the view 750 pixels toward the
                // start. snapPreference is ignored.
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
            }
        }

    }

    /**
     * An inner class because it reads and writes the fragment's highlight fields and reaches the
     * wrapped adapter's preferences.
     */
    private final class PreferenceListAdapter extends DelegatingAdapter implements ItemFlagsProvider
    {
        public PreferenceListAdapter(RecyclerView.Adapter wrapped) {
            super(wrapped);

            // Scans for the first preference with the highlight key. The cast assumes the wrapped
            // adapter is a PreferenceGroupAdapter, as onCreateAdapter supplies. If no key matches,
            // highlightPosition keeps its value, -1 initially.
            if(highlightKey!=null && !highlightKey.isEmpty()) {
                for (int i = 0; i < wrapped.getItemCount(); i++) {
                    Preference p = ((PreferenceGroupAdapter) wrapped).getItem(i);
                    if (highlightKey.equals(p.getKey())) {
                        highlightPosition = i;
                        break;
                    }
                }
            }
        }

        @Override
        public int getItemFlags(int position) {
            // Flag choice: the first item gets 2 on tablets and 1 otherwise, a category gets 2, an
            // item followed by a category or by nothing gets 4, and any other item gets 1. Example
            // on a phone for [Category, A, B, Category, C]: 1, 1, 4, 2, 4.
            int flags=0;
            Preference pr=getPreferenceAt(position), nextPr=getPreferenceAt(position+1);
            if(position==0 && isTablet)
                flags=2;
            else if(position==0)
                flags=1;
            else if(pr instanceof PreferenceCategory)
                flags=2;
            else if((nextPr instanceof PreferenceCategory) || nextPr==null)
                flags=4;
            else
                flags=1;

            return flags;
        }

        /**
         * Returns null outside 0..count-1, so callers can probe position+1 past the last item
         * safely.
         */
        public Preference getPreferenceAt(int position){
            if(position< getItemCount() && position >= 0)
                return ((PreferenceGroupAdapter)wrapped).getItem(position);
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            super.onBindViewHolder(viewHolder, i);

            View view = viewHolder.itemView;
            // highlightShown is never reset, so the flash happens once per fragment instance even
            // if the row is rebound while scrolling.
            if(i == highlightPosition && !highlightShown) {
                CommentHighlight.highlight(view);
                highlightShown = true;
            }
        }
    }

    protected PreferenceListAdapter adapter=null;
    private ItemDividerDecoration dividerDecoration;
    protected int screenWidthDp;
    protected boolean isTablet;
    /**
     * Empty means no highlight, and is also the fallback when the argument is absent.
     */
    private String highlightKey = "";
    /**
     * -1 means no matching preference was found.
     */
    private int highlightPosition = -1;
    private boolean highlightShown = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Screen metrics need resources and the activity, which are available from attach onward.
        updateScreenMetrics();
    }

    private void updateScreenMetrics(){
        screenWidthDp = getResources().getConfiguration().screenWidthDp;
        isTablet = Screen.isTablet(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires arguments to be set. A missing key keeps the empty default.
        highlightKey = getArguments().getString("pref_to_highlight", highlightKey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setScrollBarStyle(RecyclerView.SCROLLBARS_OUTSIDE_OVERLAY);
        updateDividers();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateScreenMetrics();
        updateDividers();
    }

    @Override
    protected final void onBindPreferences() {
        super.onBindPreferences();
        updateDividers();

        // The scroll waits 500 ms after binding. The null checks cover the view being torn down
        // during the delay. Passing a null state is fine because CenterLayoutManager does not read
        // it.
        if(highlightPosition >= 0) {
            getListView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    RecyclerView list = getListView();
                    if(list == null || list.getLayoutManager() == null)
                        return;
                    list.getLayoutManager().smoothScrollToPosition(list, null, highlightPosition);
                }
            }, 500);
        }
    }

    private void updateDividers(){
        // Does nothing until the list's adapter is a PreferenceListAdapter; onBindPreferences
        // calls this again once it is.
        if(!(getListView().getAdapter() instanceof ItemFlagsProvider))
            return;
        // The old decoration is removed before a new one is added, so repeated calls from binding
        // and configuration changes don't stack dividers.
        getListView().removeItemDecoration(dividerDecoration);
        this.dividerDecoration = new ItemDividerDecoration(getListView(), screenWidthDp<924);
        dividerDecoration.setPaddings(Dimens.dp(2f), Dimens.dp(3), Dimens.dp(8), 0);
        getListView().addItemDecoration(dividerDecoration);
        int pad;
        // Below 924dp there is no side padding. Above it, half the extra width is used, at least
        // 16dp: at 1280dp, w = 356 and each side gets dp(178); at 940dp, w/2 = 8, raised to
        // dp(16).
        if(screenWidthDp>=924) {
            int w = screenWidthDp - 924;
            pad = Dimens.dp(Math.max(16, w / 2));
        }else{
            pad=0;
        }
        getListView().setPadding(pad, 0, pad, 0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.dividerDecoration=null;
    }

    @Override
    public final RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView rv= super.onCreateRecyclerView(inflater, container, savedInstanceState);
        // Draws a 0.5dp translucent line between rows, filtered per position. The filter needs
        // adapter, which onCreateAdapter sets.
        DividerItemDecoration div=new DividerItemDecoration(new ColorDrawable(0x26000000), Dimens.dp(0.5f));
        div.setItemFilter(new DividerItemDecoration.DividerFilter() {
            @Override
            public boolean shouldShowDivider(int position) {
                Preference pr = adapter.getPreferenceAt(position);
                Preference nextPr = adapter.getPreferenceAt(position+1);
                // No divider under a category, or above a category or a section divider
                // preference.
                return !(pr instanceof PreferenceCategory) && !(nextPr instanceof PreferenceCategory) && !(nextPr instanceof MaterialSectionDividerPreference);
            }
        });
        rv.addItemDecoration(div);
        return rv;
    }

    @Override
    public final RecyclerView.LayoutManager onCreateLayoutManager() {
        // Makes every smooth scroll, including the highlight scroll, center its target.
        return new CenterLayoutManager(getActivity());
    }

    @Override
    protected final RecyclerView.Adapter onCreateAdapter(PreferenceScreen screen) {
        // Kept in the field so the divider filter and flag logic can look up preferences by
        // position.
        adapter=new PreferenceListAdapter(super.onCreateAdapter(screen));
        return adapter;
    }
}
