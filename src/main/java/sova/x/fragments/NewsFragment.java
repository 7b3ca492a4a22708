package sova.x.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.vk.api.misc.CloseSituationalSuggest;
import com.vk.attachpicker.events.EventListener2;
import com.vk.core.thread.ThreadPools;
import com.vk.core.util.Screen;
import com.vk.dto.newsfeed.SituationalSuggest;
import com.vk.dto.stories.model.StoriesContainer;
import com.vk.navigation.FragmentLauncher;
import com.vk.newsfeed.holders.CreatePostHolder;
import com.vk.newsfeed.holders.FloatingPlaceholderView;
import com.vk.newsfeed.holders.SituationalSuggestHolder;
import com.vk.newsfeed.holders.SituationalSuggestListener;
import com.vk.newsfeed.posting.PostingFragmentBuilder;
import com.vk.stories.StoriesController;
import com.vk.stories.feed.FeedHolder;
import com.vk.stories.feed.StoryPreviewConfig;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.utils.MergeRecyclerAdapter;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.app.cache.FeedCache;
import sova.x.NewsEntry;
import sova.x.R;
import sova.x.TitledItem;
import sova.x.api.newsfeed.NewsfeedGet;
import sova.x.auth.AuthSession;
import sova.x.ui.ItemDividerDecoration;
import sova.x.ui.recyclerview.ItemFlagsProvider;

/**
 * The news feed, the start screen of a signed-in user. Above its posts it offers to write one (CreatePostHolder) and shows
 * the page's suggestion to write a post (SituationalSuggest: a row, or a card over the list). It shows the cached feed at
 * once and loads the first page; pulling down checks for new posts (NewsfeedLoadCallback), which are merged in
 * place when they continue the shown feed or wait behind the "new posts" button; scrolling to the
 * end loads the next page.
 */
public class NewsFragment extends PostListFragment implements SituationalSuggestListener {
    private static final int PAGE_SIZE = 25;
    /** Menu group of the feed-list choices. */
    private static final int LISTS_GROUP = 1;

    /** Set by the menu before it opens the feed: whether the feed was the screen showing. */
    private static boolean alreadyShown;

