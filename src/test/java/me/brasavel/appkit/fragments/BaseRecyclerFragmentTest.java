/*
 * Exercises BaseRecyclerFragment's paging with a NumbersFragment that serves the integers 0 to 14
 * in pages of 10, reports a total of 15, and records each offset it is asked for. start attaches
 * the fragment with commitNow so its views exist, then calls startLoading. One test checks that
 * the first page shows at once and that idling the main looper fetches the second page at offset
 * 10. The other makes the fragment fail, so the error view shows the error's message and the
 * content is hidden.
 */
package me.brasavel.appkit.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import sova.api.ApiRequest2;
import sova.x.data.VKList;

/**
 * A recycler screen loads its first page with startLoading(), shows it, appends the next page when the list
 * is scrolled to its end while the total is not reached, and shows the error view when the first page fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BaseRecyclerFragmentTest {

    /**
     * Public and static with a no-argument constructor; super(10) is the page size that arrives in
     * loadPage as count.
     */
    public static final class NumbersFragment extends BaseRecyclerFragment<Integer> {
        /**
         * Records offsets in call order, so a repeated or skipped page shows up in the comparison.
         */
        final List<Integer> offsets = new ArrayList<>();
        boolean failing;

        public NumbersFragment() {
            super(10);
        }

        /**
         * Answers synchronously on the caller's thread with the values from offset up to min(15,
         * offset + count) - 1. Offset 0 yields 0 to 9, and offset 10 yields 10 to 14, five values
         * that bring the data up to the total of 15.
         */
        @Override
        protected void loadPage(int offset, int count) {
            offsets.add(offset);
            if (failing) {
                // The error carries code -1 and the message offline, which the error view is
                // expected to display.
                onError(new ApiRequest2.ApiError(-1, "numbers.get", "offline", null, null));
                return;
            }
            VKList<Integer> page = new VKList<>();
            page.setTotal(15);
            for (int i = offset; i < Math.min(15, offset + count); i++) {
                page.add(i);
            }
            onDataLoaded(page);
        }

        /**
         * The adapter reads the base class's data list directly, so it shows whatever the fragment
         * has stored after each page.
         */
        private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(String.valueOf(data.get(position)));
            }

            @Override
            public int getItemCount() {
                return data.size();
            }
        };

        @Override
        protected RecyclerView.Adapter getRecyclerAdapter() {
            return adapter;
        }
    }

    private NumbersFragment start(boolean failing) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NumbersFragment fragment = new NumbersFragment();
        fragment.failing = failing;
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Called after commitNow, so the list and content views already exist when the synchronous
        // page arrives.
        fragment.startLoading();
        return fragment;
    }

    @Test
    public void loadsTheFirstPageThenTheNextAtTheEnd() {
        NumbersFragment fragment = start(false);

        // loaded is already true here because loadPage answers before startLoading returns.
        assertTrue(fragment.loaded);
        assertEquals(10, fragment.data.size());
        assertEquals(10, fragment.list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, fragment.content.getVisibility());

        // The ten short rows do not fill the screen: laying the list out reaches its end.
        ShadowLooper.idleMainLooper();

        assertEquals(15, fragment.data.size());
        // Exactly two calls are expected: after the second page the data size equals the total of
        // 15, so no third page is requested.
        assertEquals(List.of(0, 10), fragment.offsets);
    }

    @Test
    public void failedFirstPageShowsTheError() {
        NumbersFragment fragment = start(true);

        assertEquals(View.VISIBLE, fragment.errorView.getVisibility());
        assertEquals(View.GONE, fragment.content.getVisibility());
        assertEquals("offline", ((TextView) fragment.errorView.findViewById(sova.x.R.id.error_text)).getText().toString());
    }
}
