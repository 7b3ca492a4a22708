package me.brasavel.appkit.b;

import android.support.v7.widget.RecyclerView;

import me.brasavel.appkit.utils.MergeRecyclerAdapter;
import me.brasavel.appkit.views.UsableRecyclerView;

/** {@link MergeRecyclerAdapter} under the app kit's short names. */
public class b extends MergeRecyclerAdapter {

    /** The adapter that shows the position. */
    public UsableRecyclerView.Adapter e(int position) {
        RecyclerView.Adapter a = getAdapterForPosition(position);
        return a instanceof UsableRecyclerView.Adapter ? (UsableRecyclerView.Adapter) a : null;
    }
}
