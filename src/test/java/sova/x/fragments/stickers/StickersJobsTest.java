package sova.x.fragments.stickers;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vk.common.cache.CacheManager;
import com.vk.core.util.Screen;
import com.vk.core.vc.KeyboardController;
import com.vk.dto.stickers.StickerItem;
import com.vk.dto.stickers.StickerStockItem;
import com.vk.imageloader.view.VKImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import sova.api.store.StickerStockItemRequest;
import sova.app.fragments.messages.chat.ChatActivity;
import sova.app.fragments.messages.chat.ChatFragment;
import sova.x.AudioMessagePlayerService;
import sova.x.FragmentDialogActivity;
import sova.x.JobRun;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TabletDialogActivity;
import sova.x.TestVKApplication;
import sova.x.TestViews;
import sova.x.auth.VKAuth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A chat's stickers keyboard: the favorite and the recently used stickers, a tapped one sent, a held sticker made a favorite; its sticker store: a free pack is added, a paid one waits for the app store; a pack's screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class StickersJobsTest {

    @Test
    public void keyboardStoreAddsFreePackAndLeavesPaidOne() throws Exception {
        Activity store = openStore();
        View free = row(store, "Dawn chorus");
        View paid = row(store, "Moon owls");
        assertEquals("Free", ((TextView) free.findViewById(R.id.sticker_button)).getText().toString());

        free.findViewById(R.id.sticker_button).performClick();
        paid.findViewById(R.id.sticker_button).performClick();

        for (int i = 0; i < 30 && !row(store, "Dawn chorus").findViewById(R.id.sticker_ok).isShown(); i++) {
            JobRun.idle(100);
        }
        assertTrue(row(store, "Dawn chorus").findViewById(R.id.sticker_ok).isShown());
        assertEquals("75 RUB", ((TextView) row(store, "Moon owls").findViewById(R.id.sticker_button)).getText().toString());
        assertTrue(((StickerStockItem) new StickerStockItemRequest(2).execSync()).isPurchased());
        assertFalse(((StickerStockItem) new StickerStockItemRequest(3).execSync()).isPurchased());
    }

    @Test
    public void storeRowOpensThePack() throws Exception {
        Activity store = openStore();
        row(store, "Moon owls").performClick();
        JobRun.idle(300);

        Activity pack = JobRun.nextOf(FragmentDialogActivity.class);
        assertNotNull(JobRun.await(pack, "Owls under the full moon", 3000));
        assertNotNull(JobRun.await(pack, "75 RUB", 100));
    }

    @Test
    public void keyboardShowsTheFavoritesAtSignInAndTheRecentlyUsedStickersFirstAndDropsBothAtSignOut() throws Exception {
        // Anna sent sticker 13, Boris 11 and then 12 (from another device): the start asks for them
        JobRun.call("anna@example.org", "owl-night", "messages.send", "peer_id=2&sticker_id=13&random_id=20");
        JobRun.call("boris@example.org", "owl-day", "messages.send", "peer_id=1&sticker_id=11&random_id=21");
        JobRun.call("boris@example.org", "owl-day", "messages.send", "peer_id=1&sticker_id=12&random_id=22");
        View keyboard = keyboard(JobRun.signIn(), 2);
        // the start keeps her recently used ones
        List<StickerItem> recent = CacheManager.<StickerItem>load("stickers_recent_list_v1").blockingFirst();
        assertEquals(1, recent.size());
        assertEquals(13, recent.get(0).getStickerId());
        TestViews.touch(JobRun.find(keyboard, "Stickers"));
        ViewGroup stickers = keyboard.findViewById(R.id.rv_stickers);
        // her favorite sticker, which the start loads from the service, stands first
        assertNotNull(JobRun.find(stickers.getChildAt(0), "Favorites"));
        assertEquals(11, stickers.getChildAt(1).getTag(R.id.id));
        View cell = stickers.getChildAt(3);
        assertEquals(13, cell.getTag(R.id.id));
        // the cell shows the picture at the address the service gave for it
        assertEquals(new org.json.JSONObject(JobRun.call("anna@example.org", "owl-night", "messages.getRecentStickers", "")).getJSONObject("response")
                .getJSONArray("items").getJSONObject(0).getJSONArray("images").getJSONObject(0).getString("url"), ((VKImageView) cell).getUrl());
        // her sign-out (VKAuth.logout, as the settings' Log out calls it) takes her recent and favorite stickers: Boris's keyboard shows his
        VKAuth.logout("settings");
        keyboard = keyboard(JobRun.signIn("boris@example.org", "owl-day"), 1);
        TestViews.touch(JobRun.find(keyboard, "Stickers"));
        stickers = keyboard.findViewById(R.id.rv_stickers);
        assertNotNull(JobRun.find(stickers.getChildAt(0), "Recently used"));
        assertEquals(12, stickers.getChildAt(1).getTag(R.id.id));
        assertEquals(11, stickers.getChildAt(2).getTag(R.id.id));
        // they are of his pack: a tap on 11 sends it, and the keyboard opened again has it first, once
        TestViews.touch(stickers.getChildAt(2));
        for (int i = 0; i < 100 && lastSticker() != 11; i++) {
            JobRun.idle(50);
        }
        assertEquals(11, lastSticker());
        keyboard = keyboard(JobRun.main.get(), 1);
        TestViews.touch(JobRun.find(keyboard, "Stickers"));
        stickers = keyboard.findViewById(R.id.rv_stickers);
        assertEquals(11, stickers.getChildAt(1).getTag(R.id.id));
        assertEquals(12, stickers.getChildAt(2).getTag(R.id.id));
        assertNotNull(JobRun.find(stickers.getChildAt(3), "Owls"));
    }

    @Test
    public void heldStickerIsAddedToTheFavoritesAndRemoved() throws Exception {
        View keyboard = keyboard(JobRun.signIn("boris@example.org", "owl-day"), 1);
        TestViews.touch(JobRun.find(keyboard, "Stickers"));
        // a finger held on 13 of his Owls pack opens its preview, whose "Add to favorites" makes it a favorite, on the service too
        JobRun.tap(JobRun.find(hold(((ViewGroup) keyboard.findViewById(R.id.rv_stickers)).getChildAt(3)), "Add to favorites"));
        keyboard = keyboard(JobRun.main.get(), 1);
        TestViews.touch(JobRun.find(keyboard, "Stickers"));
        ViewGroup stickers = keyboard.findViewById(R.id.rv_stickers);
        assertNotNull(JobRun.find(stickers.getChildAt(0), "Favorites"));
        assertEquals(13, stickers.getChildAt(1).getTag(R.id.id));
        assertTrue(JobRun.call("boris@example.org", "owl-day", "store.getFavoriteStickers", "").contains("\"sticker_id\":13"));
        // held again it reads "Remove from favorites", which takes it out
        JobRun.tap(JobRun.find(hold(stickers.getChildAt(1)), "Remove from favorites"));
        keyboard = keyboard(JobRun.main.get(), 1);
        TestViews.touch(JobRun.find(keyboard, "Stickers"));
        assertNotNull(JobRun.find(((ViewGroup) keyboard.findViewById(R.id.rv_stickers)).getChildAt(0), "Owls"));
        assertTrue(JobRun.call("boris@example.org", "owl-day", "store.getFavoriteStickers", "").contains("\"count\":0"));
    }

    @Test
    public void keyboardPanelTakesTheKeyboardsPlace() throws Exception {
        keyboard(JobRun.signIn(), 2);
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(Screen.getWidth(), panel.getWidth());
        assertEquals(KeyboardController.getKeyboardHeight(), panel.getHeight());
    }

    /** A finger held on the view; the long-tap preview it opens. */
    private static View hold(View v) throws Exception {
        TestViews.touch(v, 1600);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The sticker of Anna's last message in her chat with Boris. */
    private static int lastSticker() throws Exception {
        return JobRun.lastMessage("anna@example.org", "owl-night", 2).getJSONArray("attachments").getJSONObject(0)
                .getJSONObject("sticker").getInt("sticker_id");
    }

    /** Signs in, opens Boris's chat and the store from its stickers keyboard. */
    private static Activity openStore() throws Exception {
        JobRun.tap(JobRun.find(keyboard(JobRun.signIn(), 2), "Store"));
        Activity store = JobRun.nextOf(TabletDialogActivity.class);
        assertNotNull(JobRun.await(store, "Moon owls", 5000));
        return store;
    }

    /** The stickers keyboard of the chat with that peer, as the peer's conversation row opens it (the list is messaging's job). */
    private static View keyboard(MainActivity main, int peer) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestViews.playerService(AudioMessagePlayerService.class);
        Activity chat = Robolectric.buildActivity(ChatActivity.class, new ChatFragment.Builder().withPeerId(peer).createIntent(main)).setup().get();
        JobRun.idle(500);
        chat.findViewById(R.id.writebar_emoji).performClick();
        JobRun.idle(300);
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /** The store's row of the pack with that title. */
    private static View row(Activity store, String title) throws Exception {
        return (View) JobRun.await(store, title, 100).getParent().getParent();
    }
}
