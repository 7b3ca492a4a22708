/*
 * The constructor creates the four state views through overridable factory methods and adds them
 * in the order list, empty, error, loading, so later ones draw on top. The view then starts in the
 * loading state. show makes exactly one of the four visible, and every public show method except
 * showLoading also ends a pull to refresh. A Paginator attaches itself with bind and unbind, and
 * the error view's retry reloads through it. Layout is set through a LayoutBuilder, whose build
 * hands it to the subclass's applyLayout, and spanCount picks the grid's column count from
 * whichever setting was given.
 */
package com.vk.lists;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A list with its loading, empty and error states, driven by a Paginator: one of the four is shown
 * at a time. Subclasses make the list view and lay it out (setLayoutType(...).build()).
 */
public abstract class AbstractPaginatedView extends FrameLayout {

    public enum LayoutType {
        LINEAR, GRID
    }

    /** The number of grid columns for a list of this width (px). */
    public interface SpanCountLookup {
        int getSpanCount(int width);
    }

    public interface SpanCountProvider {
        int spanCount(int viewType);
    }

    public interface UiStateCallbacks {
        void onError(Throwable e);
    }

    protected View loadingView;
    protected ConnectivityLayout errorView;
    protected View emptyView;
    protected View listView;
    protected Paginator paginator;
    private UiStateCallbacks uiStateCallbacks;

    public AbstractPaginatedView(Context context) {
        this(context, null);
    }

