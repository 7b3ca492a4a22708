package com.vk.lists;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * Loads a list page by page into an AbstractPaginatedView. The first page comes on bind (or on a
 * pull to refresh, or reload()), the next one when the list is scrolled to within prefetchDistance
 * items of its end. The loader makes each page's request (by offset, or by the nextFrom cursor of
 * the previous page) and gets it back in onNewData, where it fills its adapter and says whether
 * more follow (setHasMore, setTotalCount, setNextFrom).
 */
public class Paginator {

    /** Pages by offset. */
    public interface PageLoader<T> {
        Observable<T> loadFirstPage(Paginator paginator, boolean isReload);

        Observable<T> loadNext(int offset, Paginator paginator);

        void onNewData(Observable<T> observable, boolean isReload, Paginator paginator);
    }

    /** Pages by the cursor that the previous page gave (setNextFrom). */
    public interface PaginationCallbacks<T> {
        Observable<T> loadFirstPage(Paginator paginator, boolean isReload);

        Observable<T> loadNext(String nextFrom, Paginator paginator);

        void onNewData(Observable<T> observable, boolean isReload, Paginator paginator);
    }

    public interface CountProvider {
        int getCount();
    }

    private final PageLoader<Object> pageLoader;
    private final PaginationCallbacks<Object> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int pageSize = 30;
    private int prefetchDistance = 5;
    private boolean reloadOnBind = true;
    private boolean clearOnReload = true;
    private long reloadDelay;
    private PageRequestListener pageRequestListener;
    private int offset;
    private int firstPageOffset;
    private String nextFrom;
    private boolean hasMore = true;
    private int totalCount = -1;
    private boolean loading;
    private boolean active = true;
    private int lastRequestedPosition = -1;
    private Disposable disposable;
    private AbstractPaginatedView view;

