/*
 * Runs a news search on top of the post list and can show a block of trending search terms while
 * nothing is being searched. Trends are fetched at most once per instance, and only when the
 * arguments ask for them. Tapping a trend hands its key to subclasses through onTrendClick. Each
 * page request uses one of three forms chosen by the arguments, and nextFrom keeps the paging
 * cursor for the global form. Every reply is checked against the current query, so replies for an
 * older query are dropped, and each load ends by redrawing the trends block.
 */
package sova.x.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import com.vk.dto.discover.tiles.KeyValue;

import sova.x.Density;
import sova.x.NewsEntry;
import sova.x.R;
import sova.x.ViewUtils;
import sova.api.ApiCallback2;
import sova.api.ApiRequest2;
import sova.x.api.newsfeed.NewsfeedSearch;
import sova.x.api.newsfeed.SearchTrends;

public abstract class BaseNewsSearchFragment extends PostListFragment {
    /**
     * Paging cursor taken from the last search reply. Only the global search sends it back, and
     * its first page sends an empty string instead.
     */
    protected String nextFrom;
    /**
     * Current search text. Replies are kept only while it still matches, and an empty value makes
     * doLoadData report an empty list with no more pages.
     */
    protected String query;

    /**
     * Null until the trends request succeeds. A non-null value stops onAttach from asking again.
     */
    private KeyValue[] trends = null;
    /**
     * Pending trends request, kept so onDetach can cancel it. It is cleared when the request
     * succeeds.
     */
    private ApiRequest2<KeyValue[]> trendsRequest = null;

