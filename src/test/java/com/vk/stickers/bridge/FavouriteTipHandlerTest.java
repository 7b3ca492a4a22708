/*
 * Puts the favourite-stickers hint into the AuthSession hint list, then checks
 * FavouriteTipHandler. At first the tip is due and createInfoBubble returns a Dismissible. After
 * that bubble is dismissed, the tip is no longer due and a second createInfoBubble returns null.
 */
package com.vk.stickers.bridge;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;

import com.vk.core.util.Dismissible;
import com.vk.dto.hints.HintList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.x.TestViews;
import sova.x.auth.AuthSession;
import standin.api.ApiStandIn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FavouriteTipHandlerTest {

    /**
     * Started in setUp and stopped in tearDown around each test.
     */
    private ApiStandIn api;

    @Before
    public void setUp() throws Exception {
        // The shown hint is reported to the API: keep that call on this machine.
        api = TestViews.standIn();
        // The hint list holds one item whose id is keyboard:stickers_favourite_tip; commit saves
        // it before the test reads it.
        AuthSession.edit().setHintList(new HintList(new JSONObject(
                "{\"items\": [{\"id\": \"keyboard:stickers_favourite_tip\", \"title\": \"Favourites\","
                        + " \"description\": \"Hold a sticker to add it\"}]}"))).commit();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /** The favourite-stickers tip shows while the session holds its hint, and only once. */
    @Test
    public void tipShowsOnceFromTheSessionHints() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(FavouriteTipHandler.INSTANCE.getShouldShowTip());
        // The Rect is the anchor area passed to the bubble, 40 px square.
        Dismissible tip = FavouriteTipHandler.INSTANCE.createInfoBubble(activity, new Rect(10, 10, 50, 50));
        assertNotNull(tip);
        // Dismissing the shown bubble is what turns the tip off, as the next assertion checks.
        tip.dismiss();
        assertFalse(FavouriteTipHandler.INSTANCE.getShouldShowTip());
        // Once the tip is not due, no bubble is made and null comes back.
        assertNull(FavouriteTipHandler.INSTANCE.createInfoBubble(activity, new Rect(10, 10, 50, 50)));
    }
}
