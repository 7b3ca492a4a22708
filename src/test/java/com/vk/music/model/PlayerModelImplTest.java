/*
 * Checks that PlayerModelImpl.playSimilar ends with the API's recommended tracks playing in place
 * of the given track. setUp signs in against a local API and starts the player service. tearDown
 * stops AudioFacade and the API, so a later test does not start with this test's queue. Because
 * AudioFacade holds player state shared across tests, the test polls it until the expected track
 * is current.
 */
package com.vk.music.model;

import android.app.Application;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sova.x.audio.AudioFacade;
import sova.x.audio.MusicTrack;
import sova.x.audio.player.AudioPlayerState;
import sova.x.audio.player.PlayerState;
import standin.api.ApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerModelImplTest {

    private ApiStandIn api;

    @Before
    public void setUp() throws Exception {
        api = sova.x.TestViews.signedInStandIn();
        sova.x.TestViews.playerService();
    }

    @After
    public void tearDown() {
        AudioFacade.stop();
        api.stop();
    }

    /** "Play similar" asks the API for tracks like the given one and plays them. */
    @Test
    public void playSimilarPlaysRecommendedTracks() throws Exception {
        // The target has id 30, while the test expects a different track, id 31, to be current
        // afterwards in a queue of two.
        MusicTrack target = new MusicTrack(new JSONObject(
                "{\"id\": 30, \"owner_id\": 1, \"artist\": \"The Owls\", \"title\": \"Night Flight\", \"url\": \"http://audio.invalid/30.mp3\"}"));
        new PlayerModelImpl().playSimilar(RuntimeEnvironment.getApplication(), target, AudioPlayerState.DEFAULT);
        // Another test may have left a queue in the player: wait for the recommended one.
        for (int i = 0; i < 100 && (AudioFacade.getCurrentTrack() == null || AudioFacade.getCurrentTrack().id != 31); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // These checks run after the loop even when it used up its 100 rounds of 50 ms, so a
        // timeout shows as a failed assertion rather than a hang.
        assertEquals(PlayerState.PLAYING, AudioFacade.getPlayerState());
        assertEquals(31, AudioFacade.getCurrentTrack().id);
        assertEquals(2, AudioFacade.getTrackCount());
    }
}
