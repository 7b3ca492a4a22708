/*
 * Runs whole user journeys through MainActivity under TestVKApplication, driving views with
 * JobRun's helpers: sign-in, a menu choice, a tap, a wait for text, and the next activity started.
 * The helpers chain together. openMusic signs in and picks Music, play taps a title and polls
 * AudioFacade until that track plays, and playHootAndOpenThePlayer adds the mini player tap to
 * reach the full player. Dialog entries are found by text among Robolectric's shown dialogs.
 */
package com.vk.music.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static sova.x.JobRun.await;
import static sova.x.JobRun.find;
import static sova.x.JobRun.gone;
import static sova.x.JobRun.idle;
import static sova.x.JobRun.menu;
import static sova.x.JobRun.next;
import static sova.x.JobRun.signIn;
import static sova.x.JobRun.tap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vk.music.AudioPlayerActivity;
import com.vk.music.fragment.menu.Action;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import sova.x.JobRun;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;
import sova.x.audio.AudioFacade;
import sova.x.audio.player.PlayerState;

/**
 * Music from the start (Menu, Music): a tapped track plays through the player service and the mini player opens the
 * full player; the search shows each query's tracks; a track deleted in the full player is restored there; the track
 * broadcast to one's status shows on one's profile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class MusicJobsTest {

    @After
    public void tearDown() {
        // Stops the shared player, so a track from one test does not carry over into the next.
        AudioFacade.stop();
    }

    private static MainActivity openMusic() throws Exception {
        MainActivity main = signIn();
        menu(main, "Music");
        return main;
    }

    /** Plays "Hoot" from the user's music and opens the full player from the menu's mini player. */
    private static Activity playHootAndOpenThePlayer() throws Exception {
        MainActivity main = openMusic();
        play(main, "Hoot");
        // The menu entry named after the playing track is the mini player; next returns the
        // activity it starts.
        menu(main, "Hoot");
        return next(main);
    }

    /** Taps the shown track and waits until it plays. */
    private static void play(MainActivity main, String title) throws Exception {
        // Waits up to 3 s for the title to show before tapping it.
        tap(await(main, title, 3000));
        // Polls up to 100 × 50 ms = 5 s until the position has left 0 and the current track is the
        // one tapped, so a track still buffering or the previous track does not pass.
        for (int i = 0; i < 100 && (AudioFacade.getPlaybackInfo().getPosition() == 0
                || !title.equals(AudioFacade.getCurrentTrack().title)); i++) {
            idle(50);
        }
        assertEquals(PlayerState.PLAYING, AudioFacade.getPlayerState());
        assertEquals(title, AudioFacade.getCurrentTrack().title);
    }

    @Test
    public void aTappedTrackPlaysAndTheMiniPlayerOpensTheFullPlayer() throws Exception {
        Activity player = playHootAndOpenThePlayer();
        assertTrue(player instanceof AudioPlayerActivity);
        assertNotNull(await(player, "Hoot", 2000));
        // A position past 0 shows that playback really advanced, not just that the state says
        // playing.
        assertTrue(AudioFacade.getPlaybackInfo().getPosition() > 0);
    }

    @Test
    public void theSearchShowsEachQuerysTracks() throws Exception {
        MainActivity main = openMusic();
        // The count must be exactly one: a second "Night drive" text anywhere in the window fails
        // it, which find alone would not catch.
        assertEquals(1, count(main.getWindow().getDecorView(), "Night drive"));
        main.findViewById(R.id.search_input).performClick();
        Activity search = next(main);
        search(search, "owl");
        assertNotNull(await(search, "Night Flight", 3000));
        search(search, "choir");
        assertNotNull(await(search, "Morning", 3000));
        // After the second query the first query's results must be gone, not just joined by the
        // new ones.
        assertNull(find(search.getWindow().getDecorView(), "Night Flight"));
        search(search, "zzzz");
        // A query with no match empties the list: gone waits up to 2 s for "Morning" to disappear.
        assertTrue(gone(search, "Morning", 2000));
    }

    @Test
    public void aTrackDeletedInTheFullPlayerIsRestored() throws Exception {
        Activity player = playHootAndOpenThePlayer();
        tap(player.findViewById(R.id.more));
        // Remove, then confirm; the current track's removed flag is then polled for up to 60 × 50
        // ms = 3 s.
        tap(inDialog("Remove from my music"));
        tap(inDialog("Yes"));
        for (int i = 0; i < 60 && !AudioFacade.getCurrentTrack().removed; i++) {
            idle(50);
        }
        assertTrue(AudioFacade.getCurrentTrack().removed);
        tap(player.findViewById(R.id.more));
        // The same menu now offers adding the track back, which must clear the flag.
        tap(inDialog("Add to my music"));
        for (int i = 0; i < 60 && AudioFacade.getCurrentTrack().removed; i++) {
            idle(50);
        }
        assertFalse(AudioFacade.getCurrentTrack().removed);
    }

    @Test
    public void aTrackTappedInThePlayersQueuePlays() throws Exception {
        Activity player = playHootAndOpenThePlayer();
        ViewPager pager = player.findViewById(R.id.pager);
        // The pager's last page holds the play queue, where the other tracks are listed.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        tap(await(player, "Night Flight", 2000));
        for (int i = 0; i < 100 && !"Night Flight".equals(AudioFacade.getCurrentTrack().title); i++) {
            idle(50);
        }
        assertEquals("Night Flight", AudioFacade.getCurrentTrack().title);
    }

    @Test
    public void theBroadcastTrackShowsOnTheProfile() throws Exception {
        Activity player = playHootAndOpenThePlayer();
        tap(player.findViewById(R.id.more));
        // Finds the broadcast action by the Action kept in each child's tag, not by its text.
        ViewGroup actions = ShadowDialog.getLatestDialog().findViewById(R.id.actions_block);
        for (int i = 0; i < actions.getChildCount(); i++) {
            if (((Action) actions.getChildAt(i).getTag()).actionId == R.id.music_action_broadcast) {
                tap(actions.getChildAt(i));
            }
        }
        // The choice of target opens as the latest dialog; its first row is picked.
        ListView targets = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        targets.performItemClick(targets.getChildAt(0), 0, 0);
        tap(inDialog("OK"));
        // Closing the player returns to the main activity, which is taken from JobRun.main.
        player.finish();
        MainActivity main = JobRun.main.get();
        assertNotNull(statusOnProfile(main, "The Owls - Hoot"));
        // the next track played takes its place
        menu(main, "Music");
        play(main, "Night Flight");
        assertNotNull(statusOnProfile(main, "The Owls - Night Flight"));
    }

    /** Menu, the user's name: the text shown in the profile's header (the line under the name), or null. */
    private static TextView statusOnProfile(MainActivity main, String text) throws Exception {
        // Gives the status update a second to finish before the profile is opened.
        idle(1000);
        menu(main, "Anna Lind");
        await(main, main.getString(R.string.profile_write_post), 3000);
        // Only the profile header is searched, so the same text elsewhere on screen does not
        // count.
        return find(main.findViewById(R.id.profile_head), text);
    }

    private static void search(Activity search, String query) throws Exception {
        EditText input = search.findViewById(R.id.search_input);
        input.requestFocus();
        idle(100);
        input.setText(query);
        // The search starts on the keyboard's search action; the idle calls before and after give
        // focus and the request time to go through.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(300);
    }

    private static TextView inDialog(String text) {
        // Only dialogs still showing are searched, so an earlier dismissed dialog with the same
        // text is skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                View root = d.getWindow().getDecorView();
                // Measures the dialog's root at 480 px wide and up to 800 px high and lays it out,
                // giving its views sizes before the text search.
                root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
                root.layout(0, 0, 480, root.getMeasuredHeight());
                TextView t = find(root, text);
                if (t != null) {
                    return t;
                }
            }
        }
        // No showing dialog has the text.
        return null;
    }

    private static int count(View view, String text) {
        // Counts this view if it is a TextView whose text equals the given one, then adds the
        // counts of every child subtree; a view that is not a group ends the recursion.
        int n = view instanceof TextView && ((TextView) view).getText().toString().equals(text) ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            n += count(((ViewGroup) view).getChildAt(i), text);
        }
        return n;
    }
}
