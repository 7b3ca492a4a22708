/*
 * Robolectric test that uses an anonymous ItemAdapter whose two required methods return stub
 * values, as the adapter is never attached to a list and no row is created. A data observer counts
 * onChanged calls while one item is added and then all items are cleared.
 */
package sova.ui.holder;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** Adding or clearing rows with the notify flag set tells the list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ItemAdapterTest {

    @Test
    public void addAndClearWithNotifyTellTheList() {
        ItemAdapter adapter = new ItemAdapter() {
            @Override
            public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public int getItemFlags(int position) {
                return 0;
            }
        };
        // A one-element array so that the anonymous observer can increment a count that the test
        // reads.
        final int[] changed = {0};
        // Only onChanged is overridden, so range notifications such as item inserted would leave
        // the count alone; the asserts thus require a full change notification.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changed[0]++;
            }
        });
        // The true flag asks for a notification, taking the count from 0 to 1.
        adapter.addItems(Collections.singletonList(ItemAdapter.Item.create(1, "row")), true);
        assertEquals(1, changed[0]);
        // Clearing with notify counts a second change, bringing the total to 2.
        adapter.clearItems(true);
        assertEquals(2, changed[0]);
    }
}
