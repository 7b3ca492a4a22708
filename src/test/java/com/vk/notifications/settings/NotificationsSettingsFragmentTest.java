/*
 * Covers two things against a LocalApiServer. First, NotificationsSettingsFragment loads
 * execute.getNotificationsSettings and lists the section title, its categories and the ignored
 * sources' count. Second, NotificationSettingsAdapter, used alone with one category, turns a push
 * switch back when account.setPushSettings fails, and sends no second request. The list test keeps
 * pumping the main looper and laying out the RecyclerView until the texts appear. The switch test
 * waits for the request and the restored state, then idles once more before counting requests.
 */
package com.vk.notifications.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.TestViews.findList;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.vk.common.view.settings.SettingsSwitchView;
import com.vk.dto.notifications.settings.NotificationSettingsCategory;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.TestViews;

/** The notification settings screen shows the answered sections with their categories and the ignored sources' count. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationsSettingsFragmentTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void showsTheSectionsAndCategories() throws Exception {
        // One section named Reactions with two items, plus ignore_source_count 3. That count is
        // what the "3 " check at the end looks for.
        api.answer("/method/execute.getNotificationsSettings", "{\"response\":{\"sections\":[{\"section_title\":\"Reactions\",\"items\":["
                + "{\"id\":\"likes\",\"label\":\"Likes\",\"icon_type\":\"like\",\"push_key\":\"like\",\"push_value\":\"on\",\"settings\":[]},"
                + "{\"id\":\"ignored_sources\",\"label\":\"Ignored sources\",\"icon_type\":\"cancel\"}]}],\"source_count\":0,\"ignore_source_count\":3}}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationsSettingsFragment fragment = new NotificationsSettingsFragment();
        // commitNow attaches the fragment at once, so getView() below is not null.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = findList(fragment.getView());
        String texts = "";
        // Up to 100 passes of about 50 ms each give the load roughly five seconds before the
        // assertions run.
        for (int i = 0; i < 100 && !texts.contains("Likes"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // A RecyclerView creates no child views until it is measured and laid out. Without
            // these two calls texts would stay empty and the loop would time out.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 2000);
            // The texts are read again on every pass, because rows may arrive after the first
            // layout.
            texts = sova.x.TestViews.texts(list);
        }
        // The request must actually have reached the server.
        assertFalse(api.forms("/method/execute.getNotificationsSettings").isEmpty());
        // Each expected text is followed by a pipe in TestViews.texts' output, so a label that
        // only starts with these words would not match. The texts go into the failure message.
        assertTrue(texts, texts.contains("Reactions|") && texts.contains("Likes|") && texts.contains("Ignored sources|"));
        assertTrue(texts, texts.contains("3 "));
    }

    @Test
    public void aFailedPushSwitchGoesBackWithoutAnotherRequest() throws Exception {
        // The push method always answers with an error, so any switch change has to fail.
        api.answer("/method/account.setPushSettings", "{\"error\":{\"error_code\":10,\"error_msg\":\"Internal server error\"}}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationSettingsAdapter adapter = new NotificationSettingsAdapter();
        // The category's push value is "on", so the switch starts checked and the click below
        // turns it off.
        adapter.setCategory(new NotificationSettingsCategory("likes", "Likes", null, "like", null, "like", "on", new ArrayList<>()));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 1);
        adapter.onBindViewHolder(holder, 0);
        SettingsSwitchView push = (SettingsSwitchView) holder.itemView;
        push.performClick();
        // Both must hold: the request was sent, and the switch is checked again after the failure.
        TestViews.waitFor(() -> !api.forms("/method/account.setPushSettings").isEmpty() && push.isChecked());
        // The extra wait and looper run give any request set off by turning the switch back time
        // to reach the server before the count.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one request: the failed switch is turned back without sending its state again.
        assertEquals(1, api.forms("/method/account.setPushSettings").size());
    }
}
