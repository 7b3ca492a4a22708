/*
 * Backs a horizontal tab strip: each Tab carries a title resource, a stable id and a supplier of
 * its fragment. Rows are TabHolders wired for taps through ItemClickAdapter, and each is given the
 * shared Metrics object.
 */
package com.vk.attachpicker.adapter;

import android.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.vk.attachpicker.holder.TabHolder;
import sova.x.functions.FragmentSupplier;

import java.util.ArrayList;

public final class TabAdapter extends ItemClickAdapter {

    public static final class Tab {
        public boolean selected;
        public final int itemId;
        public final int titleRes;
        public final FragmentSupplier<Fragment> fragmentFactory;
        public boolean marked;

        public Tab(int titleRes, int itemId,
                   FragmentSupplier<Fragment> fragmentFactory) {
            this.titleRes = titleRes;
            this.itemId = itemId;
            this.fragmentFactory = fragmentFactory;
            this.marked = false;
        }

        // The flag only selects this constructor; the tab is always marked.
        public Tab(boolean flag, int titleRes, int itemId,
                   FragmentSupplier<Fragment> fragmentFactory) {
            this(titleRes, itemId, fragmentFactory);
            this.marked = true;
        }
    }

    /**
     * Passed unchanged to every TabHolder this adapter creates.
     */
    private final Metrics spinnerAdapter;

    public interface Metrics {
        int getCount();

        float getAspectRatio();
    }

    private final ArrayList<Tab> tabs = new ArrayList<Tab>();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TabHolder) holder).bind(tabs.get(position));
    }

    {
        // Ids come from Tab.itemId, so each tab needs a distinct itemId or RecyclerView will treat
        // two tabs as the same row.
        setHasStableIds(true);
    }

    public TabAdapter(Metrics spinnerAdapter) {
        this.spinnerAdapter = spinnerAdapter;
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    @Override
    public long getItemId(int position) {
        return tabs.get(position).itemId;
    }

    /**
     * Appends without checking for duplicates. Calling it twice with the same list shows every tab
     * twice.
     */
    public void addTabs(ArrayList<Tab> items) {
        tabs.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list. Changes made through it, such as moving the selected flag, need a
     * notify call on the adapter before they show.
     */
    public ArrayList<Tab> getTabs() {
        return tabs;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one view type, so every row is a TabHolder.
        return (TabHolder) withClickListener(new TabHolder(parent.getContext(), spinnerAdapter));
    }
}
