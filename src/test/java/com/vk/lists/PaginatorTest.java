/*
 * Binds a Paginator to a RecyclerPaginatedView inside a Robolectric activity and drives it with a
 * fake page loader and a plain adapter. The loader records every offset it is asked for. It builds
 * pages from the numbers 0..total-1, or fails when told to. Its onNewData subscribes to each page,
 * appends it to the adapter (clearing first on a reload) and reports the total back to the
 * paginator. Tests idle the main looper after each bind, scroll, retry click or connectivity
 * broadcast, so posted work runs before the assertions.
 */
package com.vk.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;

/**
 * A paginator bound to a RecyclerPaginatedView loads the first page on bind, the next one when the
 * list is scrolled to its end, and stops at the total; a failed first page shows the error view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PaginatorTest {

    /**
     * Each row is 200 pixels high, so the 800-pixel list shows 800 / 200 = 4 rows, and later pages
     * are only reached by scrolling to the end.
     */
    static final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<Integer> items = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(-1, 200));
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(String.valueOf(items.get(position)));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /** Serves the numbers 0..total-1, a page at a time; fails every request when failing is set. */
    static final class Loader implements Paginator.PageLoader<List<Integer>> {
        final Adapter adapter;
        final int total;
        /**
         * Read on every request, so a test can flip it between a failed first load and a retry.
         */
        boolean failing;
        /**
         * Every offset passed to loadNext, including the first page's 0, in request order.
         */
        final List<Integer> offsets = new ArrayList<>();

        Loader(Adapter adapter, int total) {
            this.adapter = adapter;
            this.total = total;
        }

        @Override
        public Observable<List<Integer>> loadFirstPage(Paginator paginator, boolean isReload) {
            // The first page is just offset 0 through loadNext, so it is recorded and can fail
            // like any other page.
            return loadNext(0, paginator);
        }

        @Override
        public Observable<List<Integer>> loadNext(int offset, Paginator paginator) {
            offsets.add(offset);
            if (failing) {
                return Observable.error(new RuntimeException("offline"));
            }
            List<Integer> page = new ArrayList<>();
            // Pages stop at the total: with total 25 and page size 10, offset 20 yields 20..24,
            // five items.
            for (int i = offset; i < Math.min(total, offset + paginator.getPageSize()); i++) {
                page.add(i);
            }
            return Observable.just(page);
        }

        @Override
        public void onNewData(Observable<List<Integer>> observable, boolean isReload, Paginator paginator) {
            // The error handler does nothing, so a failed page adds no items and leaves the
            // adapter as it was.
            observable.subscribe(page -> {
                if (isReload) {
                    adapter.items.clear();
                }
                adapter.items.addAll(page);
                adapter.notifyDataSetChanged();
                // The total is reported after every page. Once the items reach it, the test
                // expects no further offset to be requested.
                paginator.setTotalCount(total);
            }, e -> { });
        }
    }

    /**
     * Gives the view a fixed 480x800 size, builds it as a linear list after setting the layout
     * type, then attaches the adapter.
     */
    private RecyclerPaginatedView createView(Activity activity, Adapter adapter) {
        RecyclerPaginatedView view = new RecyclerPaginatedView(activity);
        activity.setContentView(view, new FrameLayout.LayoutParams(480, 800));
        view.setLayoutType(AbstractPaginatedView.LayoutType.LINEAR).build();
        view.setAdapter(adapter);
        return view;
    }

    @Test
    public void loadsPagesOnBindAndOnScrollUpToTheTotal() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Adapter adapter = new Adapter();
        RecyclerPaginatedView view = createView(activity, adapter);
        Loader loader = new Loader(adapter, 25);

        // Page size 10 and prefetch distance 2. Binding starts the first load, and idling the
        // looper delivers it.
        Paginator.builder(loader).setPageSize(10).setPrefetchDistance(2).buildAndBind(view);
        ShadowLooper.idleMainLooper();

        assertEquals(10, adapter.items.size());
        assertTrue(view.isListShown());

        // Five scroll-and-layout rounds, more than the two further pages need, so the rounds after
        // the total is reached must request nothing.
        for (int i = 0; i < 5; i++) {
            view.getRecyclerView().scrollToPosition(adapter.getItemCount() - 1);
            sova.x.JobRun.layout(view.getRecyclerView());
            ShadowLooper.idleMainLooper();
        }

        assertEquals(25, adapter.items.size());
        // Offsets 0, 10 and 20, with no 30, because the third page brought the count to 25, the
        // total.
        assertEquals(List.of(0, 10, 20), loader.offsets);
    }

    @Test
    public void failedFirstPageShowsTheErrorViewAndRetryReloads() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Adapter adapter = new Adapter();
        RecyclerPaginatedView view = createView(activity, adapter);
        Loader loader = new Loader(adapter, 5);
        loader.failing = true;

        // Builder defaults; only the loader's failing flag shapes this test.
        Paginator.builder(loader).buildAndBind(view);
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, view.getErrorView().getVisibility());
        assertEquals(0, adapter.items.size());

        loader.failing = false;
        ((DefaultErrorView) view.getErrorView()).getErrorButton().performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(5, adapter.items.size());
        assertTrue(view.isListShown());
    }

    @Test
    public void errorViewShownAgainAfterADetachReloadsWhenTheConnectionReturns() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Adapter adapter = new Adapter();
        RecyclerPaginatedView view = createView(activity, adapter);
        Loader loader = new Loader(adapter, 5);
        loader.failing = true;

        Paginator.builder(loader).buildAndBind(view);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, view.getErrorView().getVisibility());

        // the screen is left and shown again, its error still up
        ((ViewGroup) view.getParent()).removeView(view);
        // The same view goes back into the activity with its error view still showing.
        activity.setContentView(view, new FrameLayout.LayoutParams(480, 800));

        loader.failing = false;
        // A connectivity broadcast is the only trigger for the reload; no button is pressed.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idles the looper while letting one second pass, so delayed work posted after the
        // broadcast can run too.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(5, adapter.items.size());
        assertTrue(view.isListShown());
    }
}