    /**
     * One listener is shared by every trend row, and each row's tag holds its trend key, set in
     * renderTrends.
     */
    private final View.OnClickListener trendClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            BaseNewsSearchFragment.this.onTrendClick((String) view.getTag());
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRefreshEnabled(false);
    }

    /**
     * Receives the key of the tapped trend, read from the row's tag.
     */
    public abstract void onTrendClick(String trend);

    /** A search for the query starts (its first page is asked for). */
    protected void onStartSearch() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        setWindowLayout(R.layout.news_search_fragment);

        // Starts from an empty list, since renderTrends shows trends only while the list is empty.
        this.setData(Collections.EMPTY_LIST);

        // Trends are fetched only when show_trends is true and this instance has not loaded them
        // yet.
        if(getArguments() != null && getArguments().getBoolean("show_trends", false) && trends == null) {
            trendsRequest = new SearchTrends().setCallback(new ApiCallback2<KeyValue[]>() {
                @Override
                public final void onSuccess(KeyValue[] result) {
                    trends = result;

                    trendsRequest = null;

                    // If a query was entered while trends loaded, preloaded pages are dropped and
                    // the search reloads after the trends are drawn. Otherwise only the trends
                    // block is drawn.
                    if (!TextUtils.isEmpty(query)){
                        preloadedData.clear();
                        renderTrends();
                        reload();
                    } else {
                        renderTrends();
                    }
                }
            }).exec();
        }
    }

    /**
     * Fills the trend rows, then shows the trends block only while trends exist, no query is set
     * and the list is empty. It returns early when the fragment has no view.
     */
    protected final void renderTrends() {
        final View view = getView();
        if(view == null) return;

        if(trends != null && trends.length != 0) {
            final ViewGroup trendsBlock = (ViewGroup)view.findViewById(R.id.trends_block);

            if(trendsBlock != null) {
                // the first child of the block is not a trend item
                for(int i = 0; i < trendsBlock.getChildCount() - 1; i ++) {
                    // Child i + 1 shows trend i. With 6 children and 3 trends, i runs from 0 to 4:
                    // children 1 to 3 get trends 0 to 2, and children 4 and 5 are hidden. Trends
                    // beyond the last row are not shown.
                    final View trend = trendsBlock.getChildAt(i + 1);

                    if(i < trends.length) {
                        trend.setTag(i < trends.length ? trends[i].getKey() : null);
                        trend.setOnClickListener(trendClickListener);

                        final TextView title = (TextView) trend.findViewById(R.id.text);
                        final TextView postCount = (TextView) trend.findViewById(R.id.caption);

                        ViewUtils.setText(title, trends[i].getKey(), true);
                        ViewUtils.setText(postCount, trends[i].getValue(), true);
                    } else {
                        trend.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            ViewUtils.setVisibility(view.findViewById(R.id.trends), View.GONE);
        }

        if(trends != null && trends.length != 0 && data.size() == 0 && TextUtils.isEmpty(query)) {
            ViewUtils.setVisibility(view.findViewById(R.id.trends), View.VISIBLE);
        } else {
            ViewUtils.setVisibility(view.findViewById(R.id.trends), View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cancels and forgets a trends request that is still in flight when the fragment detaches.
        if(trendsRequest != null) {
            trendsRequest.cancel();
            trendsRequest = null;
        }
    }

    @Override
    public void setArguments(Bundle args) {
        // args must not be null. no_autoload is forced to true in the caller's bundle before it is
        // stored.
        args.putBoolean("no_autoload", true);
        super.setArguments(args);
    }


    @Override
    protected final void doLoadData(final int start, final int count) {
        prepareLoading();
        if(this.query != null && this.query.length() != 0) {
            final String searchQuery = this.query;
            // onStartSearch runs only for the first page, not for later pages.
            if (start == 0) {
                onStartSearch();
            }
            // A domain argument takes priority over owner, and with neither the global search is
            // used. The domain and owner forms page by start offset and assume more pages while a
            // reply is non-empty.
            if(getArguments() != null && getArguments().containsKey("domain")) {
                getActivity();
                request = new NewsfeedSearch(searchQuery, getArguments().getString("domain"), start, count).setCallback(new ApiCallback2<NewsfeedSearch.List<NewsEntry>>(this){
                    @Override
                    public final void onSuccess(final NewsfeedSearch.List<NewsEntry> result) {
                        // searchQuery is the text captured when the request was made, so a reply
                        // for a query that has since changed is ignored.
                        if(TextUtils.equals(searchQuery, query)) {
                            nextFrom = result.getNextFrom();
                            onDataLoaded(result, result.size() > 0);
                        }
                    }
                }).exec();
            } else {
                if(getArguments() != null && getArguments().containsKey("owner")) {
                    getActivity();
                    request = new NewsfeedSearch(searchQuery, getArguments().getInt("owner"), start, count).setCallback(
                            new ApiCallback2<NewsfeedSearch.List<NewsEntry>>(this) {
                                @Override
                                public final void onSuccess(final NewsfeedSearch.List<NewsEntry> result) {
                                    if (TextUtils.equals(searchQuery, BaseNewsSearchFragment.this.query)) {
                                        BaseNewsSearchFragment.this.nextFrom = result.getNextFrom();
                                        BaseNewsSearchFragment.this.onDataLoaded(result, result.size() > 0);
                                    }
                                }
                            }).exec();
                } else {
                    getActivity();
                    // The global search pages by cursor: an empty string for the first page and
                    // the stored nextFrom after that. More pages exist only while the reply
                    // carries a non-empty nextFrom.
                    request = new NewsfeedSearch(searchQuery, start == 0 ? "" : nextFrom, count).setCallback(new ApiCallback2<NewsfeedSearch.List<NewsEntry>>(this) {
                        @Override
                        public final void onSuccess(final NewsfeedSearch.List<NewsEntry> result) {
                            if (TextUtils.equals(searchQuery, BaseNewsSearchFragment.this.query)) {
                                BaseNewsSearchFragment.this.nextFrom = result.getNextFrom();
                                BaseNewsSearchFragment.this.onDataLoaded(result, nextFrom != null && nextFrom.length() > 0);
                            }
                        }
                    }).exec();
                }
            }
            // The empty view stays hidden while a request is running.
            ViewUtils.setVisibility(emptyView, View.GONE);
            return;
        }
        // With no query the list becomes empty and no further pages are offered.
        this.onDataLoaded(Collections.EMPTY_LIST, false);
    }

    @Override
    public void onDataLoaded(List<NewsEntry> data, boolean more) {
        super.onDataLoaded(data, more);
        // Trends are redrawn after every load, so they hide once results arrive and can come back
        // when the list is empty again.
        renderTrends();
    }

    @Override
    public String getRef() {
        return "search";
    }

    @Override
    public String getSectionName() {
        return "news";
    }


    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View view = super.onCreateView(layoutInflater, viewGroup, bundle);
        // MATCH_PARENT width, WRAP_CONTENT height and Gravity.TOP pin the empty view to the
        // top, 100dp down.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        emptyView.setLayoutParams((ViewGroup.LayoutParams)params);
        emptyView.setPadding(0, Density.dp(100.0f), 0, 0);
        // Without a q argument the content is shown and the progress view hidden straight away.
        if (getArguments() == null || !getArguments().containsKey("q")) {
            content.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
        }
        return view;
    }
}
