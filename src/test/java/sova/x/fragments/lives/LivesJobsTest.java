package sova.x.fragments.lives;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.x.JobRun;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;
import sova.x.TestViews;
import sova.x.live.LivePlayerActivity;
import sova.x.live.views.da.DaContract;
import sova.x.live.views.da.DaView;

import static org.junit.Assert.assertNotNull;

/** The menu's Live row lists the broadcasts on air; a broadcast opens in the live player under its owner's name, its comments in the chat. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class LivesJobsTest {

    @Test
    public void livesListOpensThePlayer() throws Exception {
        MainActivity main = JobRun.signIn();
        JobRun.menu(main, "Live");
        assertNotNull(JobRun.await(main, "Moonrise over the mill", 3000));
        assertNotNull(JobRun.await(main, "Owls at the lake", 100));

        JobRun.tap(main.findViewById(R.id.video_wrap));
        JobRun.idle(1000);
        Activity player = JobRun.nextOf(LivePlayerActivity.class);

        // The owner's widget writes the name with no-break spaces.
        assertNotNull(JobRun.await(player, "Night\u00A0owls", 3000));
        assertNotNull(JobRun.await(player, "LIVE", 1000));
        // the chat brings the broadcast's comments through its events' long poll
        assertNotNull(JobRun.await(player, "The moon is up over the mill", 5000));
    }

    /** The donation form: an amount too long for a number is answered with the minimum under the field, the form stays. */
    @Test
    public void donationAmountTooLongShowsTheMinimum() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DaView form = new DaView(activity);
        form.setPresenter(new DaContract.Presenter() {
            @Override public void load() { }
            @Override public void onResume() { }
            @Override public void onPause() { }
            @Override public void retry() { }
            @Override public boolean isAmountValid(int amount) { return amount >= 10; }
            @Override public int getMinAmount() { return 10; }
            @Override public int getMaxCommentLength() { return 300; }
            @Override public boolean isCommentValid(String comment) { return true; }
            @Override public void sendDonation(int amount, String message) { }
            @Override public void selectPayin(int position) { }
            @Override public void pay() { }
        });
        form.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        form.showDonationForm();
        View content = form.getContentView();
        TestViews.find(content, EditText.class).setText("99999999999");
        JobRun.tap(JobRun.find(content, "Send", true));
        assertNotNull(JobRun.find(content, "At least 10 RUB", true));
    }
}
