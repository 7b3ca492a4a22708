/*
 * Signs in through TestViews, runs the app initializer and clears StickerCache's private loading
 * field. It then calls reload and listens for the two broadcast actions the cache sends. It polls
 * the main looper until two intents arrive: an update carrying pack 1 marked added, then the
 * reload notice.
 */
package com.vk.stickers;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.vk.dto.stickers.StickerStockItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import sova.x.AppInitializer;
import sova.x.TestViews;
import standin.api.ApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StickerCacheTest {

    /**
     * Started in setUp and stopped in tearDown around each test.
     */
    private ApiStandIn api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.signedInStandIn();
        // Initializes the app before the cache is used.
        AppInitializer.init(RuntimeEnvironment.getApplication());
        // A reload another test started may still wait for its answer on that test's main looper, which runs no more.
        Field loading = StickerCache.class.getDeclaredField("loading");
        loading.setAccessible(true);
        // Clears the singleton's pending load, so reload below starts its own.
        loading.set(StickerCache.getInstance(), null);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /**
     * Reloading the user's packs (as after a purchase) tells the open store and pack screens: each
     * pack comes as an update, marked added, then the store is told to reload.
     */
    @Test
    public void reloadTellsTheStoreScreensEachPackAndTheReload() throws Exception {
        final List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter("sova.x.STICKERS_UPDATED");
        // Both actions share one filter and one receiver, so the list keeps their arrival order.
        filter.addAction("sova.x.STICKERS_RELOADED");
        // Registered with sova.x.permission.ACCESS_DATA as the broadcaster permission, so only
        // senders holding it are heard.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter, "sova.x.permission.ACCESS_DATA", null);

        StickerCache.getInstance().reload();
        // Up to 100 rounds of 50 ms, about 5 s, for both broadcasts.
        for (int i = 0; i < 100 && heard.size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Exactly two: one update for the single pack and one reload notice, in that order.
        assertEquals(2, heard.size());
        assertEquals("sova.x.STICKERS_UPDATED", heard.get(0).getAction());
        StickerStockItem pack = heard.get(0).getParcelableExtra("item");
        assertEquals(1, pack.id);
        assertTrue(pack.isAdded());
        assertEquals("sova.x.STICKERS_RELOADED", heard.get(1).getAction());
    }
}
