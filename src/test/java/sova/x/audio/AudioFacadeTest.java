package sova.x.audio;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import sova.x.audio.player.AudioPlayerState;
import sova.x.audio.player.PlaybackInfo;
import sova.x.audio.player.PlayerListener;
import sova.x.audio.player.PlayerState;
import sova.x.audio.player.PlayerTrack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioFacadeTest {

    private final List<PlayerState> states = new ArrayList<>();
    private final PlayerListener listener = new PlayerListener.EmptyPlayerListener() {
        @Override
        public void onStateChanged(PlayerState state, PlaybackInfo info) {
            states.add(state);
        }
    };

    @After
    public void tearDown() {
        AudioFacade.stop();
        AudioFacade.removeListener(listener);
    }

    private static MusicTrack track(int id, String url) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return new MusicTrack(id, 1, "artist", "title " + id, 1, url);
    }

    /** A list plays from the tapped track through the MediaPlayer, goes on to the next and stops after the last. */
    @Test
    public void playsListInOrderThenStops() {
        MusicTrack a = track(1, "audio/a.mp3");
        MusicTrack b = track(2, "audio/b.mp3");
        MusicTrack c = track(3, "audio/c.mp3");
        AudioFacade.addListener(listener, false);

        AudioFacade.playList(Arrays.asList(a, b, c), 1, AudioPlayerState.SEARCH, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerState.PLAYING, AudioFacade.getPlayerState());
        assertEquals(b, AudioFacade.getCurrentTrack());
        assertEquals(AudioPlayerState.SEARCH, AudioFacade.getPlaybackSource());

        AudioFacade.togglePlayPause();
        assertEquals(PlayerState.PAUSED, AudioFacade.getPlayerState());
        AudioFacade.togglePlayPause();

        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        assertEquals(c, AudioFacade.getCurrentTrack());
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        assertEquals(PlayerState.STOPPED, AudioFacade.getPlayerState());
        assertEquals(PlayerState.STOPPED, states.get(states.size() - 1));
    }

    /** "Play next" puts a track right after the playing one; taking the playing entry out of the queue goes on to the next. */
    @Test
    public void playNextAndRemoveFromQueue() {
        MusicTrack a = track(1, "audio/a.mp3");
        MusicTrack b = track(2, "audio/b.mp3");
        MusicTrack c = track(3, "audio/c.mp3");
        AudioFacade.playList(Arrays.asList(a, b), 0, AudioPlayerState.SEARCH, false);
        shadowOf(Looper.getMainLooper()).idle();

        AudioFacade.playNext(RuntimeEnvironment.getApplication(), Arrays.asList(c));
        List<PlayerTrack> queue = AudioFacade.getQueue();
        assertEquals(Arrays.<MusicTrack>asList(a, c, b), new ArrayList<MusicTrack>(queue));

        AudioFacade.removeFromQueue(AudioFacade.getCurrentTrack().trackId);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(c, AudioFacade.getCurrentTrack());
        assertEquals(Arrays.<MusicTrack>asList(c, b), new ArrayList<MusicTrack>(AudioFacade.getQueue()));
    }
}
