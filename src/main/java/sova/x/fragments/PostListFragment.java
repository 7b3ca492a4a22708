package sova.x.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import android.widget.ArrayAdapter;
import android.widget.AdapterView;

import com.vk.common.cache.CacheManager;
import com.vk.navigation.Reloadable;
import com.vk.newsfeed.NewsFooterItem;
import com.vk.sharing.Sharing;
import com.vk.sharing.action.ActionsInfoFactory;
import com.vk.sharing.attachment.AttachmentInfoFactory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.brasavel.appkit.fragments.LoaderFragment;
import me.brasavel.appkit.views.NavigationSpinner;
import me.brasavel.appkit.views.UsableRecyclerView;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.app.cache.FeedCache;
import sova.app.ui.posts.AttachmentContainerItem;
import sova.app.ui.posts.AttachmentsItem;
import sova.app.ui.posts.FeedItem;
import sova.app.ui.posts.PostHeaderItem;
import sova.app.ui.posts.PostTextItem;
import sova.x.NewsEntry;
import sova.x.R;
import sova.x.ReportContentActivity;
import sova.x.api.newsfeed.AddBanRequest;
import sova.x.api.wall.DeleteRequest;
import sova.x.attachments.Attachment;
import sova.x.attachments.AttachmentParser;
import sova.x.attachments.BaseAttachment;
import sova.x.auth.AuthCheck;
import sova.x.auth.AuthSession;
import sova.x.data.PostInteract;
import sova.x.ui.ItemDividerDecoration;
import sova.x.ui.recyclerview.ItemFlagsProvider;

/**
 * A list of posts, each shown as a card of rows (FeedItem): its header (author, date, menu), its text, its thumbs
 * (AttachmentsItem), its other attachments (AttachmentContainerItem) and its footer (NewsFooterItem: likes, comments,
 * shares). A tap on the header or the text opens the post; a like, a comment or a hide elsewhere reaches the list
 * through the POST_UPDATED broadcast and NewsItemCallback.
 * prepareFeedItems may change an entry's rows; shouldIncludeEntry leaves entries out.
 * Paging: the first load (loadData(), a pull to refresh, reload()) and each next page go to
 * doLoadData(offset, count), which answers with onDataLoaded(entries, hasMore) (or LoaderFragment's
 * onError). While the preloader is on, the page after the shown ones is loaded ahead into
 * preloadedData and shown when the list reaches its end. With a getCacheKey(), the first page is
 * kept in CacheManager and shown from there while the screen loads again. The screen loads by itself
 * once its view exists, unless its arguments say "no_autoload".
 */
public abstract class PostListFragment extends LoaderFragment implements Reloadable, NewsItemCallback {

    /** The number of entries doLoadData is asked for at a time. */
    protected static final int PAGE_SIZE = 20;
    /** Longer texts show cut in the list (their text row expands to the whole text). */
    private static final int SHORT_TEXT_LENGTH = 400;

