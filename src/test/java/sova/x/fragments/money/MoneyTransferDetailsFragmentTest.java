/*
 * Checks the money transfer details dialog twice: with a pending transfer the user sent, and with
 * one the user received, accepted and then left. Each test builds a MoneyTransfer and its
 * UserProfile from JSON, calls showDetails, takes the intent it started from the shadow
 * application and builds a FragmentDialogActivity from it. The server from setUp records forms and
 * answers cancelTransfer. The second test adds a getTransfers answer that blocks on two latches,
 * so the test decides when the reply arrives relative to the screen's destruction.
 */
package sova.x.fragments.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.vk.dto.money.MoneyTransfer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.FragmentDialogActivity;
import sova.x.R;
import sova.x.TestViews;
import sova.x.UserProfile;

/** A pending transfer the user sent shows as pending with a cancel button; cancelling asks the server and closes the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MoneyTransferDetailsFragmentTest {

    private LocalApiServer api;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The 42 passed here is the from_id of the sent transfer and the to_id of the received
        // one.
        api = TestViews.prepare(42, "t1");
        api.answer("/method/money.cancelTransfer", "{\"response\":1}");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void pendingSentTransferCanBeCancelled() throws Exception {
        MoneyTransfer transfer = new MoneyTransfer(new JSONObject("{\"id\":9,\"from_id\":42,\"to_id\":2,\"status\":0,\"date\":1500000000,"
                + "\"comment\":\"for tea\",\"amount\":{\"amount\":\"100\",\"currency\":{\"name\":\"RUB\"},\"text\":\"100\"}}"));
        // The recipient line checked below is the money_transfer_to string formatted with the
        // dative name fields given here.
        transfer.setUser(new UserProfile(new JSONObject("{\"id\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"first_name_dat\":\"Anna\",\"last_name_dat\":\"Leeva\"}")));
        MoneyTransferDetailsFragment.showDetails(transfer, app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        FragmentDialogActivity dialog = Robolectric.buildActivity(FragmentDialogActivity.class, intent).setup().get();

        assertEquals(app.getString(R.string.money_transfer_to, "Anna Leeva"), ((TextView) dialog.findViewById(R.id.tv_mt_to)).getText().toString());
        assertEquals("100", ((TextView) dialog.findViewById(R.id.tv_mt_sum)).getText().toString());
        assertEquals(app.getString(R.string.money_transfer_status_pending), ((TextView) dialog.findViewById(R.id.tv_mt_status)).getText().toString());
        // A sent pending transfer shows neither the accept/decline row nor the repeat action; the
        // only action clicked is cancel.
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_mt_pos_neg).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_mt_repeat).getVisibility());

        dialog.findViewById(R.id.tv_mt_cancel).performClick();
        // Up to 100 rounds of 50 ms: the sleep gives the server thread time to answer, and the
        // idle runs the callback that finishes the dialog.
        for (int i = 0; i < 100 && !dialog.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The cancel request names the transfer by its id, 9.
        assertEquals("9", api.forms("/method/money.cancelTransfer").get(0).get("transfer_id"));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void acceptLinkArrivingAfterTheScreenClosedIsIgnored() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        // This answer runs on the server thread and blocks it: it counts down asked as soon as the
        // request arrives, then waits on answer, so the test can hold the reply back until the
        // screen is gone.
        api.answer("/method/money.getTransfers", form -> {
            asked.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return "{\"response\":{\"count\":1,\"items\":[{\"id\":9,\"from_id\":2,\"to_id\":42,\"status\":0,\"date\":1500000000,"
                    + "\"accept_url\":\"https://vk.com/accept9\",\"amount\":{\"amount\":\"100\",\"currency\":{\"name\":\"RUB\"},\"text\":\"100\"}}]}}";
        });
        MoneyTransfer transfer = new MoneyTransfer(new JSONObject("{\"id\":9,\"from_id\":2,\"to_id\":42,\"status\":0,\"date\":1500000000,"
                + "\"amount\":{\"amount\":\"100\",\"currency\":{\"name\":\"RUB\"},\"text\":\"100\"}}"));
        transfer.setUser(new UserProfile(new JSONObject("{\"id\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"first_name_gen\":\"Anny\",\"last_name_gen\":\"Leey\"}")));
        MoneyTransferDetailsFragment.showDetails(transfer, app);
        // Taking the started intent here empties the shadow's queue, so the null check at the end
        // only sees activities started later.
        ActivityController<FragmentDialogActivity> controller = Robolectric.buildActivity(FragmentDialogActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        FragmentDialogActivity dialog = controller.get();
        // The received pending transfer, to_id 42, shows the accept/decline row, which the details
        // of the sent transfer hide.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_mt_pos_neg).getVisibility());

        // the user accepts, then leaves the screen before the accept link has come
        dialog.findViewById(R.id.positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits at most 5 s for the getTransfers request to reach the server, so the accept is
        // known to be in flight before the screen is torn down.
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        // Takes the activity through pause, stop and destroy while the reply is still held; the
        // countdown that follows releases it only afterwards.
        controller.pause().stop().destroy();
        answer.countDown();
        // About 1 s of sleep-and-idle rounds gives the late reply and any callbacks it posts time
        // to run.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The late reply carries an accept_url, yet no activity may be started once the screen has
        // been destroyed.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
