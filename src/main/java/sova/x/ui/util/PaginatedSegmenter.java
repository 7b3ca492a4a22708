/*
 * Combines local search results with server pages into one list for a RecyclerView adapter. The
 * positions hold the local matches first, then one header row (footerText), then items loaded from
 * the server. search() runs the local index, clears loaded pages and, when more are wanted, posts
 * a debounced message whose handler loads the first page. Each loaded page is filtered against the
 * local results, and nextOffset and hasMore are updated; loadMore() continues from nextOffset.
 * Changes reach the UI only through the adapter captured by setRecyclerView.
 */
package sova.x.ui.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import sova.x.VKApplication;
import sova.api.ApiRequest2;
import sova.api.ErrorMessages;
import sova.api.ResultListener;
import sova.x.data.VKList;
import sova.x.fragments.friends.TransliteratedSearchIndex;

/**
 * PaginatedSegmenter uses [TransliteratedSearchIndex] for local search and remote requests for
 * paginated lists.
 */
public final class PaginatedSegmenter<T> implements Segmenter {
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the segmenter.
     */
    static final class ReloadHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            // Restarts paging from offset 0 for the current query.
            final PaginatedSegmenter segmenter = ((PaginatedSegmenter) msg.obj);
            segmenter.nextOffset = 0;
            segmenter.loadPage(0, segmenter.pageSize);
        }
    }

    /**
     * API page requester
     * @param <T> is page item
     */
    public interface PageRequester<T> {
        /**
         * Construct remote page request
         * @param query search query
         * @param offset start loading from
         * @param count count of data to load
         * @return page request
         */
        ApiRequest2<? extends VKList<? extends T>> requestPage(String query, int offset, int count);
    }

    /**
     * Number of items asked for per request.
     */
    final int pageSize;
    String query;
    CharSequence footerText;
    final ReloadHandler handler;

    // View

    RecyclerView.Adapter adapter;

    // Pagination

    final Footer footer;
    final PageRequester<? extends T> loader;
    final List<T> loadedItems;
    List<T> searchResults;
    /**
     * The last executed request, cancelled before a new load starts or when the query changes.
     */
    ApiRequest2 request;
    int nextOffset;
    boolean hasMore;
    /**
     * Guards against starting a second load while one is running; both result callbacks reset it.
     */
    boolean loading;

    // Source of items

    TransliteratedSearchIndex<T> pageList;
    List<T> items;

    /**
     * The key matcher is passed to the local search index; pageSize sets every request's count.
     */
    public PaginatedSegmenter(@Nullable TransliteratedSearchIndex.KeyMatcher<? super T> keyMatcher, PageRequester<T> requester, int pageSize) {
        handler = new ReloadHandler();
        footer = new Footer();
        loadedItems = new ArrayList();
        hasMore = false;
        loading = false;

        this.pageList = new TransliteratedSearchIndex(keyMatcher);
        this.loader = requester;
        this.pageSize = pageSize;
    }

    void loadPage(final int offset, final int pageCount) {
        // Calls made while a load is running are dropped, not queued.
        if (!loading) {
            if (request != null) {
                request.cancel();
            }
            // The adapter is notified only when the footer state actually changes.
            if(footer.state != Footer.State.Loading) {
                footer.state = Footer.State.Loading;
                notifyChanged();
            }
            loading = true;
            ApiRequest2 task = loader.requestPage(query, offset, pageCount);
            final ResultListener listener = new ResultListener() {
                @Override
                public final void onResult(Object result) {
                    VKList page = (VKList) result;
                    // Items already present in the local results (by indexOf, which uses equals)
                    // are skipped, so the same entity is not listed twice.
                    for (int i = 0; i < page.size(); i++) {
                        Object item = page.get(i);
                        if (searchResults.indexOf(item) < 0) {
                            loadedItems.add((T) item);
                        }
                    }
                    // With offset 0, pageCount 20 and total 45: nextOffset becomes 20 and hasMore
                    // is true; the load at offset 40 gives 60, so hasMore becomes false.
                    hasMore = (nextOffset = offset + pageCount) < page.getTotal();
                    // The footer stays in Loading state; getFooter hides it once hasMore is false.
                    footer.state = Footer.State.Loading;
                    notifyChanged();
                    loading = false;
                }
                @Override
                public final void onError(ApiRequest2.ApiError error) {
                    // Errors put their text into the footer and release the loading flag, so a
                    // later loadMore can retry.
                    footer.state = Footer.State.Error;
                    footer.message = ErrorMessages.getErrorMessage(VKApplication.appContext, error.code, error.message);
                    loading = false;
                    notifyChanged();
                }
            };
            task = task.setCallback(listener);
            Looper.getMainLooper();
            request = task.exec();
        }
    }

    /**
     * Reads the adapter at call time, so the RecyclerView must already have its adapter.
     */
    public final void setRecyclerView(RecyclerView recyclerView) {
        adapter = recyclerView.getAdapter();
    }

    @Override
    public final void loadMore() {
        // Without hasMore this is a no-op, including before any search.
        if (hasMore) {
            loadPage(nextOffset, pageSize);
        }
    }

    /**
     * The index is rebuilt after the new items are set so that later searches see them.
     */
    public final void setSourceItems(List<T> sourceItems) {
        this.pageList.setItems(this.items = sourceItems);
        this.pageList.rebuildIndex();
    }

    public final PaginatedSegmenter<T> setFooterText(CharSequence text) {
        footerText = text;
        return this;
    }

    /**
     * Local results update at once; server items are dropped and are reloaded only if needMore is
     * true.
     */
    public final void search(String query, boolean needMore) {
        this.query = query;
        searchResults = pageList.search(query);
        // Cancelling here and clearing loading ensures an answer to an older query cannot be
        // added.
        if (request != null) {
            request.cancel();
        }
        loading = false;
        loadedItems.clear();
        hasMore = needMore;
        notifyChanged();
        if (needMore) {
            // Removing pending messages debounces typing: only a query that stays unchanged for
            // 400 ms triggers a server load.
            handler.removeCallbacksAndMessages(null);
            Message msg = handler.obtainMessage();
            msg.obj = this;
            handler.sendMessageDelayed(msg, 400 /*ms*/);
        }
    }

    @Override
    public final int getCount() {
        // For example, 3 local results and 2 loaded items give 3 + 1 + 2 = 6 rows, where the 1 is
        // the header row.
        int count = 0;
        if (!isNullOrEmpty(searchResults)) {
            count += searchResults.size();
        }
        if (!isNullOrEmpty(loadedItems)) {
            count += 1 + loadedItems.size();
        }
        return count;
    }

    @Override
    public final int getSectionCount() {
        int count = 0;
        if (!isNullOrEmpty(searchResults)) {
            count += 1;
        }
        if (!isNullOrEmpty(loadedItems)) {
            count += 1;
        }
        return count;
    }

    @Override
    public final int getSectionSize(int section) {
        // With no local results, section 0 is the loaded items; otherwise section 1 is.
        if (isNullOrEmpty(searchResults) || section == 1) {
            return isNullOrEmpty(loadedItems) ? 0 : loadedItems.size();
        }
        return isNullOrEmpty(searchResults) ? 0 : searchResults.size();
    }

    @Override
    public final int getSectionIndex(int position) {
        int searchCount = 0;
        if (!isNullOrEmpty(searchResults)) {
            searchCount = searchResults.size();
        }
        // The header position and everything after it fall into section 1 when local results
        // exist.
        if (position >= searchCount && !isNullOrEmpty(searchResults)) {
            return 1;
        }
        return 0;
    }

    @Override
    public final int getSectionStart(int section) {
        int searchCount = 0;
        if (!isNullOrEmpty(searchResults)) {
            searchCount = searchResults.size();
        }
        if (section < searchCount && !isNullOrEmpty(searchResults)) {
            return 0;
        }
        return searchCount;
    }

    @Override
    public final <D> D getItem(int position) {
        int searchCount = 0;
        if (!isNullOrEmpty(searchResults)) {
            searchCount = searchResults.size();
        }
        // Positions below searchCount are local results, position searchCount is the header, and
        // later positions map to loadedItems shifted by one.
        if (position < searchCount) {
            return (D)searchResults.get(position);
        } else if (position == searchCount) {
            return (D)footerText;
        }
        return (D)loadedItems.get(position - searchCount - 1);
    }

    @Override
    public final CharSequence getSectionTitle(int position) {
        // Every position reports the same title, the footer text.
        return footerText;
    }

    @Override
    public final boolean isSectionHeader(int position) {
        int searchCount = 0;
        if (!isNullOrEmpty(searchResults)) {
            searchCount = searchResults.size();
        }
        // With no local results, position 0 is the header.
        if (position == searchCount) {
            return true;
        }
        return false;
    }

    /**
     * Empties the local results, the loaded items and the search index, and drops the source list.
     */
    public final void clear() {
        // Search index
        if (searchResults != null) {
            searchResults.clear();
        }
        // Pagination
        if (loadedItems != null) {
            loadedItems.clear();
        }
        if (pageList != null) {
            pageList.clear();
        }

        items = null;
    }

    /**
     * A no-op until setRecyclerView has supplied an adapter.
     */
    private void notifyChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    @Nullable
    public final Footer getFooter() {
        // The footer is shown only while more pages remain.
        return hasMore ? footer : null;
    }

    private static boolean isNullOrEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }
}