    protected UsableRecyclerView list;
    protected SwipeRefreshLayout refreshLayout;
    /** The toolbar's drop-down, once setNavigationAdapter put one there. */
    protected NavigationSpinner navigationSpinner;
    /** The loaded entries, in order. */
    protected final ArrayList<NewsEntry> data = new ArrayList<>();
    /** The page after the shown ones, loaded ahead. */
    protected final ArrayList<NewsEntry> preloadedData = new ArrayList<>();
    /** The rows shown, in order: the rows of each shown entry. */
    protected final ArrayList<FeedItem> displayItems = new ArrayList<>();
    /** Loads the next page ahead while on (c() tells, b(on) sets). */
    protected final Preloader preloader = new Preloader();
    /** The running load request; prepareLoading() and the screen's end cancel it. */
    protected ApiRequest2 request;
    /** Shown in place of the list while it is empty; its @id/empty_text says why. */
    protected View emptyView;
    /** More pages follow the shown ones. */
    protected boolean hasMore;
    private final PostAdapter adapter = new PostAdapter();
    private boolean loadingPage;
    private boolean preloading;
    /** The list reached its end while the next page was still loading ahead. */
    private boolean showWhenPreloaded;
    private boolean preloadedMore;
    private boolean refreshing;
    private boolean refreshEnabled = true;
    private int pageOffset;
    private CharSequence emptyMessage;
    private Disposable cacheRead;
    /** A post changed elsewhere (liked, commented): its rows show the new state. */
    private final BroadcastReceiver postUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int ownerId = intent.getIntExtra("owner_id", 0);
            int postId = intent.getIntExtra("post_id", 0);
            for (NewsEntry e : data) {
                if (e.ownerId == ownerId && e.postId == postId) {
                    if (intent.hasExtra("liked")) {
                        e.setFlag(NewsEntry.FLAG_LIKED, intent.getBooleanExtra("liked", false));
                        e.numLikes = intent.getIntExtra("likes", e.numLikes);
                    }
                    if (intent.hasExtra("comments")) {
                        e.numComments = intent.getIntExtra("comments", e.numComments);
                    }
                    updateEntry(e, false);
                }
            }
        }
    };

    /** Loads count entries from offset and answers with onDataLoaded; does nothing by default. */
    protected void doLoadData(int offset, int count) {
    }

    /** The key the first page is kept under, or null to keep none. */
    protected String getCacheKey() {
        return null;
    }

    /** Where the posts of this list are opened from (the referrer of the post screen's statistics). */
    public String getRef() {
        return null;
    }

    /** The statistics section this list belongs to. */
    public String getSectionName() {
        return null;
    }

    /** Whether an entry gets rows. */
    protected boolean shouldIncludeEntry(NewsEntry entry) {
        return true;
    }

    /** The rows an entry shows as, given its header and text rows; returns the rows to show. */
    protected List<FeedItem> prepareFeedItems(NewsEntry entry, List<FeedItem> rows) {
        return rows;
    }

    /** A page was shown; refresh: it is the first one. */
    protected void onItemsLoaded(List<NewsEntry> entries, boolean refresh) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getApplicationContext().registerReceiver(postUpdated, new IntentFilter("com.vkontakte.android.POST_UPDATED"),
                "sova.x.permission.ACCESS_DATA", null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!loaded && !loadingPage && (getArguments() == null || !getArguments().getBoolean("no_autoload"))) {
            loadData();
        }
    }

    /** Loads the first page, showing the progress meanwhile. */
    public void loadData() {
        startLoading();
    }

    @Override
    protected void doLoadData() {
        String key = getCacheKey();
        if (key != null && data.isEmpty()) {
            cacheRead = CacheManager.<NewsEntry>get(key).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<NewsEntry>>() {
                @Override
                public void accept(List<NewsEntry> cached) {
                    if (data.isEmpty() && !cached.isEmpty()) {
                        addEntries(cached, displayItems.size());
                        updateList();
                        dataLoaded();
                    }
                }
            });
        }
        requestPage(0, false);
    }

    /** Pulling the list down loads the first page again. */
    @Override
    public void onRefresh() {
        refreshing = true;
        prepareLoading();
        doLoadData();
    }

    /** A pull to refresh is loading. */
    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
        if (refreshLayout != null) {
            refreshLayout.setEnabled(enabled);
        }
    }

    /** The list reached its end: shows the page loaded ahead, or asks for the next one. */
    protected void onLoadMore() {
        if (preloading) {
            showWhenPreloaded = true;
        } else if (!preloadedData.isEmpty()) {
            showPreloaded();
        } else if (hasMore && !loadingPage) {
            requestPage(data.size(), false);
        }
    }

    /** A new load is starting: the running request is cancelled, its answer would be stale. */
    protected void prepareLoading() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    private void requestPage(int offset, boolean ahead) {
        loadingPage = true;
        preloading = ahead;
        showWhenPreloaded = false;
        pageOffset = offset;
        doLoadData(offset, PAGE_SIZE);
    }

    private void preloadNext() {
        if (hasMore && preloader.isEnabled() && preloadedData.isEmpty() && !loadingPage) {
            requestPage(data.size(), true);
        }
    }

    private void showPreloaded() {
        ArrayList<NewsEntry> page = new ArrayList<>(preloadedData);
        preloadedData.clear();
        hasMore = preloadedMore;
        addEntries(page, displayItems.size());
        updateList();
        onItemsLoaded(page, false);
        preloadNext();
    }

    /** A page asked for with doLoadData: the first replaces the rows, a next one is added below. */
    public void onDataLoaded(List<NewsEntry> entries, boolean more) {
        loadingPage = false;
        request = null;
        if (preloading) {
            preloading = false;
            preloadedData.clear();
            preloadedData.addAll(entries);
            preloadedMore = more;
            if (showWhenPreloaded) {
                showWhenPreloaded = false;
                showPreloaded();
            }
            return;
        }
        refreshing = false;
        hasMore = more;
        boolean first = pageOffset == 0;
        if (first) {
            data.clear();
            displayItems.clear();
            preloadedData.clear();
            String key = getCacheKey();
            if (key != null) {
                CacheManager.put(key, entries);
            }
        }
        addEntries(entries, displayItems.size());
        updateList();
        dataLoaded();
        onItemsLoaded(entries, first);
        preloadNext();
    }

    @Override
    public void onError(CharSequence message) {
        loadingPage = false;
        refreshing = false;
        request = null;
        if (preloading) {
            // The page loaded ahead failed: the list stays, the end of the list asks again.
            preloading = false;
            showWhenPreloaded = false;
            return;
        }
        super.onError(message);
    }

    /** Drops the rows and loads the first page again. */
    @Override
    public void reload() {
        prepareLoading();
        data.clear();
        preloadedData.clear();
        displayItems.clear();
        hasMore = false;
        updateList();
        loadData();
    }

    /** Shows the given entries (all there are) in place of the loaded ones. */
    public void setData(List<NewsEntry> entries) {
        data.clear();
        preloadedData.clear();
        displayItems.clear();
        hasMore = false;
        loaded = true;
        addEntries(entries, 0);
        updateList();
    }

    /** Takes a post out of the list with its rows. */
    public void removePost(NewsEntry post) {
        for (Iterator<NewsEntry> it = data.iterator(); it.hasNext(); ) {
            NewsEntry e = it.next();
            if (e.ownerId == post.ownerId && e.postId == post.postId) {
                it.remove();
            }
        }
        FeedItem.ItemKey key = FeedItem.createKey(post);
        for (Iterator<FeedItem> it = displayItems.iterator(); it.hasNext(); ) {
            if (it.next().layoutKey.equals(key)) {
                it.remove();
            }
        }
        updateList();
    }

    /** Takes the posts of this author or community out of the list (its news are hidden). */
    public void removeSource(int ownerId) {
        for (NewsEntry e : new ArrayList<>(data)) {
            if (e.ownerId == ownerId) {
                removePost(e);
            }
        }
    }

    @Override
    public void showMessage(int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
    }

    /** The entry's rows are built again from its current state. */
    @Override
    public void updateEntry(NewsEntry entry, boolean animate) {
        FeedItem.ItemKey key = FeedItem.createKey(entry);
        int first = -1;
        for (Iterator<FeedItem> it = displayItems.iterator(); it.hasNext(); ) {
            FeedItem row = it.next();
            if (row.layoutKey.equals(key)) {
                if (first < 0) {
                    first = displayItems.indexOf(row);
                }
                it.remove();
            }
        }
        if (first >= 0) {
            List<FeedItem> entryRows = prepareFeedItems(entry, buildFeedItems(getActivity(), entry, getRef()));
            if (entryRows != null) {
                displayItems.addAll(first, entryRows);
            }
            updateList();
        }
    }

    @Override
    public void updateRange(int startPos, int count) {
        adapter.notifyItemRangeChanged(startPos, count);
    }

    /** A new post (the user's own) goes on top. */
    @Override
    public void addEntry(NewsEntry entry) {
        data.add(0, entry);
        ArrayList<NewsEntry> one = new ArrayList<>();
        one.add(entry);
        addDisplayItems(one, 0);
        updateList();
    }

    @Override
    public void removeEntry(NewsEntry entry) {
        removePost(entry);
    }

    @Override
    public void repostEntry(NewsEntry entry) {
        shareEntry(entry);
    }

    @Override
    public void shareEntry(NewsEntry entry) {
        if (AuthCheck.check(getActivity())) {
            Sharing.from(getActivity()).withAttachment(AttachmentInfoFactory.fromPost(entry)).withActions(ActionsInfoFactory.forPost(entry)).share();
        }
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public String getTitle() {
        return String.valueOf(getActivity().getTitle());
    }

    /** The adapter position of the row at this index of displayItems (the rows come first). */
    public int toAdapterPosition(int index) {
        return index;
    }

    /** The text shown while the list is empty. */
    public void showEmptyMessage(CharSequence message) {
        emptyMessage = message;
        if (emptyView != null) {
            ((TextView) emptyView.findViewById(R.id.empty_text)).setText(message);
        }
    }

    /**
     * The menu of a post's "more" button, at anchor: hide the post from the list (hideable) or all news of its author
     * (newsfeed.addBan; the author's posts leave the list and FeedCache's feed, which a reopened news tab shows), delete it (deletable:
     * wall.delete; the post leaves the list and FeedCache's feed when that succeeded) and, for another user's post, report it
     * (ReportContentActivity). A hidden or deleted post leaves the host's list through callback.removeEntry.
     * editable: no screen edits a post yet, so it offers nothing.
     */
    public static void showPostMenu(View anchor, final NewsEntry entry, final NewsItemCallback callback, boolean hideable, boolean deletable, boolean editable) {
        final Context context = anchor.getContext();
        PopupMenu menu = new PopupMenu(context, anchor);
        if (hideable) {
            menu.getMenu().add(0, R.id.content_hide, 0, R.string.post_hide);
        }
        if (hideable && entry.author != null && !AuthSession.isCurrentUser(entry.ownerId)) {
            menu.getMenu().add(0, R.id.hide, 0, context.getString(R.string.hide_user_news, entry.author.getName()));
        }
        if (deletable) {
            menu.getMenu().add(0, R.id.delete, 0, R.string.delete);
        }
        if (!AuthSession.isCurrentUser(entry.ownerId)) {
            menu.getMenu().add(0, R.id.report, 0, R.string.report_content);
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.content_hide) {
                    if (callback != null) {
                        callback.removeEntry(entry);
                    }
                } else if (item.getItemId() == R.id.hide) {
                    new AddBanRequest(entry.ownerId, entry.source, entry.trackCode).setCallback(new ResultListener<Object>() {
                        @Override
                        public void onResult(Object result) {
                            FeedCache.removeEntries(entry.ownerId, 0);
                            if (callback instanceof PostListFragment) {
                                ((PostListFragment) callback).removeSource(entry.ownerId);
                            } else if (callback != null) {
                                callback.removeEntry(entry);
                            }
                        }

                        @Override
                        public void onError(ApiRequest2.ApiError error) {
                            Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show();
                        }
                    }).exec();
                } else if (item.getItemId() == R.id.delete) {
                    new DeleteRequest(entry.ownerId, entry.postId, 0).setCallback(new ResultListener<Object>() {
                        @Override
                        public void onResult(Object result) {
                            FeedCache.removeEntries(entry.ownerId, entry.postId);
                            if (callback != null) {
                                callback.removeEntry(entry);
                            }
                        }

                        @Override
                        public void onError(ApiRequest2.ApiError error) {
                            Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show();
                        }
                    }).exec();
                } else if (item.getItemId() == R.id.report) {
                    context.startActivity(new Intent(context, ReportContentActivity.class).putExtra("itemID", entry.postId)
                            .putExtra("ownerID", entry.ownerId).putExtra("type", "wall"));
                }
                return true;
            }
        });
        menu.show();
    }

    /** The list's decoration: the rows of each post drawn as one card (a row above them, toAdapterPosition, is one of its own). */
    protected ItemDividerDecoration createListConfig() {
        return new ItemDividerDecoration(list, new ItemFlagsProvider() {
            @Override
            public int getItemFlags(int position) {
                int first = toAdapterPosition(0);
                return position < first ? 6 : adapter.getItemFlags(position - first);
            }
        }, false);
    }

    public void scrollToTop() {
        if (list != null) {
            list.scrollToPosition(0);
        }
    }

    /**
     * Shows a drop-down of the screen's sections in the toolbar; choosing one calls onNavigationItemSelected(position).
     */
    public void setNavigationAdapter(ArrayAdapter adapter) {
        if (getToolbar() == null || adapter == null) {
            return;
        }
        if (navigationSpinner == null) {
            navigationSpinner = new NavigationSpinner(getToolbar().getContext());
            getToolbar().addView(navigationSpinner);
            navigationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                private boolean first = true;

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner reports its initial selection once; only the user's choices count.
                    if (first) {
                        first = false;
                        return;
                    }
                    onNavigationItemSelected(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        navigationSpinner.setAdapter(adapter);
    }

    /** The list's layout manager. */
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    /** What the list shows: the posts' rows. */
    protected RecyclerView.Adapter getRecyclerAdapter() {
        return adapter;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new UsableRecyclerView(inflater.getContext());
        final RecyclerView.LayoutManager manager = createLayoutManager();
        list.setLayoutManager(manager);
        list.setAdapter(getRecyclerAdapter());
        list.addItemDecoration(createListConfig());
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (dy > 0 && manager instanceof LinearLayoutManager
                        && ((LinearLayoutManager) manager).findLastVisibleItemPosition() >= toAdapterPosition(displayItems.size()) - 3) {
                    onLoadMore();
                }
            }
        });
        refreshLayout = new SwipeRefreshLayout(inflater.getContext());
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setEnabled(refreshEnabled);
        refreshLayout.addView(list);
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.addView(refreshLayout);
        emptyView = inflater.inflate(R.layout.appkit_empty, frame, false);
        frame.addView(emptyView);
        if (emptyMessage != null) {
            showEmptyMessage(emptyMessage);
        }
        updateEmptyView();
        return frame;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cacheRead != null) {
            cacheRead.dispose();
            cacheRead = null;
        }
        list = null;
        refreshLayout = null;
        navigationSpinner = null;
        emptyView = null;
    }

    @Override
    public void onDestroy() {
        prepareLoading();
        getActivity().getApplicationContext().unregisterReceiver(postUpdated);
        super.onDestroy();
    }

    /** Inserts the rows of the given entries at this row position. */
    public void addDisplayItems(List<NewsEntry> entries, int position) {
        ArrayList<FeedItem> rows = new ArrayList<>();
        for (NewsEntry entry : entries) {
            if (shouldIncludeEntry(entry)) {
                List<FeedItem> entryRows = prepareFeedItems(entry, buildFeedItems(getActivity(), entry, getRef()));
                if (entryRows != null) {
                    rows.addAll(entryRows);
                }
            }
        }
        displayItems.addAll(Math.min(position, displayItems.size()), rows);
    }

    private void addEntries(List<NewsEntry> entries, int position) {
        data.addAll(entries);
        addDisplayItems(entries, position);
    }

    /**
     * An entry's rows: its header, its text when it has one (cut when long), its thumbs in one block, each other
     * attachment that shows a view, and its footer.
     */
    public static List<FeedItem> buildFeedItems(Context context, NewsEntry entry, String ref) {
        ArrayList<FeedItem> rows = new ArrayList<>();
        PostInteract interact = new PostInteract(ref, entry);
        rows.add(new PostHeaderItem(entry));
        if (!TextUtils.isEmpty(entry.text)) {
            CharSequence text = entry.parseText(entry.text, true);
            if (text.length() > SHORT_TEXT_LENGTH) {
                text = TextUtils.concat(text.subSequence(0, SHORT_TEXT_LENGTH), "…");
            }
            rows.add(new PostTextItem(entry.postId, entry.type, text, entry.text, false, false, interact, false));
        }
        // sized again: a post handed to another screen comes without the sizes of its images
        AttachmentParser.arrange(entry.attachments);
        ArrayList<BaseAttachment> thumbs = new ArrayList<>();
        for (Attachment a : entry.attachments) {
            if (a instanceof BaseAttachment) {
                thumbs.add((BaseAttachment) a);
            }
        }
        if (!thumbs.isEmpty()) {
            rows.add(new AttachmentsItem(entry, thumbs, TextUtils.isEmpty(entry.text), ref, null, interact));
        }
        for (Attachment a : entry.attachments) {
            if (!(a instanceof BaseAttachment) && a.getViewForList(context, null) != null) {
                rows.add(new AttachmentContainerItem(entry, a));
            }
        }
        rows.add(new NewsFooterItem(entry, true, ref != null ? ref : ""));
        return rows;
    }

    /** A new view for rows of this view type (FeedItem.getViewType()). */
    public static View createRowView(Context context, int viewType) {
        View view;
        if (viewType == 1) {
            view = NewsFooterItem.createView(context);
        } else if (viewType == 2) {
            view = PostTextItem.createView(context, false);
        } else if (viewType == 5) {
            view = AttachmentsItem.createContainer(context);
        } else if (viewType == 8) {
            view = AttachmentContainerItem.createView(context);
        } else {
            view = PostHeaderItem.createView(context);
        }
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return view;
    }

    /** Shows the current rows. */
    public void updateList() {
        adapter.notifyDataSetChanged();
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        updateEmptyView();
    }

    private void updateEmptyView() {
        setVisible(emptyView, loaded && displayItems.isEmpty());
    }

    /** Loads the next page ahead while on. */
    public static final class Preloader {
        private boolean on = true;

        /** Whether the next page is loaded ahead. */
        public boolean isEnabled() {
            return on;
        }

        /** Turns loading ahead on or off. */
        public void setEnabled(boolean on) {
            this.on = on;
        }
    }

    private final class PostAdapter extends RecyclerView.Adapter<PostViewHolder> implements ItemFlagsProvider {
        @Override
        public int getItemViewType(int position) {
            return displayItems.get(position).getViewType();
        }

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PostViewHolder(createRowView(parent.getContext(), viewType));
        }

        @Override
        public void onBindViewHolder(PostViewHolder holder, int position) {
            holder.bind(displayItems.get(position), position);
        }

        @Override
        public int getItemCount() {
            return displayItems.size();
        }

        /** A post's rows are one card: 2 opens it, 4 closes it, 6 is a one-row card, 1 a middle row. */
        @Override
        public int getItemFlags(int position) {
            FeedItem row = displayItems.get(position);
            boolean opens = position == 0 || !row.layoutKey.equals(displayItems.get(position - 1).layoutKey);
            boolean closes = position == displayItems.size() - 1 || !row.layoutKey.equals(displayItems.get(position + 1).layoutKey);
            return opens && closes ? 6 : opens ? 2 : closes ? 4 : 1;
        }
    }

    /** Opens the post the row belongs to. */
    void openPost(FeedItem row) {
        for (NewsEntry e : data) {
            if (FeedItem.createKey(e).equals(row.layoutKey)) {
                new PostViewFragment.Builder(e).setReferrer(getRef()).go(getActivity());
                return;
            }
        }
    }

    /** A row of a post. */
    public class PostViewHolder extends UsableRecyclerView.ViewHolder {
        private FeedItem item;

        public PostViewHolder(View view) {
            super(view);
        }

        public void bind(final FeedItem item, int position) {
            this.item = item;
            item.bindView(itemView, position);
            if (item instanceof PostHeaderItem || item instanceof PostTextItem) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPost(item);
                    }
                });
            }
            if (item instanceof PostHeaderItem) {
                itemView.findViewById(R.id.iv_more).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NewsEntry entry = ((PostHeaderItem) item).entry;
                        showPostMenu(v, entry, PostListFragment.this, true, AuthSession.isCurrentUser(entry.ownerId), false);
                    }
                });
            }
        }

        public FeedItem getItem() {
            return item;
        }
    }
}
