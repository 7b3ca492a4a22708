/*
 * Runs the sticker store and a pack's details screen against a LocalApiServer that answers the
 * catalog with two free packs and a purchase with the state purchased. The store is built in
 * TabletDialogActivity from the store builder's intent. The details screen is built in
 * FragmentWrapperActivity, with the pack passed as the "data" parcelable. Each test waits through
 * TestViews.await until the expected titles show, and the purchase test then reads the form the
 * server recorded.
 */
package sova.x.fragments.stickers;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.vk.dto.stickers.StickerStockItem;
import com.vk.navigation.FragmentLauncher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.FragmentWrapperActivity;
import sova.x.R;
import sova.x.TestViews;
import sova.x.TabletDialogActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The sticker store lists the packs of its catalog (store.getCatalog); a free pack's details take it (store.purchase). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StickerScreensTest {
    /**
     * One pack's JSON is used both in the catalog answer and for the details screen's argument, so
     * both see pack id 1.
     */
    private static final String OWLS = "{\"id\":1,\"title\":\"Owls\",\"author\":\"Night owls\",\"payment_type\":\"free\"}";
    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
        // The catalog holds one section with two free packs, Owls (id 1) and Bats (id 2); the
        // banner and notification lists are empty.
        api.answer("/method/store.getCatalog", "{\"response\":{\"sections\":[{\"id\":\"new\",\"title\":\"New\",\"items\":[" + OWLS + ","
                + "{\"id\":2,\"title\":\"Bats\",\"author\":\"Cave\",\"payment_type\":\"free\"}]}],\"banners\":[],\"notifications\":[]}}");
        api.answer("/method/store.purchase", "{\"response\":{\"state\":\"purchased\"}}");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void storeListsTheCatalogsPacks() throws Exception {
        Intent intent = new StickerStoreFragment.Builder(RuntimeEnvironment.getApplication()).createIntent(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(TabletDialogActivity.class, intent).setup().get();
        assertTrue(TestViews.await(activity, "Owls", "Bats"));
    }

    @Test
    public void freePackIsTakenFromItsDetails() throws Exception {
        Bundle args = new Bundle();
        // The parcelable is parsed from the same OWLS JSON the catalog serves.
        args.putParcelable("data", StickerStockItem.parse(new JSONObject(OWLS), 0));
        Activity activity = Robolectric.buildActivity(FragmentWrapperActivity.class, new FragmentLauncher(StickersDetailsFragment.class, args)
                .createIntent(RuntimeEnvironment.getApplication())).setup().get();
        assertTrue(TestViews.await(activity, "Owls"));
        activity.findViewById(R.id.sticker_button).performClick();
        // Waits for the store.purchase request and checks that it names pack 1.
        assertEquals("1", api.awaitForms("/method/store.purchase", true).get(0).get("product_id"));
    }
}
