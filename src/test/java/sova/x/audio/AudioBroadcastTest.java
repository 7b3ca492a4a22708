package sova.x.audio;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;

import com.vk.core.util.AppContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;

import sova.api.LocalApiServer;
import sova.x.TestViews;

/** Choosing the pages that show the playing track: the pages taken out stop showing music. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioBroadcastTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
        api.answer("/method/audio.setBroadcast", "{\"response\":[-5]}");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void pagesTakenOutStopShowingMusic() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(AppContextHolder.appContext).edit().putString("audio_broadcast_ids", "1,-5").commit();
        AudioFacade.setBroadcastIds(Collections.singletonList(1));
        assertEquals(Collections.singletonList(1), AudioFacade.getBroadcastIds());
        // The request without a track takes page -5 out; a track another test left playing adds one for page 1, sent at the same time.
        for (int i = 0; i < 100 && api.forms("/method/audio.setBroadcast").stream().allMatch(f -> f.containsKey("audio")); i++) {
            Thread.sleep(50);
        }
        Map<String, String> form = api.forms("/method/audio.setBroadcast").stream().filter(f -> !f.containsKey("audio")).findFirst().get();
        assertEquals("-5", form.get("target_ids"));
    }
}
