package sova.x.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.widget.ArrayAdapter;
import android.widget.AdapterView;

import com.vk.common.cache.CacheManager;
import com.vk.core.util.Screen;
import com.vk.imageloader.view.VKCircleImageView;
import com.vk.navigation.Reloadable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.fragments.LoaderFragment;
import me.brasavel.appkit.views.NavigationSpinner;
import me.brasavel.appkit.views.UsableRecyclerView;
import sova.x.NewsEntry;
import sova.x.TimeUtils;

/**
 * A list of posts: one row per entry with the author's photo and name, the date and the text.
 * Pulling the list down calls onRefresh; scrolling near the end calls onLoadMore.
 * Paging: the first load and each next page go to loadData(offset, count), which answers with
 * onDataLoaded(entries, hasMore) (or LoaderFragment's onError). With a getCacheKey(), the first page
 * is kept in CacheManager and shown from there while the screen loads again.
 */
public abstract class PostListFragment extends LoaderFragment implements Reloadable {

    /** The number of entries loadData is asked for at a time. */
    protected static final int PAGE_SIZE = 20;

    protected UsableRecyclerView recyclerView;
    protected SwipeRefreshLayout refreshLayout;
    /** The toolbar's drop-down, once setNavigationAdapter put one there. */
    protected NavigationSpinner navigationSpinner;
    /** The rows shown, in order. */
    protected final ArrayList<NewsEntry> displayItems = new ArrayList<>();
    private final PostAdapter adapter = new PostAdapter();
    /** More pages follow the shown ones. */
    protected boolean hasMore;
    private boolean loadingPage;
    private int pageOffset;
    private Disposable cacheRead;

    /** Loads count entries from offset and answers with onDataLoaded; does nothing by default. */
    protected void loadData(int offset, int count) {
    }

    /** The key the first page is kept under, or null to keep none. */
    protected String getCacheKey() {
        return null;
    }

    @Override
    protected void a() {
        String key = getCacheKey();
        if (key != null && displayItems.isEmpty()) {
            cacheRead = CacheManager.<NewsEntry>get(key).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<NewsEntry>>() {
                @Override
                public void accept(List<NewsEntry> cached) {
                    if (displayItems.isEmpty() && !cached.isEmpty()) {
                        displayItems.addAll(cached);
                        updateList();
                        b();
                    }
                }
            });
        }
        requestPage(0);
    }

    /** Asks for the next page when there is one and none is loading. */
    protected void onLoadMore() {
        if (hasMore && !loadingPage) {
            requestPage(displayItems.size());
        }
    }

    private void requestPage(int offset) {
        loadingPage = true;
        pageOffset = offset;
        loadData(offset, PAGE_SIZE);
    }

    /** A page asked for with loadData: the first replaces the rows, a next one is added below. */
    public void onDataLoaded(List<NewsEntry> entries, boolean more) {
        loadingPage = false;
        hasMore = more;
        if (pageOffset == 0) {
            displayItems.clear();
            String key = getCacheKey();
            if (key != null) {
                CacheManager.put(key, entries);
            }
        }
        displayItems.addAll(entries);
        updateList();
        b();
    }

    @Override
    public void onError(CharSequence message) {
        loadingPage = false;
        super.onError(message);
    }

    /** Drops the rows and loads the first page again. */
    @Override
    public void reload() {
        displayItems.clear();
        hasMore = false;
        updateList();
        M();
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Shows a drop-down of the screen's sections in the toolbar; choosing one calls f_(position).
     */
    public void setNavigationAdapter(ArrayAdapter adapter) {
        if (I() == null || adapter == null) {
            return;
        }
        if (navigationSpinner == null) {
            navigationSpinner = new NavigationSpinner(I().getContext());
            I().addView(navigationSpinner);
            navigationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                private boolean first = true;

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner reports its initial selection once; only the user's choices count.
                    if (first) {
                        first = false;
                        return;
                    }
                    f_(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        navigationSpinner.setAdapter(adapter);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new UsableRecyclerView(inflater.getContext());
        final LinearLayoutManager manager = new LinearLayoutManager(inflater.getContext());
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (dy > 0 && manager.findLastVisibleItemPosition() >= displayItems.size() - 3) {
                    onLoadMore();
                }
            }
        });
        refreshLayout = new SwipeRefreshLayout(inflater.getContext());
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.addView(recyclerView);
        return refreshLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cacheRead != null) {
            cacheRead.dispose();
            cacheRead = null;
        }
        recyclerView = null;
        refreshLayout = null;
        navigationSpinner = null;
    }

    /** Inserts the rows of the given entries at position. */
    public void addDisplayItems(List<NewsEntry> entries, int position) {
        displayItems.addAll(position, entries);
    }

    /** Shows the current rows. */
    public void updateList() {
        adapter.notifyDataSetChanged();
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    private final class PostAdapter extends RecyclerView.Adapter<PostViewHolder> {
        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PostViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(PostViewHolder holder, int position) {
            holder.bind(displayItems.get(position));
        }

        @Override
        public int getItemCount() {
            return displayItems.size();
        }
    }

    /** A post row: author photo, name and date on top, the text below. */
    public static class PostViewHolder extends RecyclerView.ViewHolder {
        final VKCircleImageView photo;
        final TextView author;
        final TextView date;
        final TextView text;

        public PostViewHolder(ViewGroup parent) {
            super(new LinearLayout(parent.getContext()));
            LinearLayout column = (LinearLayout) itemView;
            column.setOrientation(LinearLayout.VERTICAL);
            column.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            column.setPadding(Screen.dp(12), Screen.dp(12), Screen.dp(12), Screen.dp(12));
            LinearLayout header = new LinearLayout(parent.getContext());
            header.setGravity(Gravity.CENTER_VERTICAL);
            photo = new VKCircleImageView(parent.getContext());
            header.addView(photo, new LinearLayout.LayoutParams(Screen.dp(40), Screen.dp(40)));
            LinearLayout names = new LinearLayout(parent.getContext());
            names.setOrientation(LinearLayout.VERTICAL);
            names.setPadding(Screen.dp(12), 0, 0, 0);
            author = new TextView(parent.getContext());
            date = new TextView(parent.getContext());
            names.addView(author);
            names.addView(date);
            header.addView(names);
            column.addView(header);
            text = new TextView(parent.getContext());
            text.setPadding(0, Screen.dp(8), 0, 0);
            column.addView(text);
        }

        public void bind(NewsEntry entry) {
            if (entry.author != null) {
                author.setText(entry.author.getName());
                photo.load(entry.author.getPhoto());
            } else {
                author.setText(null);
                photo.load((String) null);
            }
            date.setText(TimeUtils.formatDate(entry.time, itemView.getContext()));
            text.setText(entry.text);
        }
    }
}
