package me.brasavel.appkit.b;

import android.support.v7.widget.RecyclerView;

import me.brasavel.appkit.utils.MergeRecyclerAdapter;
import me.brasavel.appkit.views.UsableRecyclerView;

/** {@link MergeRecyclerAdapter} under the app kit's short names. */
public class b extends MergeRecyclerAdapter {

    /** Adds the adapter at the end. */
    public void a(UsableRecyclerView.Adapter adapter) {
        addAdapter(adapter);
    }

    /** Inserts the adapter at the index among the merged adapters. */
    public void a(int index, RecyclerView.Adapter adapter) {
        addAdapter(index, adapter);
    }

    /** The index of the adapter among the merged adapters. */
    public int c(RecyclerView.Adapter adapter) {
        return indexOf(adapter);
    }

    /** The list position of the adapter's first item. */
    public int a(RecyclerView.Adapter adapter) {
        return getOffset(adapter);
    }

    /** The position inside its adapter. */
    public int d(int position) {
        return getPositionInAdapter(position);
    }

    /** The adapter that shows the position. */
    public UsableRecyclerView.Adapter e(int position) {
        RecyclerView.Adapter a = getAdapterForPosition(position);
        return a instanceof UsableRecyclerView.Adapter ? (UsableRecyclerView.Adapter) a : null;
    }
}
