/*
 * Drives the new-chat screen inside a FragmentWrapperActivity against a LocalApiServer that
 * answers users.get and messages.createChat with fixed JSON. The test waits for the list to fill,
 * types a title, presses the create menu item, then reads the form the server recorded and the
 * intent the activity started. The answers are registered in setUp, before the activity is built
 * and makes its first request. tearDown resets the IM engine's config and stops the server, so the
 * next test starts from scratch.
 */
package sova.x.fragments.messages.new_chat;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.vk.im.ui.bridge.ImBridgeHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Map;

import sova.api.LocalApiServer;
import sova.app.fragments.messages.chat.ChatActivity;
import sova.im.ImManager;
import sova.x.FragmentWrapperActivity;
import sova.x.R;
import sova.x.TestViews;
import sova.x.im.sound.ImUiProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The new chat screen: it lists the invited users, and its menu button creates the chat with the typed title
 * (messages.createChat), opens it and closes with RESULT_OK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewChatFragmentTest {

    /**
     * Shared by setUp, the test and tearDown; besides answering, it records each request's form,
     * which the test reads back through forms().
     */
    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
        TestViews.imManager(api);
        ImBridgeHolder.setBridge(ImUiProvider.INSTANCE);
        api.answer("/method/users.get", "{\"response\":[{\"id\":1,\"first_name\":\"Anna\",\"last_name\":\"Lind\"},"
                + "{\"id\":5,\"first_name\":\"Ivo\",\"last_name\":\"Berg\"},{\"id\":7,\"first_name\":\"Eva\",\"last_name\":\"Moss\"}]}");
        api.answer("/method/messages.createChat", "{\"response\":12}");
    }

    @After
    public void tearDown() {
        // Sets the IM engine's config to null before the server is stopped, so no later test
        // inherits this test's engine setup.
        ImManager.getEngine().changeConfig(null);
        api.stop();
    }

    @Test
    public void menuButtonCreatesTheChatAndOpensIt() throws Exception {
        Intent intent = new NewChatFragment.NewChatFragmentBuilder().setUserIds(Arrays.asList(5, 7))
                .createIntent(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.vkim_recycler_view);
        // Up to 100 rounds of 50 ms, about 5 s in all: the sleep lets the server answer on its own
        // thread, and idling the main looper delivers the results to the adapter. The adapter may
        // still be null in the first rounds, hence the null check before counting.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 3); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The users.get answer lists three users, and the test requires three rows before it goes
        // on.
        assertEquals(3, list.getAdapter().getItemCount());
        ((TextView) activity.findViewById(R.id.vkim_title)).setText("Trip");

        // The click only starts the work; the create call and the navigation happen
        // asynchronously, so the loop below waits until the activity is finishing.
        shadowOf(activity).clickMenuItem(R.id.create_new_chat);
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Map<String, String> form = api.forms("/method/messages.createChat").get(0);
        // The invited ids reach the server as one comma-joined value in the order given to the
        // builder.
        assertEquals("5,7", form.get("user_ids"));
        assertEquals("Trip", form.get("title"));
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The server answered chat id 12, and the opened chat gets peer id 2000000012, that is
        // 2000000000 plus 12.
        assertEquals(2000000012, chat.getBundleExtra("args").getInt("peer_id"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