    public AbstractPaginatedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractPaginatedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // These factory methods run from the superclass constructor, before a subclass's own
        // fields are initialised, so an override must work without them.
        listView = createListView(context, attrs);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        emptyView = createEmptyView(context, attrs);
        addView(emptyView);
        errorView = createErrorView(context, attrs);
        // The retry listener reads the paginator field when it is clicked, so it reloads whichever
        // paginator is bound at that moment, and with none bound a retry does nothing.
        errorView.setRetryClickListener(new Refreshable() {
            @Override
            public void refresh() {
                if (paginator != null) {
                    paginator.reload();
                }
            }
        });
        addView(errorView);
        loadingView = createLoadingView(context);
        addView(loadingView);
        // The view starts in the loading state before any paginator is bound.
        showLoading();
    }

    /** The list, with whatever wraps it (a pull to refresh). */
    protected abstract View createListView(Context context, AttributeSet attrs);

    protected View createLoadingView(Context context) {
        ProgressBar progress = new ProgressBar(context);
        progress.setLayoutParams(createStateLayoutParams());
        return progress;
    }

    protected ConnectivityLayout createErrorView(Context context, AttributeSet attrs) {
        DefaultErrorView view = new DefaultErrorView(context, attrs);
        view.setLayoutParams(createStateLayoutParams());
        return view;
    }

    protected View createEmptyView(Context context, AttributeSet attrs) {
        DefaultEmptyView view = new DefaultEmptyView(context, attrs);
        view.setLayoutParams(createStateLayoutParams());
        return view;
    }

    protected LayoutParams createStateLayoutParams() {
        // State views are centred at their own size, while the list fills the frame.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }

    public View getLoadingView() {
        return loadingView;
    }

    public ConnectivityLayout getErrorView() {
        return errorView;
    }

    public View getEmptyView() {
        return emptyView;
    }

    public void setUiStateCallbacks(UiStateCallbacks callbacks) {
        uiStateCallbacks = callbacks;
    }

    void bind(Paginator paginator) {
        this.paginator = paginator;
    }

    void unbind(Paginator paginator) {
        // Only the paginator that is currently bound can unbind itself, so an older paginator
        // calling unbind after a newer bind leaves the newer one in place.
        if (this.paginator == paginator) {
            this.paginator = null;
        }
    }

    /** The number of items in the list. */
    protected abstract int getItemCount();

    public abstract void setSwipeRefreshEnabled(boolean enabled);

    /** Ends the pull to refresh, if one is showing. */
    protected void setRefreshing(boolean refreshing) {
    }

    private void show(View view) {
        // Only the given view becomes visible; passing a view that is none of the four hides all
        // of them.
        listView.setVisibility(view == listView ? VISIBLE : GONE);
        emptyView.setVisibility(view == emptyView ? VISIBLE : GONE);
        errorView.setVisibility(view == errorView ? VISIBLE : GONE);
        loadingView.setVisibility(view == loadingView ? VISIBLE : GONE);
    }

    public void showLoading() {
        // Unlike the other show methods, this leaves any pull to refresh running.
        show(loadingView);
    }

    public void showEmpty() {
        setRefreshing(false);
        show(emptyView);
    }

    public void showError() {
        setRefreshing(false);
        show(errorView);
    }

    /** The first page failed. */
    public void onError(Throwable e) {
        // The error view is shown before the callback runs, so the callback sees the error state.
        showError();
        if (uiStateCallbacks != null) {
            uiStateCallbacks.onError(e);
        }
    }

    public void showList() {
        setRefreshing(false);
        show(listView);
    }

    public boolean isListShown() {
        return listView.getVisibility() == VISIBLE;
    }

    public abstract void showFooterLoading();

    public abstract void showFooterError();

    public abstract void hideFooter();

    /** Starts laying the list out as type; build() applies it. */
    public LayoutBuilder setLayoutType(LayoutType type) {
        return new LayoutBuilder(type);
    }

    protected abstract void applyLayout(LayoutBuilder builder);

    public final class LayoutBuilder {
        final LayoutType type;
        /**
         * Vertical unless setOrientation changes it.
         */
        int orientation = 1;
        /**
         * 0 means unset, and the span settings below are consulted only while it stays 0.
         */
        int columnCount;
        int spanWidth;
        SpanCountProvider spanCountProvider;
        SpanCountLookup spanCountLookup;
        GridLayoutManager.SpanSizeLookup spanSizeLookup;

        LayoutBuilder(LayoutType type) {
            this.type = type;
        }

        /** 0: horizontal, 1: vertical. */
        public LayoutBuilder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        /** A fixed number of grid columns. */
        public LayoutBuilder setColumnCount(int columnCount) {
            this.columnCount = columnCount;
            return this;
        }

        /** The grid's width in spans (its span count); the span size lookup gives each item its share. */
        public LayoutBuilder setSpanWidth(int spanWidth) {
            this.spanWidth = spanWidth;
            return this;
        }

        public LayoutBuilder setSpanCountProvider(SpanCountProvider provider) {
            this.spanCountProvider = provider;
            return this;
        }

        public LayoutBuilder setSpanCountLookup(SpanCountLookup lookup) {
            this.spanCountLookup = lookup;
            return this;
        }

        public LayoutBuilder setSpanSizeLookup(GridLayoutManager.SpanSizeLookup lookup) {
            this.spanSizeLookup = lookup;
            return this;
        }

        /** The number of grid columns for a list of this width (px). */
        int spanCount(int width) {
            // Preference order is the fixed column count, then the provider, then the lookup, then
            // the span width, then 1. The provider is always asked with view type 0, and results
            // from the provider or the lookup below 1 become 1, so a lookup returning 0 for a
            // narrow width gives 1 column. With columnCount 3 and a span width of 6, 3 wins.
            if (columnCount > 0) {
                return columnCount;
            } else if (spanCountProvider != null) {
                return Math.max(1, spanCountProvider.spanCount(0));
            } else if (spanCountLookup != null) {
                return Math.max(1, spanCountLookup.getSpanCount(width));
            } else if (spanWidth > 0) {
                return spanWidth;
            }
            return 1;
        }

        public void build() {
            // Hands the whole builder to the subclass, which reads its package-private fields; the
            // setters alone apply nothing until build is called.
            applyLayout(this);
        }
    }
}
