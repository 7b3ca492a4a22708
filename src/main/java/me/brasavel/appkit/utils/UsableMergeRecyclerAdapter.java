package me.brasavel.appkit.utils;

import android.support.v7.widget.RecyclerView;

import me.brasavel.appkit.views.UsableRecyclerView;

/** A {@link MergeRecyclerAdapter} that also gives the app kit adapter showing a position. */
public class UsableMergeRecyclerAdapter extends MergeRecyclerAdapter {

    /** The adapter that shows the position, or null when it is not an app kit adapter. */
    public UsableRecyclerView.Adapter getUsableAdapterForPosition(int position) {
        RecyclerView.Adapter a = getAdapterForPosition(position);
        return a instanceof UsableRecyclerView.Adapter ? (UsableRecyclerView.Adapter) a : null;
    }
}
