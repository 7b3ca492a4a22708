/*
 * Drives AttachMusicActivity under Robolectric against a local API server that returns canned JSON
 * for each method path. setUp answers audio.get with an empty list and builds the activity. Each
 * test then adds a search fragment to the screen container with a back-stack entry, types into the
 * shared search field and advances the main looper so the delayed work runs. It then checks what
 * the shared RecyclerView shows and which form fields reached the server. Each answer must be
 * registered before the request it serves is sent.
 */
package com.vk.music.attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.TestViews.waitFor;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.vk.music.attach.picker.MusicSearchFragment;
import com.vk.music.attach.picker.PlaylistPickerFragment;
import com.vk.music.view.adapter.FooterAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import sova.api.LocalApiServer;
import sova.x.TestViews;
import sova.x.R;

/** The music picker's search screens show their results in the picker's list; a playlist opens its tracks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MusicPickerScreensTest {

    /**
     * Both tracks belong to owner 7, the id passed to TestViews.prepare, so the search counts them
     * among the user's own music, as the count of five below expects.
     */
    private static final String TRACKS = "{\"response\":{\"count\":2,\"items\":[{\"id\":1,\"owner_id\":7,\"artist\":\"Owl\",\"title\":\"Night\"},"
            + "{\"id\":2,\"owner_id\":7,\"artist\":\"Owl\",\"title\":\"Day\"}]}}";
    private LocalApiServer api;
    private AttachMusicActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestViews.openClickLock();
        api = TestViews.prepare(7, "tok");
        // Answered before the activity is built, so an audio.get sent while it sets up gets an
        // empty list.
        api.answer("/method/audio.get", "{\"response\":{\"count\":0,\"items\":[]}}");
        ActivityController<AttachMusicActivity> c = Robolectric.buildActivity(AttachMusicActivity.class);
        // The theme goes on the activity before setup, so it applies when setup creates the views.
        c.get().setTheme(R.style.AppTheme);
        activity = c.setup().get();
        // Kept for the whole test: the search screens show their results in this same list by
        // giving it another adapter, and Back gives the original one back.
        list = activity.findViewById(R.id.list);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void trackSearchShowsOwnAndGlobalTracksThenBackRestoresThePicker() throws Exception {
        api.answer("/method/audio.search", TRACKS);
        // The adapter held before the search, compared by identity after Back.
        RecyclerView.Adapter own = list.getAdapter();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.screen_container, new MusicSearchFragment())
                .addToBackStack(null).commit();
        // Runs the pending commit and the fragment's start on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
        EditText search = activity.findViewById(R.id.search_field);
        assertEquals(View.VISIBLE, search.getVisibility());

        search.setText("owl");
        // Advances the paused looper's clock by 500 ms, so a search posted with a delay after
        // typing gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Two tracks of the own music, the global caption, two global tracks (the footer is hidden).
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        assertEquals(5, list.getAdapter().getItemCount());
        // lastForm gives the fields of the latest request to that path; the typed query must
        // arrive unchanged as q.
        assertEquals("owl", api.lastForm("/method/audio.search").get("q"));

        // Back pops the fragment added with addToBackStack; the list must then hold its own
        // adapter again and the search field must be hidden.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(own, list.getAdapter());
        assertEquals(View.GONE, search.getVisibility());
    }

    @Test
    public void playlistSearchOpensThePlaylistsTracks() throws Exception {
        api.answer("/method/audio.getPlaylists", "{\"response\":{\"count\":1,\"items\":[{\"id\":3,\"owner_id\":7,\"title\":\"Owl songs\"}]}}");
        api.answer("/method/audio.searchPlaylists", "{\"response\":{\"count\":0,\"items\":[]}}");
        // substring(12, length - 1) cuts off the leading {"response": (12 characters) and the
        // final brace, leaving {"count":2,"items":[...]}, which is nested here as the playlist's
        // audios.
        api.answer("/method/execute.getPlaylist", "{\"response\":{\"audios\":" + TRACKS.substring(12, TRACKS.length() - 1) + "}}");
        activity.getSupportFragmentManager().beginTransaction().add(R.id.screen_container, new PlaylistPickerFragment())
                .addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.search_field)).setText("owl");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The loader row also counts one: wait until the results list replaces it.
        waitFor(() -> !api.forms("/method/audio.searchPlaylists").isEmpty() && !(list.getAdapter() instanceof FooterAdapter)
                && list.getAdapter().getItemCount() == 1);
        // Another 500 ms lets any late delayed update run before the single playlist row is
        // counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, list.getAdapter().getItemCount());

        // Lays the list out so it has child views that can be clicked.
        sova.x.JobRun.layout(list);
        // The only row is "Owl songs" from audio.getPlaylists, because the playlist search answers
        // none. Its click opens playlist 3, which the id sent and the toolbar title show, and the
        // list then holds its two tracks.
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("3", api.lastForm("/method/execute.getPlaylist").get("id"));
        assertEquals("Owl songs", ((android.widget.TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void aTappedTrackRowIsPickedAndATapAgainTakesItOut() throws Exception {
        api.answer("/method/audio.search", TRACKS);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.screen_container, new MusicSearchFragment())
                .addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.search_field)).setText("owl");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        sova.x.JobRun.layout(list);
        // The first row is "Night", the first of the two own tracks.
        View row = list.getChildAt(0);
        CheckBox box = row.findViewById(R.id.audio_checkbox);

        // Each tap on the row toggles its pick: the first adds the track to the activity's
        // selected set and checks the row's checkbox, the second removes the track and unchecks
        // the box.
        row.performClick();
        assertEquals(1, activity.getSelectedTracks().size());
        assertEquals("Night", activity.getSelectedTracks().iterator().next().title);
        assertTrue(box.isChecked());
        row.performClick();
        assertTrue(activity.getSelectedTracks().isEmpty());
        assertFalse(box.isChecked());
    }
}
