/*
 * Opens each music screen in FragmentWrapperActivity from its Builder's intent. Against the local
 * API server it checks what the screen requested and that the returned titles show. A second group
 * holds a request back with a latch and pauses and resumes the screen meanwhile. It then releases
 * the request and waits for another one, so a resume during a load must leave the screen able to
 * request again. open returns the built activity; screen returns its controller, which those tests
 * need for pause and resume.
 */
package com.vk.music.fragment;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.vk.music.dto.Playlist;
import com.vk.navigation.FragmentLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import sova.api.LocalApiServer;
import sova.x.FragmentWrapperActivity;
import sova.x.R;
import sova.x.TestViews;
import sova.x.audio.AudioFacade;
import sova.x.audio.MusicTrack;
import sova.x.audio.player.PlayerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.JobRun.layout;

/**
 * The music screens list what their request returns: the user's own music (execute.getMusicPage), the
 * tracks found for the query typed (audio.search), a playlist's tracks (execute.getPlaylist);
 * a tapped track plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MusicScreensTest {
    /**
     * A bare tracks object with no response wrapper, so the answers below can nest it under audios
     * or return it as the whole response; both urls point at localhost.
     */
    private static final String TRACKS = "{\"count\":2,\"items\":["
            + "{\"id\":11,\"owner_id\":5,\"artist\":\"Owls\",\"title\":\"Night\",\"duration\":100,\"url\":\"http://127.0.0.1/a.mp3\"},"
            + "{\"id\":12,\"owner_id\":5,\"artist\":\"Owls\",\"title\":\"Day\",\"duration\":120,\"url\":\"http://127.0.0.1/b.mp3\"}]}";

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
        api.answer("/method/execute.getMusicPage", "{\"response\":{\"audios\":" + TRACKS + ",\"owner\":{\"title\":\"Ivo Berg\"}}}");
        api.answer("/method/audio.search", "{\"response\":" + TRACKS + "}");
        // Only the first page (audio_offset 0) holds tracks; any later offset gets an empty page,
        // so the playlist ends after the two.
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
        // Builder(5, 3) is sent as owner 5 and playlist 3.
        assertEquals("5", form.get("owner_id"));
        assertEquals("3", form.get("id"));

        // Finds the "Day" text, then climbs to the RecyclerView's direct child, so the click lands
        // on the whole row.
        View row = sova.x.JobRun.find(activity.getWindow().getDecorView(), "Day", true);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        // Polls up to 40 × 50 ms = 2 s for the player to get a current track.
        for (int i = 0; i < 40 && AudioFacade.getCurrentTrack() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Id 12 is "Day", the row tapped, not the first row of the list.
        assertEquals(12, AudioFacade.getCurrentTrack().id);
        assertEquals(PlayerState.PLAYING, AudioFacade.getPlayerState());
    }

    private static Activity open(FragmentLauncher launcher) {
        return Robolectric.buildActivity(FragmentWrapperActivity.class, launcher.createIntent(RuntimeEnvironment.getApplication())).setup().get();
    }

    // A screen resumed while a request of its model runs: the model cancels the request, and takes requests again.

    @Test
    public void playlistsResumedWhileTheyLoadLoadAgain() throws Exception {
        // An empty list is enough here: only the number of requests matters.
        resumedWhileLoading(new PlaylistsFragment.Builder(), "/method/audio.getPlaylists", form -> "{\"response\":{\"count\":0,\"items\":[]}}");
    }

    @Test
    public void aPlaylistResumedWhileItLoadsLoadsAgain() throws Exception {
        resumedWhileLoading(new PlaylistFragment.Builder(5, 3), "/method/execute.getPlaylist", form -> "{\"response\":{\"audios\":" + TRACKS + "}}");
    }

    @Test
    public void aQueryTypedWhileTheLastIsSearchedIsSearched() throws Exception {
        // The first query's answer is held until the latch is released; "choir" gets the Morning
        // track, any other query gets the two Owls tracks.
        CountDownLatch answer = held("/method/audio.search", form -> "{\"response\":" + ("choir".equals(form.get("q"))
                ? "{\"count\":1,\"items\":[{\"id\":13,\"owner_id\":6,\"artist\":\"Choir\",\"title\":\"Morning\",\"duration\":90}]}" : TRACKS) + "}");
        Activity activity = open(new SearchFragment.Builder());
        EditText input = activity.findViewById(R.id.search_input);
        input.setText("owls");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits until the first request has reached the server, so the second query is typed while
        // that request still runs.
        TestViews.waitFor(() -> !api.forms("/method/audio.search").isEmpty());
        input.requestFocus();
        input.setText("choir");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Releases the held answers; the latch then stays open, so the "choir" request is answered
        // at once too.
        answer.countDown();
        // Morning shows only if the query typed during the first search was sent and its answer
        // displayed.
        assertTrue(TestViews.await(activity, "Morning"));
    }

    @Test
    public void hintsResumedWhileTheyLoadAreAskedAgain() throws Exception {
        CountDownLatch answer = held("/method/audio.getSearchHints", form -> "{\"response\":{\"count\":1,\"items\":[\"owls\"]}}");
        ActivityController<FragmentWrapperActivity> screen = screen(new SearchFragment.Builder());
        EditText input = screen.get().findViewById(R.id.search_input);
        input.setText("ow");
        // Typing alone leads to the hints request; this advances the looper clock so delayed work
        // up to 500 ms runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestViews.waitFor(() -> api.forms("/method/audio.getSearchHints").size() == 1);
        // Pauses and resumes while the hints request is held.
        screen.pause().resume();
        answer.countDown();
        input.setText("owl");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A second hints request shows that the screen still asks after the resume.
        TestViews.waitFor(() -> api.forms("/method/audio.getSearchHints").size() == 2);
    }

    @Test
    public void anEditedPlaylistResumedWhileAPageLoadsLoadsAtTheEndAgain() throws Exception {
        CountDownLatch answer = held("/method/execute.getPlaylist", form -> "{\"response\":{\"audios\":{\"count\":0,\"items\":[]}}}");
        Playlist playlist = new Playlist("Mix", 5, Playlist.TYPE_PLAYLIST);
        playlist.id = 3;
        ArrayList<MusicTrack> tracks = new ArrayList<>();
        // 30 tracks, enough that the list has to scroll to reach its end.
        for (int i = 0; i < 30; i++) {
            MusicTrack track = new MusicTrack();
            track.id = 100 + i;
            track.ownerId = 5;
            track.title = "Track " + i;
            tracks.add(track);
        }
        ActivityController<FragmentWrapperActivity> screen = screen(new EditPlaylistFragment.Builder().setPlaylist(playlist).setTracks(0, tracks));
        RecyclerView list = screen.get().findViewById(R.id.list);
        // Lays out the whole view tree, so the list has a size and can scroll.
        layout(list.getRootView());
        // A scroll far past the content reaches the end of the list, which asks
        // execute.getPlaylist for the next page.
        list.scrollBy(0, 100000);
        TestViews.waitFor(() -> api.forms("/method/execute.getPlaylist").size() == 1);
        screen.pause().resume();
        answer.countDown();
        // Scrolling back up and down again reaches the end a second time, which must send a new
        // page request after the resume.
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
        TestViews.waitFor(() -> api.forms("/method/execute.getPlaylist").size() == 2);
    }

    /** Opens the screen, pauses and resumes it while its first load runs, and waits until it loads again (as it does on each resume). */
    private void resumedWhileLoading(FragmentLauncher launcher, String path, Function<Map<String, String>, String> answer) throws Exception {
        CountDownLatch answered = held(path, answer);
        ActivityController<FragmentWrapperActivity> screen = screen(launcher);
        TestViews.waitFor(() -> api.forms(path).size() == 1);
        screen.pause().resume();
        answered.countDown();
        TestViews.waitFor(() -> api.forms(path).size() == 2);
    }

    /** Answers the path only once the returned latch is counted down (10 s at most): until then its request runs. */
    private CountDownLatch held(String path, Function<Map<String, String>, String> answer) {
        CountDownLatch latch = new CountDownLatch(1);
        api.answer(path, form -> {
            try {
                // Waits for the latch for at most 10 s; after that the answer is returned anyway,
                // so a test that never releases it still ends.
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set on the server thread after an interrupted wait.
                Thread.currentThread().interrupt();
            }
            return answer.apply(form);
        });
        return latch;
    }

    private static ActivityController<FragmentWrapperActivity> screen(FragmentLauncher launcher) {
        // Returns the controller after setup, with the activity resumed, so a test can pause and
        // resume it.
        return Robolectric.buildActivity(FragmentWrapperActivity.class, launcher.createIntent(RuntimeEnvironment.getApplication())).setup();
    }
}
