/*
 * Loads a list with one API request and shows it in a RecyclerView. onCreate sets the title and
 * starts LoaderFragment's loading, which leads to doLoadData. load runs the subclass's request. On
 * a result it replaces items, notifies the adapter and calls dataLoaded; on an error it passes the
 * message to onError. The adapter reads items directly, and request holds the call in flight so
 * onDestroy can cancel it.
 */
package sova.x.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.fragments.LoaderFragment;
import sova.api.ApiRequest2;
import sova.api.ResultListener;

/**
 * A menu screen that shows the list one request answers, one row an item, with LoaderFragment's loading and error
 * states. Subclasses give the request, the title and their rows.
 */
public abstract class RequestListFragment<T, H extends RecyclerView.ViewHolder> extends LoaderFragment {

    /**
     * Cleared and refilled on each result, never replaced by another list.
     */
    protected final ArrayList<T> items = new ArrayList<>();
    private final RecyclerView.Adapter<H> adapter = new RecyclerView.Adapter<H>() {
        @Override
        public H onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent);
        }

        @Override
        public void onBindViewHolder(H holder, int position) {
            bindHolder(holder, items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    };
    /**
     * Non-null only while a request is running, because both callbacks set it back to null.
     */
    private ApiRequest2 request;

    protected abstract int getTitleId();

    protected abstract ApiRequest2<? extends List<? extends T>> createRequest();

    protected abstract H createHolder(ViewGroup parent);

    protected abstract void bindHolder(H holder, T item);

    /**
     * Subclasses override this to lay rows out another way, such as a grid; the default is a
     * vertical list.
     */
    protected RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getTitleId());
        startLoading();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(createLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        return list;
    }

    @Override
    protected void doLoadData() {
        load(createRequest());
    }

    /**
     * The type parameter L ties the callback's result type to the request's, so items.addAll gets
     * a list of T.
     */
    private <L extends List<? extends T>> void load(ApiRequest2<L> listRequest) {
        request = listRequest.setCallback(new ResultListener<L>() {
            @Override
            public void onResult(L result) {
                request = null;
                // A null result leaves the list empty rather than keeping the old rows.
                items.clear();
                if (result != null) {
                    items.addAll(result);
                }
                adapter.notifyDataSetChanged();
                dataLoaded();
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                request = null;
                RequestListFragment.this.onError(error.message);
            }
        }).exec();
    }

    @Override
    public void onDestroy() {
        // Cancels only a request that is still in flight; a finished one has already set the field
        // back to null.
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }
}
