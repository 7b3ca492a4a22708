/*
 * Checks that the queue dialog shows the player's current queue and follows it when a track is
 * removed. The test starts the player service and queues three tracks. It shows the fragment on a
 * bare activity and counts adapter rows before and after removing one track.
 */
package sova.x.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.TestViews.findList;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import sova.x.audio.AudioFacade;
import sova.x.audio.MusicTrack;
import sova.x.audio.player.AudioPlayerState;

/** The play queue lists the player's queue and follows it when a track leaves the queue. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioPlaylistFragmentTest {

    @After
    public void tearDown() {
        // Runs after every test, even one whose assertions failed, so playback started here always
        // ends.
        AudioFacade.stop();
    }

    @Test
    public void listsTheQueueAndFollowsItsChanges() {
        sova.x.TestViews.playerService();
        List<MusicTrack> tracks = new ArrayList<>();
        for (int id = 1; id <= 3; id++) {
            tracks.add(new MusicTrack(id, 1, "artist", "title " + id, 1, "audio/" + id + ".mp3"));
        }
        AudioFacade.playList(tracks, 0, AudioPlayerState.DEFAULT, false);
        // Runs whatever playList left on the main looper before the fragment reads the queue.
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AudioPlaylistFragment fragment = new AudioPlaylistFragment();
        fragment.show(activity.getFragmentManager(), "queue");
        // Makes show() take effect now, so the view exists when findList searches it.
        activity.getFragmentManager().executePendingTransactions();
        RecyclerView list = findList(fragment.getView());
        assertEquals(3, list.getAdapter().getItemCount());

        // Removes the third queued track by its id, then idles so the list update runs before the
        // count is checked: 3 rows become 2.
        AudioFacade.removeFromQueue(AudioFacade.getQueue().get(2).trackId);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
