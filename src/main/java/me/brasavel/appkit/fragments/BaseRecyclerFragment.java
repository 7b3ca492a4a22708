package me.brasavel.appkit.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.views.UsableRecyclerView;
import sova.api.ApiRequest2;
import sova.x.R;
import sova.x.data.VKList;

/**
 * A screen with a list loaded page by page: loadPage(offset, count) asks for a page of perPage items
 * and ends with onDataLoaded(...) or onError(...). The first page comes with startLoading() (or a pull to
 * refresh), the next ones when the list is scrolled to its end (loadMore()). The items are in data.
 */
public abstract class BaseRecyclerFragment<T> extends LoaderFragment {

    protected final int perPage;
    /** The loaded items. */
    protected final ArrayList<T> data = new ArrayList<>();
    protected UsableRecyclerView list;
    protected SwipeRefreshLayout refreshLayout;
    /** Laid out for a tablet (smallest width 600dp or more). */
    protected boolean isTablet;
    /** The screen width in dp. */
    protected int screenWidth;
    /** The request of the page being loaded, or null. */
    protected ApiRequest2<?> currentRequest;
    /** A page is being loaded. */
    protected boolean loading;
    protected boolean hasMore;
    private boolean reloading;
    private boolean refreshEnabled = true;
    private int emptyTextRes;
    private TextView emptyView;
    private View footer;
    /** The layout the list sits in (its @id/list_container; a bar @id/container beside it), or 0. */
    private int contentLayout;
    private ViewGroup container;

    public BaseRecyclerFragment(int perPage) {
        this.perPage = perPage;
    }

    public BaseRecyclerFragment(int perPage, int emptyTextRes) {
        this(perPage);
        this.emptyTextRes = emptyTextRes;
    }

    /** Puts the list into this layout's @id/list_container; its @id/container is getContainer(). */
    protected void setContentLayout(int layoutRes) {
        contentLayout = layoutRes;
    }

    /** The content layout's @id/container (a bar beside the list), or null. */
    public ViewGroup getContainer() {
        return container;
    }

    /** A host that shows this screen's bar in its own place takes it from here; none by default. */
    public ViewGroup getListContainer(Context context) {
        return null;
    }

    /** Whether the next page loads when the list reaches its end. */
    public boolean isLoadMoreEnabled() {
        return true;
    }

    /** Whether pulling the list refreshes it. */
    public boolean isPullToRefreshEnabled() {
        return true;
    }

    /** Loads count items from offset; ends with onDataLoaded(...) or onError(...). */
    protected abstract void loadPage(int offset, int count);

    /** The adapter of the list, over data. */
    protected abstract RecyclerView.Adapter getRecyclerAdapter();

    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    /** The view shown below the list while the next page loads; null for none. */
    protected View onCreateFooterView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.appkit_load_more, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateConfiguration();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateConfiguration();
    }

    /** Reads the screen width and whether this is a tablet. */
    protected void updateConfiguration() {
        Configuration config = getResources().getConfiguration();
        screenWidth = config.screenWidthDp;
        isTablet = config.smallestScreenWidthDp >= 600;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        refreshLayout = new SwipeRefreshLayout(inflater.getContext());
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setEnabled(refreshEnabled && isPullToRefreshEnabled());
        FrameLayout frame = new FrameLayout(inflater.getContext());
        list = new UsableRecyclerView(inflater.getContext());
        list.setLayoutManager(createLayoutManager());
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!recyclerView.canScrollVertically(1)) {
                    loadMore();
                }
            }
        });
        frame.addView(list);
        emptyView = new TextView(inflater.getContext());
        emptyView.setGravity(Gravity.CENTER);
        if (emptyTextRes != 0) {
            emptyView.setText(emptyTextRes);
        }
        frame.addView(emptyView);
        footer = onCreateFooterView(inflater);
        if (footer != null) {
            footer.setVisibility(View.GONE);
            frame.addView(footer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        refreshLayout.addView(frame);
        updateList();
        if (contentLayout != 0) {
            View content = inflater.inflate(contentLayout, container, false);
            ((ViewGroup) content.findViewById(R.id.list_container)).addView(refreshLayout);
            this.container = (ViewGroup) content.findViewById(R.id.container);
            return content;
        }
        return refreshLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        list = null;
        refreshLayout = null;
        emptyView = null;
        footer = null;
        container = null;
    }

    @Override
    public void onDestroy() {
        if (currentRequest != null) {
            currentRequest.cancel();
            currentRequest = null;
        }
        super.onDestroy();
    }

    /** Loads the first page again; the loaded items are replaced when it comes. */
    @Override
    protected void doLoadData() {
        if (currentRequest != null) {
            currentRequest.cancel();
            currentRequest = null;
        }
        reloading = true;
        loading = true;
        loadPage(0, perPage);
    }

    @Override
    public void onRefresh() {
        doLoadData();
    }

    /** The list reached its end: loads the next page if there is one. */
    public void loadMore() {
        if (hasMore && !loading && isLoadMoreEnabled()) {
            loading = true;
            setVisible(footer, true);
            loadPage(data.size(), perPage);
        }
    }

    /** A page came: hasMore tells whether another one follows. */
    public void onDataLoaded(List<T> items, boolean hasMore) {
        if (reloading) {
            data.clear();
            reloading = false;
        }
        data.addAll(items);
        this.hasMore = hasMore;
        loading = false;
        currentRequest = null;
        setVisible(footer, false);
        refreshDone();
        dataLoaded();
        updateList();
    }

    /** A page came; more follow while fewer than its total are loaded. */
    public void onDataLoaded(VKList<T> items) {
        int loaded = (reloading ? 0 : data.size()) + items.size();
        onDataLoaded(items, items.hasMore() || (!items.isEmpty() && loaded < items.getTotal()));
    }

    /** All the items came at once. */
    public void onDataLoaded(List<T> items) {
        reloading = true;
        onDataLoaded(items, false);
    }

    @Override
    public void onError(ApiRequest2.ApiError error) {
        loading = false;
        reloading = false;
        currentRequest = null;
        setVisible(footer, false);
        refreshDone();
        if (loaded) {
            hasMore = false;
        } else {
            super.onError(error);
        }
    }

    /** The items changed: binds the adapter to the list or tells it to redraw. */
    public void updateList() {
        if (list == null) {
            return;
        }
        RecyclerView.Adapter adapter = getRecyclerAdapter();
        if (list.getAdapter() != adapter) {
            list.setAdapter(adapter);
        } else if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (emptyView != null) {
            setVisible(emptyView, loaded && adapter != null && adapter.getItemCount() == 0);
        }
    }

    /** Enables or disables pull to refresh. */
    public void setSwipeRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
        if (refreshLayout != null) {
            refreshLayout.setEnabled(enabled && isPullToRefreshEnabled());
        }
    }

    /** A refresh ended: hides the refresh indicator. */
    public void refreshDone() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /** Sets the text shown while the list is empty. */
    public void setEmptyText(int textRes) {
        emptyTextRes = textRes;
        if (emptyView != null) {
            emptyView.setText(textRes);
        }
    }
}
