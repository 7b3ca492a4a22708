package sova.x.fragments.stickers;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.vk.dto.stickers.StickerStockItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sticker store from a chat's stickers keyboard: a free pack is added, a paid one waits for the app store; a pack's screen. */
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

        Activity pack = nextOf(FragmentDialogActivity.class);
        assertNotNull(JobRun.await(pack, "Owls under the full moon", 3000));
        assertNotNull(JobRun.await(pack, "75 RUB", 100));
    }

    /** Signs in, opens Boris's chat and the store from its stickers keyboard. */
    private static Activity openStore() throws Exception {
        TestViews.openClickLock();
        MainActivity main = JobRun.signIn();
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, AudioMessagePlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioMessagePlayerService.class),
                Robolectric.buildService(AudioMessagePlayerService.class, bind).create().get().onBind(bind));
        // Boris's chat, as his conversation row opens it (the conversation list is messaging's job)
        Activity chat = Robolectric.buildActivity(ChatActivity.class, new ChatFragment.Builder().withPeerId(2).createIntent(main)).setup().get();
        JobRun.idle(500);
        chat.findViewById(R.id.writebar_emoji).performClick();
        JobRun.idle(300);
        View keyboard = shadowOf(app).getLatestPopupWindow().getContentView();
        JobRun.tap(JobRun.find(keyboard, "Store"));
        Activity store = nextOf(TabletDialogActivity.class);
        assertNotNull(JobRun.await(store, "Moon owls", 5000));
        return store;
    }

    /** The store's row of the pack with that title. */
    private static View row(Activity store, String title) throws Exception {
        return (View) JobRun.await(store, title, 100).getParent().getParent();
    }

    private static <T extends Activity> T nextOf(Class<T> cls) throws Exception {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                T activity = Robolectric.buildActivity(cls, next).setup().get();
                JobRun.idle(500);
                return activity;
            }
        }
        return null;
    }
}
