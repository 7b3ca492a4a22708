/*
 * Runs three gift fragments inside FragmentWrapperActivity against stubbed gift methods and checks
 * both the screen text and the form fields each request sent. setUp registers the catalog and send
 * answers that all tests share, while the profile gifts answer is added inside its own test.
 * tearDown stops the server after every test. The catalog and send screens are launched from plain
 * argument bundles through FragmentLauncher, the profile gifts screen through its Builder. The
 * send test polls the main looper so its assertions run only once the screen is finishing, or
 * after the polling gives up.
 */
package sova.x.fragments.gifts;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.vk.dto.user.UserProfileGift;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import sova.api.LocalApiServer;
import sova.x.FragmentWrapperActivity;
import sova.x.R;
import sova.x.TestViews;
import sova.x.api.models.CatalogedGift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gift catalog lists the categories of gifts.getCatalog; a profile's gifts (gifts.get) show their sender and message; the send screen sends the gift with its message (gifts.send) and closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GiftScreensTest {
    /**
     * One gift with id 50 and price 3. It is placed in both catalog categories and parcelled into
     * the send screen's arguments, so gift_id 50 is expected in the send form.
     */
    private static final String GIFT = "{\"gift\":{\"id\":50,\"thumb_48\":\"\",\"thumb_96\":\"\",\"thumb_256\":\"\"},\"price\":3}";
    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
        // Balance 20 and two categories, each holding GIFT; the test reads only the two category
        // titles.
        api.answer("/method/gifts.getCatalog", "{\"response\":{\"balance\":20,\"items\":[{\"name\":\"popular\",\"title\":\"Popular\",\"items\":["
                + GIFT + "]},{\"name\":\"owls\",\"title\":\"Owl gifts\",\"items\":[" + GIFT + "]}],\"notifications\":[]}}");
        // withdrawn_votes 3 equals GIFT's price.
        api.answer("/method/gifts.send", "{\"response\":{\"success\":1,\"withdrawn_votes\":3}}");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void catalogListsTheGiftCategories() throws Exception {
        Bundle args = new Bundle();
        // users carries the single recipient 5, which the catalog request must send as user_id.
        args.putIntegerArrayList("users", new ArrayList<>(Arrays.asList(5)));
        Activity activity = Robolectric.buildActivity(FragmentWrapperActivity.class, new FragmentLauncher(GiftsCatalogFragment.class, args)
                .createIntent(RuntimeEnvironment.getApplication())).setup().get();
        assertTrue(TestViews.await(activity, "Popular", "Owl gifts"));
        assertEquals("5", api.forms("/method/gifts.getCatalog").get(0).get("user_id"));
    }

    @Test
    public void profileGiftsListTheGiftsWithSenderAndMessage() throws Exception {
        // from_id 7 matches the id in the profiles array, which supplies the sender name expected
        // on the item next to its message.
        api.answer("/method/gifts.get", "{\"response\":{\"count\":1,\"items\":[{\"id\":4,\"from_id\":7,\"date\":1500000000,"
                + "\"message\":\"Happy night\",\"gift\":{\"id\":50,\"thumb_256\":\"\"}}],"
                + "\"profiles\":[{\"id\":7,\"first_name\":\"Eva\",\"last_name\":\"Moss\"}]}}");
        // setUser gives user id 5, which gifts.get must send as user_id.
        Activity activity = Robolectric.buildActivity(FragmentWrapperActivity.class, new ProfileGiftsFragment.Builder()
                .setUser(new UserProfileGift(new JSONObject("{\"id\":5,\"first_name\":\"Ivo\",\"last_name\":\"Berg\"}"))).setTitle("Ivo")
                .createIntent(RuntimeEnvironment.getApplication())).setup().get();
        assertTrue(TestViews.await(activity, "Eva Moss", "Happy night"));
        assertEquals("5", api.forms("/method/gifts.get").get(0).get("user_id"));
    }

    @Test
    public void sendButtonSendsTheGiftWithTheMessage() throws Exception {
        Bundle args = new Bundle();
        // Two recipients, which the send form must join as "5,7".
        args.putIntegerArrayList("uids", new ArrayList<>(Arrays.asList(5, 7)));
        args.putParcelable("gift", new CatalogedGift(new JSONObject(GIFT)));
        // A balance of 20 against GIFT's price of 3.
        args.putInt("balance", 20);
        Activity activity = Robolectric.buildActivity(FragmentWrapperActivity.class, new FragmentLauncher(GiftSendFragment.class, args)
                .createIntent(RuntimeEnvironment.getApplication())).setup().get();
        ((EditText) activity.findViewById(R.id.message)).setText("Hoo");
        activity.findViewById(R.id.send).performClick();
        // At most 100 rounds of 50 ms, about five seconds. Each sleep gives the request time and
        // each idle runs posted main-thread work. The loop ends as soon as the activity is
        // finishing.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The first recorded gifts.send form must hold the recipients, the gift id and the typed
        // message "Hoo".
        Map<String, String> form = api.forms("/method/gifts.send").get(0);
        assertEquals("5,7", form.get("user_ids"));
        assertEquals("50", form.get("gift_id"));
        assertEquals("Hoo", form.get("message"));
        assertTrue(activity.isFinishing());
        // get(0) expects the gift-sent broadcast to be the first intent broadcast through the
        // application in this test.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("sova.x.ACTION_GIFT_SENT", sent.getAction());
    }
}
