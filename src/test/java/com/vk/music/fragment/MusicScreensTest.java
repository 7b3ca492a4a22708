package com.vk.music.fragment;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.vk.navigation.FragmentLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

import sova.api.LocalApiServer;
import sova.x.FragmentWrapperActivity;
import sova.x.R;
import sova.x.TestViews;
import sova.x.audio.AudioFacade;
import sova.x.audio.player.PlayerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The music screens list what their request returns: the user's own music (execute.getMusicPage), the
 * tracks found for the query typed (audio.search), a playlist's tracks (execute.getPlaylist);
 * a tapped track plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MusicScreensTest {
    private static final String TRACKS = "{\"count\":2,\"items\":["
            + "{\"id\":11,\"owner_id\":5,\"artist\":\"Owls\",\"title\":\"Night\",\"duration\":100,\"url\":\"http://127.0.0.1/a.mp3\"},"
            + "{\"id\":12,\"owner_id\":5,\"artist\":\"Owls\",\"title\":\"Day\",\"duration\":120,\"url\":\"http://127.0.0.1/b.mp3\"}]}";

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
        api.answer("/method/execute.getMusicPage", "{\"response\":{\"audios\":" + TRACKS + ",\"owner\":{\"title\":\"Ivo Berg\"}}}");
        api.answer("/method/audio.search", "{\"response\":" + TRACKS + "}");
        api.answer("/method/execute.getPlaylist", form -> "{\"response\":{\"playlist\":{\"id\":3,\"owner_id\":5,\"title\":\"Mix\",\"count\":2},"
                + "\"audios\":" + ("0".equals(form.get("audio_offset")) ? TRACKS : "{\"count\":2,\"items\":[]}") + "}}");
    }

    @After
    public void tearDown() {
        AudioFacade.stop();
        api.stop();
    }

    @Test
    public void myMusicListsTheUsersTracks() throws Exception {
        assertTrue(TestViews.await(open(new MusicFragment.Builder()), "Night", "Day"));
        assertEquals("1", api.forms("/method/execute.getMusicPage").get(0).get("owner_id"));
    }

    @Test
    public void searchKeyListsTheTracksFound() throws Exception {
        Activity activity = open(new SearchFragment.Builder());
        EditText input = activity.findViewById(R.id.search_input);
        input.setText("owls");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(TestViews.await(activity, "Night", "Day"));
        assertEquals("owls", api.forms("/method/audio.search").get(0).get("q"));
    }

    @Test
    public void playlistListsItsTracksAndPlaysTheTappedOne() throws Exception {
        Activity activity = open(new PlaylistFragment.Builder(5, 3));
        assertTrue(TestViews.await(activity, "Night", "Day"));
        Map<String, String> form = api.forms("/method/execute.getPlaylist").get(0);
        assertEquals("5", form.get("owner_id"));
        assertEquals("3", form.get("id"));

        View row = sova.x.JobRun.find(activity.getWindow().getDecorView(), "Day", true);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        for (int i = 0; i < 40 && AudioFacade.getCurrentTrack() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(12, AudioFacade.getCurrentTrack().id);
        assertEquals(PlayerState.PLAYING, AudioFacade.getPlayerState());
    }

    private static Activity open(FragmentLauncher launcher) {
        return Robolectric.buildActivity(FragmentWrapperActivity.class, launcher.createIntent(RuntimeEnvironment.getApplication())).setup().get();
    }
}
