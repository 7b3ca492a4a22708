/*
 * Exercises RecentStickerStorage with stickers built from ids alone. Adding puts the newest first,
 * the list keeps at most 32, re-adding moves a sticker to the front without growing the list, and
 * removing drops it. A second storage made after the first has saved restores that list through
 * restoreFromCache, seen through observeStickers.
 */
package com.vk.stickers.storage;

import static org.junit.Assert.assertEquals;

import com.vk.core.util.AppContextHolder;
import com.vk.dto.stickers.StickerItem;

import io.reactivex.observers.TestObserver;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecentStickerStorageTest {

    @Before
    public void setUp() {
        // Set before any storage is built, so code that reads AppContextHolder gets the test
        // application.
        AppContextHolder.appContext = RuntimeEnvironment.application;
    }

    private static StickerItem sticker(int id) {
        // Only the id matters to these tests; the other fields are null and the last is true.
        return new StickerItem(id, null, null, null, true);
    }

    @Test
    public void reusedStickerMovesToFrontAndListKeepsNewest32() {
        RecentStickerStorage storage = new RecentStickerStorage();
        for (int id = 1; id <= 33; id++) {
            storage.addSticker(sticker(id));
        }
        List<StickerItem> list = storage.getStickers();
        // After 33 adds, id 1, the oldest, is gone: the list runs 33 down to 2.
        assertEquals(32, list.size());
        assertEquals(33, list.get(0).getStickerId());
        assertEquals(2, list.get(31).getStickerId());

        storage.addSticker(sticker(10));
        list = storage.getStickers();
        assertEquals(32, list.size());
        // Re-adding 10 moves it to the front; the size stays 32 because the duplicate replaces its
        // old entry.
        assertEquals(10, list.get(0).getStickerId());

        storage.removeSticker(sticker(10));
        assertEquals(31, storage.getStickers().size());
        // Removing 10 leaves 31, with 33 back at the front.
        assertEquals(33, storage.getStickers().get(0).getStickerId());
    }

    @Test
    public void restoreFromCacheBringsBackTheSavedList() throws Exception {
        RecentStickerStorage first = new RecentStickerStorage();
        first.addSticker(sticker(7));
        first.addSticker(sticker(8));

        RecentStickerStorage second = new RecentStickerStorage();
        // Subscribes before restoring, so the restored emission is not missed.
        TestObserver<List<StickerItem>> observer = second.observeStickers().test();
        second.restoreFromCache();
        // Waits for one emission, which may arrive on another thread.
        observer.awaitCount(1);
        List<StickerItem> restored = observer.values().get(0);
        assertEquals(2, restored.size());
        // The newest add, 8, comes first and 7 second, the same order the first storage held.
        assertEquals(8, restored.get(0).getStickerId());
        assertEquals(7, second.getStickers().get(1).getStickerId());
    }
}
