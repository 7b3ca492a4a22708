/*
 * Chains child adapters into one list in the order of the adapters list. A list position is found
 * by walking the adapters and subtracting each one's item count, and every per-item call goes to
 * the owning adapter with its inner position. View types are renumbered so that equal type numbers
 * from different adapters stay apart. Each child's change notices are shifted by that child's
 * current offset before being re-sent.
 */
package me.brasavel.appkit.utils;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.brasavel.appkit.views.UsableRecyclerView;

/**
 * Shows several adapters one after another in one list. View types are renumbered per adapter, and
 * each adapter's changes are passed on at its place in the list.
 */
public class MergeRecyclerAdapter extends UsableRecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Order here is list order: an adapter's items start after all items of the adapters before
     * it.
     */
    protected final List<RecyclerView.Adapter> adapters = new ArrayList<>();
    /**
     * Maps a merged view type to the adapter that reported it; onCreateViewHolder reads it back.
     */
    private final SparseArray<RecyclerView.Adapter> typeAdapters = new SparseArray<>();
    /**
     * Maps a merged view type to the adapter's own type number, which is passed to that adapter
     * when a holder is created.
     */
    private final SparseArray<Integer> typeInner = new SparseArray<>();
    /**
     * Per adapter, maps its own type numbers to merged ones; this and the two arrays above are
     * filled lazily by getItemViewType and never cleared.
     */
    private final Map<RecyclerView.Adapter, Map<Integer, Integer>> outerTypes = new HashMap<>();

    public void addAdapter(final RecyclerView.Adapter adapter) {
        addAdapter(adapters.size(), adapter);
    }

    /** Inserts the adapter at the index among the merged adapters (its items go before the next adapter's). */
    public void addAdapter(int index, final RecyclerView.Adapter adapter) {
        adapters.add(index, adapter);
        // The offset is looked up at each notice, not at registration, so it follows size changes
        // of the adapters before this one.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(getOffset(adapter) + positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(getOffset(adapter) + positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(getOffset(adapter) + positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                int offset = getOffset(adapter);
                // A range move is re-sent as single moves, item i going from offset+from+i to
                // offset+to+i; with offset 3, from 0, to 2 and one item this is notifyItemMoved(3,
                // 5).
                for (int i = 0; i < itemCount; i++) {
                    notifyItemMoved(offset + fromPosition + i, offset + toPosition + i);
                }
            }
        });
        // Inserting an adapter shifts the positions of every later item, so the whole list is
        // reported as changed.
        notifyDataSetChanged();
    }

    /** The index of the adapter among the merged adapters, -1 when it is not one of them. */
    public int indexOf(RecyclerView.Adapter adapter) {
        return adapters.indexOf(adapter);
    }

    /** The list position of the adapter's first item. */
    public int getOffset(RecyclerView.Adapter adapter) {
        // Sums the counts of the adapters before the given one; returns -1 when it is not among
        // them.
        int offset = 0;
        for (RecyclerView.Adapter a : adapters) {
            if (a == adapter) {
                return offset;
            }
            offset += a.getItemCount();
        }
        return -1;
    }

    /**
     * Returns null when position is at or past getItemCount().
     */
    public RecyclerView.Adapter getAdapterForPosition(int position) {
        for (RecyclerView.Adapter a : adapters) {
            if (position < a.getItemCount()) {
                return a;
            }
            position -= a.getItemCount();
        }
        return null;
    }

    /** The position inside the adapter that shows this list position. */
    public int getPositionInAdapter(int position) {
        // Empty adapters are passed over, since no position is below a count of 0. With counts 3
        // and 4, position 5 becomes 5 - 3 = 2 inside the second adapter; past the end the result
        // is -1.
        for (RecyclerView.Adapter a : adapters) {
            if (position < a.getItemCount()) {
                return position;
            }
            position -= a.getItemCount();
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (RecyclerView.Adapter a : adapters) {
            count += a.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        RecyclerView.Adapter adapter = getAdapterForPosition(position);
        int inner = adapter.getItemViewType(getPositionInAdapter(position));
        Map<Integer, Integer> types = outerTypes.get(adapter);
        if (types == null) {
            types = new HashMap<>();
            outerTypes.put(adapter, types);
        }
        // Merged types are numbered 0, 1, 2 in the order first seen: if adapter A first reports
        // type 5 it gets 0, and type 5 from adapter B then gets 1.
        Integer outer = types.get(inner);
        if (outer == null) {
            outer = typeAdapters.size();
            types.put(inner, outer);
            typeAdapters.put(outer, adapter);
            typeInner.put(outer, inner);
        }
        return outer;
    }

    @Override
    @SuppressWarnings("unchecked")
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return typeAdapters.get(viewType).onCreateViewHolder(parent, typeInner.get(viewType));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        getAdapterForPosition(position).onBindViewHolder(holder, getPositionInAdapter(position));
    }

    @Override
    public long getItemId(int position) {
        return getAdapterForPosition(position).getItemId(getPositionInAdapter(position));
    }

    @Override
    public int getImageCountForItem(int position) {
        RecyclerView.Adapter a = getAdapterForPosition(position);
        // Adapters that are not app kit adapters count as having no images, no URL and a span of
        // 1.
        return a instanceof UsableRecyclerView.Adapter ? ((UsableRecyclerView.Adapter) a).getImageCountForItem(getPositionInAdapter(position)) : 0;
    }

    @Override
    public String getImageURL(int position, int image) {
        RecyclerView.Adapter a = getAdapterForPosition(position);
        return a instanceof UsableRecyclerView.Adapter ? ((UsableRecyclerView.Adapter) a).getImageURL(getPositionInAdapter(position), image) : null;
    }

    @Override
    public int getSpanSize(int position) {
        RecyclerView.Adapter a = getAdapterForPosition(position);
        return a instanceof UsableRecyclerView.Adapter ? ((UsableRecyclerView.Adapter) a).getSpanSize(getPositionInAdapter(position)) : 1;
    }
}
