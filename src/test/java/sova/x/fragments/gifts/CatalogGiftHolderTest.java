/*
 * Checks CatalogGiftHolder's title precedence using one holder that is rebound to different
 * CatalogedGift objects. A disabled gift reads as unavailable; otherwise a gifts_left count reads
 * as "N left"; otherwise the price reads as votes. The click listener is set once and must receive
 * the bound gift object itself.
 */
package sova.x.fragments.gifts;

import android.app.Application;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import sova.x.R;
import sova.x.api.models.CatalogedGift;
import sova.x.callbacks.ItemClickListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CatalogGiftHolderTest {

    /**
     * A gift card says what matters most: unavailable when the gift can't be given, how many are
     * left for a limited gift, else its price; tapping the card hands the gift on.
     */
    @Test
    public void cardShowsStateThenStockThenPriceAndTapChoosesTheGift() throws Exception {
        CatalogGiftHolder holder = new CatalogGiftHolder(new FrameLayout(RuntimeEnvironment.getApplication()));
        TextView title = holder.itemView.findViewById(R.id.title);
        // Declared final so the anonymous listener can add to it; each tap appends one gift.
        final List<CatalogedGift> chosen = new ArrayList<>();
        holder.setClickListener(new ItemClickListener<CatalogedGift>() {
            @Override
            public void onItemClick(CatalogedGift gift) {
                chosen.add(gift);
            }
        });

        // price 3 and gifts_left 2: the stock wins over the price, so the title is "2 left".
        CatalogedGift limited = new CatalogedGift(new JSONObject("{\"gift\": {\"id\": 5}, \"price\": 3, \"gifts_left\": 2}"));
        holder.setItem(limited);
        assertEquals("2 left", title.getText().toString());

        // Without gifts_left, the same price 3 becomes "3 votes".
        holder.setItem(new CatalogedGift(new JSONObject("{\"gift\": {\"id\": 6}, \"price\": 3}")));
        assertEquals("3 votes", title.getText().toString());

        // disabled is set on the already parsed object; rebinding it shows the unavailable string
        // even though it still has 2 left.
        limited.disabled = true;
        holder.setItem(limited);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unavailable), title.getText().toString());

        // The tap comes after the last setItem, so the listener gets the disabled gift, and
        // assertSame checks identity rather than equality.
        holder.itemView.performClick();
        assertEquals(1, chosen.size());
        assertSame(limited, chosen.get(0));
    }
}