    /** The shown entries: the list's own (PostListFragment.data). */
    final ArrayList<NewsEntry> entries = data;
    final ArrayList<NewsEntry> newEntries = new ArrayList<>();
    String nextFrom;
    boolean hasNewEntries;
    /** The list position to keep after new entries came in; -1 for none. */
    int scrollPosition = -1;
    long lastUpdateTime;
    /** The stories of the last loaded page, for the stories block above the feed. */
    ArrayList<StoriesContainer> stories = new ArrayList<>();
    /** The user's feed lists; listId is the chosen one, 0 for the whole feed. */
    final ArrayList<TitledItem> lists = new ArrayList<>();
    int listId;
    private ApiRequest2 request;
    private ApiRequest2 moreRequest;
    private View newEntriesButton;
    /** The suggestion to write a post that the last first page brought; null for none. */
    SituationalSuggest suggest;
    private final HeaderAdapter header = new HeaderAdapter();
    private FloatingPlaceholderView floatingSuggest;
    private boolean refreshOnViewCreated;
    /** The stories row above the feed (FeedHolder), one row while there are stories. */
    private final StoriesRowAdapter storiesAdapter = new StoriesRowAdapter();
    /** StoriesController's fresh stories (after a story is published or an owner hidden) replace the row's. */
    private final EventListener2<ArrayList<StoriesContainer>> storiesListener = new EventListener2<ArrayList<StoriesContainer>>() {
        @Override
        public void onEvent(int eventType, int eventId, ArrayList<StoriesContainer> containers) {
            stories = new ArrayList<>(containers);
            storiesAdapter.notifyDataSetChanged();
        }
    };
    /** The user's sources changed (pages joined in the suggestions, a community's news shown or hidden): the first page loads anew. */
    private final BroadcastReceiver reloadFeed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (request != null) {
                request.cancel();
            }
            doLoadData();
        }
    };

    public static void setAlreadyShown(boolean shown) {
        alreadyShown = shown;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_news);
        lists.addAll(FeedCache.getLists());
        ArrayList<NewsEntry> cached = FeedCache.getEntries();
        // Chosen again from the menu while showing: start over from a fresh first page (PostListFragment
        // loads it once the view exists).
        if (!alreadyShown && !cached.isEmpty()) {
            entries.addAll(cached);
            addDisplayItems(cached, 0);
            loaded = true;
            // Checked for new posts once the list exists (NewsfeedLoadCallback works on it).
            refreshOnViewCreated = true;
        }
        alreadyShown = false;
        StoriesController.getEvents().register(101, storiesListener);
        getActivity().getApplicationContext().registerReceiver(reloadFeed, new IntentFilter("com.vkontakte.android.RELOAD_FEED"),
                "sova.x.permission.ACCESS_DATA", null);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.addView(super.onCreateContentView(inflater, frame, savedInstanceState));
        Button button = new Button(inflater.getContext());
        button.setText(R.string.newsfeed_new_entries);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewEntries();
            }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = Screen.dp(8);
        frame.addView(button, lp);
        newEntriesButton = button;
        floatingSuggest = new FloatingPlaceholderView(inflater.getContext());
        floatingSuggest.setSituationalSuggestListener(this);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        flp.setMargins(Screen.dp(8), 0, Screen.dp(8), Screen.dp(8));
        frame.addView(floatingSuggest, flp);
        showSuggest(suggest);
        updateNewEntriesIndicator();
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateListsMenu();
        if (refreshOnViewCreated) {
            refreshOnViewCreated = false;
            onRefresh();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        newEntriesButton = null;
        floatingSuggest = null;
    }

    /** Shows the suggestion (null: none): a "fixed" one as a row above the posts, a "float" one over them. */
    void showSuggest(SituationalSuggest suggest) {
        this.suggest = suggest;
        header.notifyDataSetChanged();
        if (floatingSuggest != null) {
            floatingSuggest.setParams(suggest);
        }
    }

    /** The suggestion opens the post editor for it; its post answers it (situational_suggest_id). */
    @Override
    public void onSuggestClick(SituationalSuggest suggest) {
        if (suggest != null) {
            PostingFragmentBuilder.Companion.create(getActivity()).forSituationalSuggest(suggest).go(getActivity());
        }
    }

    /** The suggestion is closed for good (internal.closeSituationalSuggest) and goes away. */
    @Override
    public void onSuggestClose(final SituationalSuggest suggest) {
        if (suggest == null) {
            return;
        }
        new CloseSituationalSuggest(suggest.getId(), "close").setCallback(new ResultListener<Object>() {
            @Override
            public void onResult(Object result) {
                if (NewsFragment.this.suggest == suggest) {
                    showSuggest(null);
                }
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                Toast.makeText(getActivity(), error.message, Toast.LENGTH_SHORT).show();
            }
        }).exec();
    }

    /** The rows above the posts: the create-post row (its pointer shows while a fixed suggestion follows) and the suggestion. */
    private final class HeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private CreatePostHolder createPost;

        boolean hasFixedSuggest() {
            return suggest != null && "fixed".equals(suggest.getType());
        }

        @Override
        public int getItemCount() {
            return hasFixedSuggest() ? 2 : 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                return new SituationalSuggestHolder(parent, NewsFragment.this);
            }
            createPost = new CreatePostHolder(parent.getContext(), getString(R.string.posting_hint), AuthSession.get().getPhoto(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PostingFragmentBuilder.Companion.create(getActivity()).go(getActivity());
                        }
                    }, null, false);
            // the holder inflates its row without the list, which would give it wrap_content: it spans the list's width
            createPost.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return createPost;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (position == 0) {
                ((CreatePostHolder) holder).setItem(hasFixedSuggest());
            } else {
                ((SituationalSuggestHolder) holder).setItem(suggest);
            }
        }
    }

    @Override
    public void onDestroy() {
        StoriesController.getEvents().unregister(storiesListener);
        getActivity().getApplicationContext().unregisterReceiver(reloadFeed);
        if (request != null) {
            request.cancel();
        }
        if (moreRequest != null) {
            moreRequest.cancel();
        }
        super.onDestroy();
    }

    /** Loads the first page in place of what is shown. */
    @Override
    protected void doLoadData() {
        setRequest(newRequest(null).setCallback(new ResultListener<NewsfeedGet.Response>() {
            @Override
            public void onResult(NewsfeedGet.Response response) {
                useSecondarySession(NewsFragment.this, response.stories);
                FeedCache.setLists(response.lists);
                updateLists(response.lists, FeedCache.getLists());
                setRequest(null);
                newEntries.clear();
                hasNewEntries = false;
                showSuggest(response.situationalSuggest);
                showFirstPage(response, response.getNextFrom());
                dataLoaded();
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                setRequest(null);
                NewsFragment.this.onError(error.message);
            }
        }).exec());
    }

    /** Asks for the newest page and compares it with the shown feed. */
    @Override
    public void onRefresh() {
        if (!loaded) {
            doLoadData();
            return;
        }
        if (request != null) {
            request.cancel();
        }
        final NewsfeedLoadCallback load = new NewsfeedLoadCallback(this, 0, list);
        setRequest(newRequest(null).setCallback(new ResultListener<NewsfeedGet.Response>() {
            @Override
            public void onResult(NewsfeedGet.Response response) {
                showSuggest(response.situationalSuggest);
                load.onResult(response);
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                load.onError(error);
            }
        }).exec());
    }

    @Override
    protected void onLoadMore() {
        if (moreRequest != null || request != null || nextFrom == null || nextFrom.length() == 0) {
            return;
        }
        moreRequest = newRequest(nextFrom).setCallback(new ResultListener<NewsfeedGet.Response>() {
            @Override
            public void onResult(NewsfeedGet.Response response) {
                moreRequest = null;
                nextFrom = response.getNextFrom();
                addDisplayItems(response, displayItems.size());
                entries.addAll(response);
                updateList();
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                moreRequest = null;
            }
        }).exec();
    }

    private NewsfeedGet newRequest(String startFrom) {
        NewsfeedGet req = new NewsfeedGet(startFrom, PAGE_SIZE);
        return listId != 0 ? req.setList(listId) : req;
    }

    /** Shows the stories a loaded page brought, the user's own first (a page without them keeps the shown ones). */
    static void useSecondarySession(NewsFragment fragment, List<StoriesContainer> stories) {
        if (stories != null) {
            fragment.stories = StoriesController.buildContainersDefault(new ArrayList<>(stories));
            fragment.storiesAdapter.notifyDataSetChanged();
        }
    }

    /** The stories row, the row that opens the post editor and a "fixed" suggestion to write a post, then the posts. */
    @Override
    protected RecyclerView.Adapter getRecyclerAdapter() {
        MergeRecyclerAdapter merged = new MergeRecyclerAdapter();
        merged.addAdapter(storiesAdapter);
        merged.addAdapter(header);
        merged.addAdapter(super.getRecyclerAdapter());
        return merged;
    }

    @Override
    public int toAdapterPosition(int index) {
        return index + storiesAdapter.getItemCount() + header.getItemCount();
    }

    /** The posts' cards as their adapter tells; the stories row is no card. */
    @Override
    protected ItemDividerDecoration createListConfig() {
        return new ItemDividerDecoration(list, new ItemFlagsProvider() {
            @Override
            public int getItemFlags(int position) {
                MergeRecyclerAdapter merged = (MergeRecyclerAdapter) list.getAdapter();
                RecyclerView.Adapter adapter = merged.getAdapterForPosition(position);
                return adapter instanceof ItemFlagsProvider ? ((ItemFlagsProvider) adapter).getItemFlags(merged.getPositionInAdapter(position)) : 0;
            }
        }, false);
    }

    /** The first commit's stories row: one FeedHolder of the stories while there are any. */
    final class StoriesRowAdapter extends RecyclerView.Adapter<FeedHolder> {
        @Override
        public FeedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return FeedHolder.Factory.create(parent, StoriesController.SourceType.LIST, new StoryPreviewConfig(true, true));
        }

        @Override
        public void onBindViewHolder(FeedHolder holder, int position) {
            holder.setItem(stories);
        }

        @Override
        public int getItemCount() {
            return stories.isEmpty() ? 0 : 1;
        }
    }

    /** The feed lists of the loaded page, else the kept ones, become the toolbar menu's choices. */
    void updateLists(List<TitledItem> loaded, List<TitledItem> cached) {
        lists.clear();
        lists.addAll(loaded != null ? loaded : cached);
        updateListsMenu();
    }

    /** The feed lists as choices in the toolbar's menu, the whole feed first. */
    private void updateListsMenu() {
        if (toolbar == null) {
            return;
        }
        Menu menu = toolbar.getMenu();
        menu.removeGroup(LISTS_GROUP);
        if (lists.isEmpty()) {
            return;
        }
        menu.add(LISTS_GROUP, 0, 0, R.string.menu_news).setChecked(listId == 0);
        for (int i = 0; i < lists.size(); i++) {
            TitledItem list = lists.get(i);
            menu.add(LISTS_GROUP, list.getId(), i + 1, list.getTitle()).setChecked(listId == list.getId());
        }
        menu.setGroupCheckable(LISTS_GROUP, true, true);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
    }

    /** Choosing a feed list shows its posts from a fresh first page. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() != LISTS_GROUP) {
            return super.onOptionsItemSelected(item);
        }
        listId = item.getItemId();
        item.setChecked(true);
        if (request != null) {
            request.cancel();
        }
        if (moreRequest != null) {
            moreRequest.cancel();
            moreRequest = null;
        }
        doLoadData();
        return true;
    }

    void setRequest(ApiRequest2 request) {
        this.request = request;
        if (request == null && refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /** Shows the "new posts" button while new entries wait. */
    void updateNewEntriesIndicator() {
        if (newEntriesButton != null) {
            newEntriesButton.setVisibility(hasNewEntries ? View.VISIBLE : View.GONE);
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /** The waiting entries are the newest page: they replace the feed, shown from the top. */
    private void showNewEntries() {
        ArrayList<NewsEntry> page = new ArrayList<>(newEntries);
        newEntries.clear();
        hasNewEntries = false;
        scrollPosition = -1;
        showFirstPage(page, nextFrom);
        if (list != null) {
            list.post(new ScrollToTopRunnable(this));
        }
    }

    private void showFirstPage(ArrayList<NewsEntry> page, String next) {
        entries.clear();
        entries.addAll(page);
        displayItems.clear();
        addDisplayItems(page, 0);
        nextFrom = next;
        lastUpdateTime = System.currentTimeMillis();
        updateList();
        updateNewEntriesIndicator();
        ThreadPools.asyncTaskExecutor.execute(new FeedSaveRunnable(this, new ArrayList<>(page)));
    }

    /**
     * Opens the news feed: new Builder().setTeaserId(id).setPosition(p).go(context). The promotion teaser and its position are
     * handed over as arguments "teaser_id" and "position".
     */
    public static class Builder extends FragmentLauncher {
        public Builder() {
            super(NewsFragment.class);
        }

        public Builder setTeaserId(String teaserId) {
            args.putString("teaser_id", teaserId);
            return this;
        }

        public Builder setPosition(int position) {
            args.putInt("position", position);
            return this;
        }
    }
}
