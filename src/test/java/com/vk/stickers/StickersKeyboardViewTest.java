/*
 * Builds a StickersKeyboardView in a bare activity and gives it one parsed pack with two stickers
 * and one recent sticker. It lays the view out with AnimationConstantsTest.layout and taps a pack
 * sticker. The listener records onPackOpened's arguments, which must be the tapped sticker's id,
 * the same pack object and the "keyboard" referrer.
 */
package com.vk.stickers;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.RecyclerView;

import com.vk.core.util.AppContextHolder;
import com.vk.dto.stickers.StickerItem;
import com.vk.dto.stickers.StickerStockItem;
import com.vk.stickers.callbacks.StickerCallbacks;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sova.x.TestViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StickersKeyboardViewTest {

    /** The keyboard lists recent stickers and each pack under its header; tapping a sticker opens its pack. */
    @Test
    public void listsPacksAndOpensTappedPack() throws Exception {
        AppContextHolder.appContext = RuntimeEnvironment.getApplication();
        TestViews.openClickLock();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StickersKeyboardView keyboard = new StickersKeyboardView(activity);
        // Pack 7, purchased and active, holding stickers 70 and 71.
        StickerStockItem pack = StickerStockItem.parse(new JSONObject(
                "{\"id\": 7, \"title\": \"Owls\", \"purchased\": 1, \"active\": 1,"
                        + " \"stickers\": {\"items\": [{\"sticker_id\": 70}, {\"sticker_id\": 71}]}}"), 0);
        // Sticker 71 is also in the pack, so it appears both in the recent row and under the pack;
        // the count of 5 below includes both.
        StickerItem recent = StickerItem.fromJson(new JSONObject("{\"sticker_id\": 71}"));
        final List<Object> opened = new ArrayList<>();
        keyboard.setKeyboardListener(new StickerCallbacks() {
            @Override public void onStickerClicked(StickerItem item) { }
            @Override public void onStockIdSelected(int stockId) { }
            @Override public void onPackSelected(StickerStockItem p) { }
            @Override public void onPackOpened(int id, StickerStockItem p, String ref) {
                opened.add(id);
                opened.add(p);
                opened.add(ref);
            }
        });
        // The third list is empty, so it adds no rows to the count below.
        keyboard.setStickers(Collections.singletonList(pack), Collections.singletonList(recent), Collections.<StickerItem>emptyList());
        activity.setContentView(keyboard);
        // Lays the view out at 1080x1200, so view holders exist for
        // findViewHolderForAdapterPosition.
        AnimationConstantsTest.layout(keyboard);

        RecyclerView list = keyboard.findViewById(R.id.rv_stickers);
        // recent header, recent sticker, pack header, two pack stickers
        assertEquals(5, list.getAdapter().getItemCount());
        // Position 3 is the pack's first sticker, 70, given the row order in the comment above.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        // The id passed is the tapped sticker's (70), not the pack's (7).
        assertEquals(70, opened.get(0));
        // The same pack instance given to setStickers is handed back, not a copy.
        assertSame(pack, opened.get(1));
        assertEquals("keyboard", opened.get(2));
    }
}
