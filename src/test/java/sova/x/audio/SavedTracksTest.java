/*
 * Checks that what one SavedTracks saves, a new SavedTracks built on the same application reads
 * back. Each save, removal and retain is followed by a read through a fresh instance, so the
 * assertions never rest on the first store's memory.
 */
package sova.x.audio;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import sova.x.audio.player.SavedTrack;
import sova.x.audio.player.SavedTracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Tracks saved on the device outlive the store that saved them; the newest come first. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SavedTracksTest {

    @Test
    public void savedTracksAreKeptInTheAppsFile() {
        Application app = RuntimeEnvironment.getApplication();
        SavedTracks store = new SavedTracks(app);
        // getId() puts the second constructor number before the first: b, built with 2 and 10,
        // reads back as "10_2".
        MusicTrack a = new MusicTrack(1, 10, "A", "a", 60, "http://localhost/a.mp3");
        MusicTrack b = new MusicTrack(2, 10, "B", "b", 90, "http://localhost/b.mp3");
        store.save(Arrays.asList(a), true);
        // This list holds a again, yet the read below has two entries, so the repeated track is
        // stored once, and b, saved last, comes first.
        store.save(Arrays.asList(b, a), true);

        List<SavedTrack> read = new SavedTracks(app).getTracks();
        assertEquals(2, read.size());
        assertEquals("10_2", read.get(0).getId());
        assertEquals("b", read.get(0).title);
        assertEquals(90, read.get(0).duration);

        store.remove(new String[]{"10_2"});
        SavedTracks reread = new SavedTracks(app);
        assertTrue(reread.contains("10_1"));
        assertFalse(reread.contains("10_2"));

        // An empty array keeps no ids, so every saved track is dropped.
        reread.retain(new String[0]);
        assertTrue(new SavedTracks(app).getTracks().isEmpty());
    }
}
