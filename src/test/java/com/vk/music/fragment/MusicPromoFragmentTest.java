/*
 * Hosts MusicPromoFragment in a bare Activity and presses its single button. The first three
 * presses move the ViewPager from page 0 to page 3; the fourth finishes the activity and sends
 * account.setInfo, which the local server answers with 1.
 */
package com.vk.music.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.R;
import sova.x.TestViews;

/** The music intro pages through its four pages and, at the end, closes and records the intro as shown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MusicPromoFragmentTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare(7, "tok");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void buttonTurnsThePagesThenFinishesAndSetsTheFlag() throws Exception {
        api.answer("/method/account.setInfo", "{\"response\":1}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commitNow adds the fragment at once, so its pager and button can be looked up on the
        // next lines.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, new MusicPromoFragment()).commitNow();
        ViewPager pager = activity.findViewById(R.id.pager);
        TextView button = activity.findViewById(R.id.button);

        for (int i = 0; i < 3; i++) {
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Three presses from page 0 end on page 3, the fourth and last page, where the button
        // shows its final text.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.music_promo_button_4), button.getText().toString());
        // Until the press on the last page the activity stays open.
        assertFalse(activity.isFinishing());

        button.performClick();
        assertTrue(activity.isFinishing());
        // Waits until the request has reached the server before its fields are read.
        api.awaitForms("/method/account.setInfo", false);
        // The intro is recorded as the setting music_intro with the value 1.
        assertEquals("music_intro", api.lastForm("/method/account.setInfo").get("name"));
        assertEquals("1", api.lastForm("/method/account.setInfo").get("value"));
    }
}
