/*
 * Opens the two music alerts in a FragmentDialogActivity and clicks their buttons. The paused
 * alert's intent comes from showPausedAlert through the shadow application's queue of started
 * intents. The other alert's intent is built with FragmentLauncher and pointed at
 * FragmentDialogActivity. Each test checks the text shown, then that the click finishes the
 * dialog; for the paused alert, the click must also start the purchase screen.
 */
package sova.x.fragments.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.vk.core.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sova.x.FragmentDialogActivity;
import sova.x.R;

/** The music alerts: the paused alert says so and leads to the background purchase; the alert closes after it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MusicInfoFragmentTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The static holder is given the test application before any alert is built.
        AppContextHolder.appContext = app;
    }

    @Test
    public void pausedAlertLeadsToTheBackgroundPurchase() {
        Activity parent = Robolectric.buildActivity(Activity.class).setup().get();
        MusicInfoFragment.showPausedAlert(app, parent);
        Intent alert = shadowOf(app).getNextStartedActivity();
        // The started intent names the fragment to host under the "class" extra, and the dialog
        // activity is built from that same intent.
        assertEquals(MusicInfoFragment.class, alert.getSerializableExtra("class"));
        FragmentDialogActivity dialog = Robolectric.buildActivity(FragmentDialogActivity.class, alert).setup().get();
        // The text is looked up in the view of the fragment placed in fragment_wrapper.
        View alertView = dialog.getFragmentManager().findFragmentById(R.id.fragment_wrapper).getView();
        assertEquals(app.getString(R.string.music_pause_alert_title), ((TextView) alertView.findViewById(R.id.title)).getText().toString());
        alertView.findViewById(R.id.button_more).performClick();
        // The button's started intent names BuyMusicSubscriptionFragment through the same "class"
        // extra.
        Intent purchase = shadowOf(app).getNextStartedActivity();
        assertEquals(BuyMusicSubscriptionFragment.class, purchase.getSerializableExtra("class"));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void wasPausedAlertClosesWithItsCloseButton() {
        Intent intent = new com.vk.navigation.FragmentLauncher(MusicWasPausedFragment.class).createIntent(app);
        // setClass swaps the intent's target for FragmentDialogActivity, so the launcher's
        // fragment is hosted in the dialog activity.
        FragmentDialogActivity dialog = Robolectric.buildActivity(FragmentDialogActivity.class, intent.setClass(app, FragmentDialogActivity.class)).setup().get();
        assertEquals(app.getString(R.string.music_pause_alert_text), ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        dialog.findViewById(R.id.close_btn).performClick();
        assertTrue(dialog.isFinishing());
    }
}
