/*
 * Hosts a subclass of EntriesListFragment whose createPresenter returns a recording Presenter,
 * adds it to a plain activity, and checks what the fragment does with that presenter. The
 * Presenter's Rows adapter supplies fixed-height rows bound to entries, and the fragment puts that
 * adapter behind a LoadMoreAdapter. The calls list records the order of handleArguments, onResume
 * and onBackPressed. After layout, getSelectorBounds is checked on a row that shares its entry
 * with a neighbour and on a row that does not.
 */
package com.vk.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.vk.core.util.AppContextHolder;
import com.vk.lists.ItemListAdapter;
import com.vk.lists.LoadMoreAdapter;
import com.vk.newsfeed.contracts.NewsfeedContract;
import com.vk.newsfeed.holders.EntryViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sova.x.NewsEntry;

/**
 * A feed list screen shows its presenter's rows, hands the presenter its arguments and the back press, and the
 * selector of a row covers all rows of the same entry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EntriesListFragmentTest {

    /** Rows of entries: the entry of each row. */
    static final class Rows extends ItemListAdapter<NewsEntry, RecyclerView.ViewHolder> {
        /**
         * Every row is a bare view 50 pixels high, so row i starts at y = 50 * i, and the selector
         * bounds checked below can be worked out by hand.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = new View(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
            return new EntryViewHolder(row) {
            };
        }

        /**
         * Each holder is given the entry at its position, so with the items a, a, b, rows 0 and 1
         * both hold a and row 2 holds b.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((EntryViewHolder) holder).setEntry(getItem(position));
        }
    }

    static final class Presenter implements NewsfeedContract.NewsfeedPresenter {
        final Rows adapter = new Rows();
        /**
         * Holds the names of the callbacks in the order they ran, so the test can check both which
         * ones ran and their order.
         */
        final List<String> calls = new ArrayList<>();
        Bundle args;

        @Override public RecyclerView.Adapter<?> getAdapter() { return adapter; }
        @Override public void handleArguments(Bundle args) { this.args = args; calls.add("args"); }
        @Override public void onScrolled(int dx, int dy) { }
        @Override public void onScrollStateChanged(int newState) { }
        @Override public void onBackClick(NewsfeedContract.NewsfeedView view) { }
        /**
         * Returns true, and the test checks that the fragment's own onBackPressed passes this
         * value on.
         */
        @Override public boolean onBackPressed() { calls.add("back"); return true; }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { }
        @Override public void onConfigurationChanged() { }
        @Override public void onShown() { }
        @Override public void onResume() { calls.add("resume"); }
        @Override public void onPause() { }
        @Override public void onDestroyView() { }
        @Override public void onDestroy() { }
    }

    public static final class Entries extends EntriesListFragment {
        /**
         * Created together with the fragment, so the test can fill its adapter before the fragment
         * is attached.
         */
        final Presenter presenter = new Presenter();

        @Override
        protected NewsfeedContract.NewsfeedPresenter createPresenter() {
            return presenter;
        }
    }

    @Before
    public void setUp() {
        AppContextHolder.appContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void showsThePresentersRowsAndTheSelectorCoversOneEntry() {
        NewsEntry a = new NewsEntry();
        NewsEntry b = new NewsEntry();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Entries fragment = new Entries();
        Bundle args = new Bundle();
        args.putString("feed", "top");
        fragment.setArguments(args);
        // The items are set before commitNow, so the list already has three rows when the fragment
        // first shows: two rows of a, then b.
        fragment.presenter.adapter.setItems(Arrays.asList(a, a, b));
        // commitNow takes the fragment through creation and resume at once, which is why args and
        // resume are already recorded on the next lines.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getRecyclerView();
        // The list's adapter is a LoadMoreAdapter whose delegate is the presenter's own adapter
        // object.
        assertSame(fragment.presenter.adapter, ((LoadMoreAdapter) list.getAdapter()).delegate);
        assertEquals("top", fragment.presenter.args.getString("feed"));
        assertEquals(Arrays.asList("args", "resume"), fragment.presenter.calls);

        // Gives the list its size; the bounds below match a list 480 pixels wide and 800 pixels
        // high.
        sova.x.JobRun.layout(list);
        Rect bounds = new Rect();
        fragment.getSelectorBounds(list.getChildAt(1), bounds);
        // Row 1 is the second row of entry a, so the selector spans rows 0 and 1: y from 0 to 100
        // at 50 pixels each.
        assertEquals(new Rect(0, 0, 480, 100), bounds);
        fragment.getSelectorBounds(list.getChildAt(2), bounds);
        // Row 2 holds b and is the last row; its selector runs from y 100 down to the list's
        // bottom at 800, not just to 150.
        assertEquals(new Rect(0, 100, 480, 800), bounds);

        assertTrue(fragment.onBackPressed());
        // The back press is the third call, after args and resume.
        assertEquals("back", fragment.presenter.calls.get(2));
    }
}
