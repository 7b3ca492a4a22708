/*
 * Drives AudioPlayerHelper.PlayTracksRequest against a local server answering audio.getById, then
 * watches the static AudioFacade for the result. Loading finishes outside the test's own calls, so
 * each wait loop sleeps and idles the Robolectric main looper until the expected track or state
 * shows, or 100 rounds of 50 ms pass. The cases are playing from a position, a track with an empty
 * url under repeat, and cancelling the loading dialog. AudioFacade outlives each test, so tearDown
 * stops it and the repeat test switches repeat back off.
 */
package sova.x.audio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import sova.api.LocalApiServer;
import sova.x.TestViews;
import sova.x.audio.AudioFacade;

/** Playing tracks by their ids loads them and plays them from the asked position. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioPlayerHelperTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare(42, "t1");
        // Both asked ids come back, so the queue holds two tracks and position 1 selects the
        // second, titled Two.
        api.answer("/method/audio.getById", "{\"response\":[{\"id\":2,\"owner_id\":1,\"artist\":\"A\",\"title\":\"One\",\"duration\":5,\"url\":\"audio/one.mp3\"},"
                + "{\"id\":3,\"owner_id\":1,\"artist\":\"A\",\"title\":\"Two\",\"duration\":5,\"url\":\"audio/two.mp3\"}]}");
    }

    @After
    public void tearDown() {
        // AudioFacade's state is static; stopping it keeps the next test from starting with a
        // track already playing.
        AudioFacade.stop();
        api.stop();
    }

    @Test
    public void loadsTheTracksAndPlaysFromThePosition() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The position counts from zero here: of "1_2" and "1_3" it picks the track titled Two.
        new AudioPlayerHelper.PlayTracksRequest(activity, Arrays.asList("1_2", "1_3")).withSingleTrack().withPosition(1).loadTracks();
        for (int i = 0; i < 100 && (AudioFacade.getCurrentTrack() == null || !"Two".equals(AudioFacade.getCurrentTrack().title)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The ids go out in one request, joined with commas in the order given.
        assertEquals("1_2,1_3", api.lastForm("/method/audio.getById").get("audios"));
        assertEquals(2, AudioFacade.getQueue().size());
        assertEquals("Two", AudioFacade.getCurrentTrack().title);
    }

    @Test
    public void tracksWithoutAnAddressStopThePlayerWithRepeatOn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new AudioPlayerHelper.PlayTracksRequest(activity, Arrays.asList("1_2")).loadTracks();
        // A normal track plays first, so the later empty-url track meets a player that is already
        // running.
        for (int i = 0; i < 100 && AudioFacade.getPlayerState() != PlayerState.PLAYING; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Repeat goes on before the broken track arrives; the finally block turns it off again
        // even if an assertion fails.
        AudioFacade.toggleRepeat();
        try {
            // An empty url leaves the player nothing to load, and the assertion below expects
            // STOPPED despite repeat.
            api.answer("/method/audio.getById", "{\"response\":[{\"id\":6,\"owner_id\":1,\"artist\":\"A\",\"title\":\"Gone\",\"duration\":5,\"url\":\"\"}]}");
            new AudioPlayerHelper.PlayTracksRequest(activity, Arrays.asList("1_6")).loadTracks();
            for (int i = 0; i < 100 && !"Gone".equals(AudioFacade.getCurrentTrack().title); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(PlayerState.STOPPED, AudioFacade.getPlayerState());
        } finally {
            // toggleRepeat steps through the modes, so it is called until REPEAT_NONE comes round,
            // however many modes lie between.
            while (AudioFacade.getRepeatMode() != PlayerController.REPEAT_NONE) {
                AudioFacade.toggleRepeat();
            }
        }
    }

    @Test
    public void cancellingTheLoadingDialogPlaysNothing() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        // The answer blocks on the latch, holding the request open so the loading dialog is still
        // up when it is cancelled.
        api.answer("/method/audio.getById", form -> {
            try {
                cancelled.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the answer is still returned.
                Thread.currentThread().interrupt();
            }
            return "{\"response\":[{\"id\":4,\"owner_id\":1,\"artist\":\"A\",\"title\":\"Three\",\"duration\":5,\"url\":\"audio/three.mp3\"}]}";
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new AudioPlayerHelper.PlayTracksRequest(activity, Arrays.asList("1_4")).loadTracks();
        // the loading dialog shows while the answer is late, and the user cancels it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The latest dialog is taken to be the loading one; idling 400 ms of main-looper time
        // above is what lets it appear.
        Dialog loading = ShadowDialog.getLatestDialog();
        loading.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The server is released only after the cancel, so the answer arrives for a request the
        // user already dropped.
        cancelled.countDown();
        // This is a fixed two seconds of sleeping and idling, since there is no event to wait for
        // when nothing should play.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("1_4", api.lastForm("/method/audio.getById").get("audios"));
        // This passes whether nothing or some other track is current, as long as it is not Three.
        assertFalse(AudioFacade.getCurrentTrack() != null && "Three".equals(AudioFacade.getCurrentTrack().title));
    }
}