    private final Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            load(true);
        }
    };

    @SuppressWarnings("unchecked")
    private Paginator(PageLoader<?> pageLoader, PaginationCallbacks<?> callbacks) {
        this.pageLoader = (PageLoader<Object>) pageLoader;
        this.callbacks = (PaginationCallbacks<Object>) callbacks;
    }

    public static Builder builder(PageLoader<?> pageLoader) {
        return new Builder(new Paginator(pageLoader, null));
    }

    public static Builder builder(PaginationCallbacks<?> callbacks) {
        return new Builder(new Paginator(null, callbacks));
    }

    public static final class Builder {
        private final Paginator paginator;

        Builder(Paginator paginator) {
            this.paginator = paginator;
        }

        public Builder setPageSize(int pageSize) {
            paginator.pageSize = pageSize;
            return this;
        }

        /** Loads the next page when the last visible item is this close to the end. */
        public Builder setPrefetchDistance(int distance) {
            paginator.prefetchDistance = distance;
            return this;
        }

        /** Loads the first page as soon as the view is bound. */
        public Builder setReloadOnBind(boolean reloadOnBind) {
            paginator.reloadOnBind = reloadOnBind;
            return this;
        }

        /** A reload shows the loading state in place of the list. */
        public Builder setClearOnReload(boolean clearOnReload) {
            paginator.clearOnReload = clearOnReload;
            return this;
        }

        /** reload() waits this long, and a later reload() within it replaces it. */
        public Builder setReloadDelay(long delayMs) {
            paginator.reloadDelay = delayMs;
            return this;
        }

        /** Told the positions of the items about to be scrolled in. */
        public Builder setPageRequestListener(PageRequestListener listener) {
            paginator.pageRequestListener = listener;
            return this;
        }

        /** The offset of the first page. */
        public Builder setOffset(int offset) {
            paginator.offset = offset;
            paginator.firstPageOffset = offset;
            return this;
        }

        public Paginator buildAndBind(AbstractPaginatedView view) {
            paginator.attach(view, paginator.reloadOnBind, 0L);
            return paginator;
        }
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getNextFrom() {
        return nextFrom;
    }

    public void setNextFrom(String nextFrom) {
        this.nextFrom = nextFrom;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /** The size of the whole list: no page is asked for past it. */
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public boolean hasMore() {
        if (!hasMore || (totalCount >= 0 && offset >= totalCount)) {
            return false;
        }
        return callbacks == null || (nextFrom != null && !nextFrom.isEmpty());
    }

    public boolean isLoading() {
        return loading;
    }

    /** An inactive paginator loads no next page on scroll. */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Binds the view: its pull to refresh and its scrolling drive this paginator from now on. The first page loads after
     * delayMs when reload is asked for or the paginator reloads on bind.
     */
    public void attach(AbstractPaginatedView view, boolean reload, long delayMs) {
        if (this.view != view) {
            detach();
        }
        this.view = view;
        if (view == null) {
            return;
        }
        view.bind(this);
        if (reload || reloadOnBind) {
            handler.removeCallbacks(reloadRunnable);
            handler.postDelayed(reloadRunnable, delayMs);
        }
    }

    public void detach() {
        cancel();
        if (view != null) {
            view.unbind(this);
        }
        view = null;
    }

    /** Drops the page being loaded. */
    public void cancel() {
        handler.removeCallbacks(reloadRunnable);
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        loading = false;
    }

    public void destroy() {
        detach();
    }

    /** Forgets the pages loaded so far (a reload already asked for still comes). */
    public void reset() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        loading = false;
        offset = firstPageOffset;
        nextFrom = null;
        hasMore = true;
        totalCount = -1;
        lastRequestedPosition = -1;
    }

    /** Loads the first page again (after the reload delay, if one is set). */
    public void reload() {
        handler.removeCallbacks(reloadRunnable);
        if (reloadDelay > 0) {
            handler.postDelayed(reloadRunnable, reloadDelay);
        } else {
            load(true);
        }
    }

    /** Loads the next page, if there is one and none is loading. */
    public void loadNext() {
        if (!loading && hasMore()) {
            load(false);
        }
    }

    /** The view scrolled: the next page is asked for near the end of the list. */
    void onScrolled(int lastVisiblePosition, int itemCount) {
        if (pageRequestListener != null) {
            int last = Math.min(lastVisiblePosition + prefetchDistance, itemCount - 1);
            for (int position = Math.max(lastVisiblePosition, lastRequestedPosition + 1); position <= last; position++) {
                pageRequestListener.requestPage(position);
                lastRequestedPosition = position;
            }
        }
        if (active && lastVisiblePosition >= itemCount - 1 - prefetchDistance) {
            loadNext();
        }
    }

    private void load(final boolean isReload) {
        cancel();
        if (isReload) {
            reset();
        }
        loading = true;
        if (view != null) {
            if (!isReload) {
                view.showFooterLoading();
            } else if (clearOnReload || view.getItemCount() == 0) {
                view.showLoading();
            }
        }
        Observable<Object> request;
        if (pageLoader != null) {
            request = isReload ? pageLoader.loadFirstPage(this, true) : pageLoader.loadNext(offset, this);
        } else {
            request = isReload ? callbacks.loadFirstPage(this, true) : callbacks.loadNext(nextFrom, this);
        }
        final int requestedOffset = offset;
        Observable<Object> observable = request
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> disposable = d)
                .doAfterNext(result -> onPageLoaded(requestedOffset))
                .doOnComplete(() -> {
                    if (loading) {
                        onPageLoaded(requestedOffset);
                    }
                })
                .doOnError(this::onPageError);
        if (pageLoader != null) {
            pageLoader.onNewData(observable, isReload, this);
        } else {
            callbacks.onNewData(observable, isReload, this);
        }
    }

    private void onPageLoaded(int requestedOffset) {
        loading = false;
        disposable = null;
        if (offset == requestedOffset) {
            offset += pageSize;
        }
        if (view != null) {
            view.hideFooter();
            if (view.getItemCount() == 0) {
                view.showEmpty();
            } else {
                view.showList();
            }
        }
    }

    private void onPageError(Throwable e) {
        loading = false;
        disposable = null;
        if (view != null) {
            if (view.getItemCount() == 0) {
                view.onError(e);
            } else {
                view.showFooterError();
            }
        }
    }
}
