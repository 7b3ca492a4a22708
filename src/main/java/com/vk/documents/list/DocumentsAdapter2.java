/*
 * Adapts a list of documents to a RecyclerView and can add a loading row after the last document.
 * Callers fill the list with setItems or addItems and shrink it with removeItem, removeItemAt or
 * clear. They toggle setLoading while a page is fetched. Each change sends the matching notify
 * call so the view updates. The view type comes from the position alone: below items.size() it is
 * a document row, and at items.size() it is the loading row, which exists only while loading is
 * true.
 */
package com.vk.documents.list;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import sova.api.Document;
import sova.x.R;
import sova.x.fragments.documents.DocumentActionListener;
import sova.x.fragments.documents.DocumentsListFragment;

/**
 * The rows of DocumentsListFragment2: one document row each (a click opens it, a long click offers its
 * menu, through the listener), then a loading row while the next page comes. totalCount is the size
 * of the whole list on the server.
 */
public class DocumentsAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_DOCUMENT = 0;
    private static final int TYPE_LOADING = 1;

    private final DocumentActionListener listener;
    private final ArrayList<Document> items = new ArrayList<>();
    /**
     * While true, getItemCount reports one extra row at the end for the loading indicator.
     */
    private boolean loading;
    /**
     * Only stored for callers; it plays no part in the row count.
     */
    private int totalCount;

    public DocumentsAdapter2(DocumentActionListener listener) {
        this.listener = listener;
    }

    public void setLoading(boolean loading) {
        // Notifies only on a real change, so repeated calls with the same value redraw nothing.
        if (this.loading != loading) {
            this.loading = loading;
            notifyDataSetChanged();
        }
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Returns the live list, so changes made through it send no notification.
     */
    public List<Document> getItems() {
        return items;
    }

    public void addItems(List<Document> docs) {
        // Inserted rows start at the old size: 10 documents plus 5 new ones gives positions 10 to
        // 14, ahead of any loading row.
        int start = items.size();
        items.addAll(docs);
        notifyItemRangeInserted(start, docs.size());
    }

    public void setItems(List<Document> docs) {
        items.clear();
        items.addAll(docs);
        notifyDataSetChanged();
    }

    public void removeItemAt(int index) {
        items.remove(index);
        notifyItemRemoved(index);
    }

    public void removeItem(Document document) {
        // Finds the first equal document; a document not in the list is ignored.
        int index = items.indexOf(document);
        if (index >= 0) {
            removeItemAt(index);
        }
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size() + (loading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? TYPE_DOCUMENT : TYPE_LOADING;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOADING) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.appkit_load_more, parent, false)) {
            };
        }
        return new DocumentsListFragment.DocumentViewHolder(parent.getContext(), listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The loading row has nothing to bind, so only document holders get an item.
        if (holder instanceof DocumentsListFragment.DocumentViewHolder) {
            ((DocumentsListFragment.DocumentViewHolder) holder).setItem(items.get(position));
        }
    }
}
