/*
 * Checks that EditPlaylistModel, created with no existing playlist, saves a new one through
 * audio.createPlaylist. The test sets the title and tracks, registers a listener that only keeps
 * the playlist passed to onPlaylistChanged, calls reset, and polls until that playlist arrives. It
 * then checks the form sent and the playlist built from the canned answer.
 */
package com.vk.music.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.vk.music.dto.Playlist;
import com.vk.music.model.MusicModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import sova.api.LocalApiServer;
import sova.api.ViewAction;
import sova.x.TestViews;
import sova.x.audio.MusicTrack;

/** A new playlist is saved with its title and tracks (the last added first) and the listener gets the created playlist. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EditPlaylistModelTest {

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
    public void savingANewPlaylistCreatesItWithItsTracks() throws Exception {
        api.answer("/method/audio.createPlaylist", "{\"response\":{\"id\":81,\"owner_id\":1,\"type\":0,\"title\":\"Night walk\",\"count\":2}}");
        EditPlaylistModel model = new EditPlaylistModel(null, 0, null);
        model.setTitle("Night walk");
        model.setTracks(Arrays.asList(new MusicTrack(30, 1, "The Owls", "Night Flight", 215, ""), new MusicTrack(32, 2, "Lake Choir", "Morning", 240, "")));
        // A one-slot array, so the anonymous listener can hand the playlist back to the test
        // method.
        Playlist[] saved = new Playlist[1];
        model.addListener(new MusicModel.MusicModelListener() {
            @Override public void onTracksChanged(MusicModel m, List<MusicTrack> list) { }
            @Override public void onPlaylistChanged(MusicModel m, Playlist playlist) { saved[0] = playlist; }
            @Override public void onError(ViewAction error) { }
            @Override public void onRetry(ViewAction error) { }
        });
        model.reset();
        // Waits up to 100 × 50 ms = 5 s, idling the main looper each time so callbacks posted from
        // the request thread run.
        for (int i = 0; i < 100 && saved[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Map<String, String> form = api.lastForm("/method/audio.createPlaylist");
        assertEquals("1", form.get("owner_id"));
        assertEquals("Night walk", form.get("title"));
        // Each track is sent as owner_id_id, in reverse of the order set: (id 30, owner 1) then
        // (id 32, owner 2) gives "2_32,1_30".
        assertEquals("2_32,1_30", form.get("audio_ids"));
        // A new playlist sends no playlist_id.
        assertNull(form.get("playlist_id"));
        // Id 81 and count 2 come from the server's answer, not from the model's own fields.
        assertEquals(81, saved[0].id);
        assertEquals(2, saved[0].count);
    }
}
