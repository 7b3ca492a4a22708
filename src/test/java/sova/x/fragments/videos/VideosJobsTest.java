package sova.x.fragments.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static sova.x.JobRun.await;
import static sova.x.JobRun.drainStarted;
import static sova.x.JobRun.find;
import static sova.x.JobRun.idle;
import static sova.x.JobRun.menu;
import static sova.x.JobRun.next;
import static sova.x.JobRun.signIn;
import static sova.x.JobRun.tap;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.vk.video.VideoActivity;
import com.vk.video.VideoPositionStorage;
import com.vk.video.view.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sova.api.VideoFile;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;
import sova.x.TestViews;

/**
 * Videos from the start (Menu, Videos): a tapped video plays in the video player and pauses, it is added to one's own
 * and into one's albums there; an album opens its videos, an empty one says that it has none, and so does an owner's
 * empty list of albums.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class VideosJobsTest {

    @Test
    public void aTappedVideoPlaysAndPauses() throws Exception {
        MainActivity main = signIn();
        menu(main, "Videos");
        for (String title : new String[]{"Owl at the window", "The old mill"}) {
            Activity player = open(main, title);
            assertEquals(title, ((VideoFile) player.getIntent().getParcelableExtra("file")).title);
            VideoView view = player.findViewById(R.id.video_layout);
            // the stand-in's file plays: the seek bar moves on
            int at = awaitProgress(view, 0);
            awaitProgress(view, at);
            // the play button pauses it: the bar stays where it was
            view.getPlayButton().performClick();
            idle(500);
            at = view.getSeekView().getSeekBar().getProgress();
            idle(1000);
            assertEquals(at, view.getSeekView().getSeekBar().getProgress());
            player.finish();
            idle(300);
        }
    }

    @Test
    public void aPausedVideoIsKeptWhereItStopped() throws Exception {
        MainActivity main = signIn();
        menu(main, "Videos");
        Activity player = open(main, "The old mill");
        VideoView view = player.findViewById(R.id.video_layout);
        awaitProgress(view, awaitProgress(view, 0));
        view.getPlayButton().performClick();
        idle(500);
        int at = view.getSeekView().getSeekBar().getProgress();
        player.finish();
        idle(300);
        // its next start goes on from where it was paused, not from its end
        long kept = VideoPositionStorage.Companion.getInstance().getPosition(2, 111);
        assertTrue(kept + " kept, paused at " + at, Math.abs(kept - at) < 1000);
    }

    /** Waits (3 s at most) until the player's seek bar passes the given position; returns where it is. */
    private static int awaitProgress(VideoView view, int after) throws Exception {
        for (int i = 0; i < 60 && view.getSeekView().getSeekBar().getProgress() <= after; i++) {
            idle(50);
        }
        assertTrue(view.getSeekView().getSeekBar().getProgress() > after);
        return view.getSeekView().getSeekBar().getProgress();
    }

    /** Taps a video of the shown list; returns the video player it opens. */
    private static Activity open(MainActivity main, String title) throws Exception {
        drainStarted(main);
        tap(await(main, title, 3000));
        Activity player = next(main);
        assertEquals(VideoActivity.class, player.getClass());
        return player;
    }

    @Test
    public void aVideoGoesIntoAlbums() throws Exception {
        MainActivity main = signIn();
        menu(main, "Videos");
        Activity player = open(main, "The old mill");
        Dialog albums = albumsDialog(player);
        tap(find(albums.getWindow().getDecorView(), "Birds"));
        tap(find(albums.getWindow().getDecorView(), "Old places"));
        tap(albums.findViewById(R.id.positive_button));
        idle(500);
        assertEquals("The old mill added to albums", ShadowToast.getTextOfLatestToast());
        player.finish();
        tap(await(main, "Albums", 3000));
        assertNotNull(await(main, "Birds\n2 videos", 3000));
        assertNotNull(await(main, "Old places\n1 video", 3000));
        // an album opens its videos
        drainStarted(main);
        tap(await(main, "Birds\n2 videos", 3000));
        Activity birds = next(main);
        assertNotNull(await(birds, "Owl at the window", 3000));
        assertNotNull(await(birds, "The old mill", 1000));
        birds.finish();
        // opened again: both are checked; saved unchanged, nothing is sent
        tap(await(main, "Added", 3000));
        albums = albumsDialog(open(main, "The old mill"));
        assertTrue(((CheckBox) ((View) find(albums.getWindow().getDecorView(), "Old places").getParent()).findViewById(R.id.checkbox)).isChecked());
        ShadowToast.reset();
        tap(albums.findViewById(R.id.positive_button));
        idle(500);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Boris' own video (its Uploaded row ticked, not an album): its albums saved unchanged send nothing. */
    @Test
    public void ownVideoSavedUnchangedSendsNothing() throws Exception {
        MainActivity main = signIn("boris@example.org", "owl-day");
        menu(main, "Videos");
        Activity player = open(main, "The old mill");
        Dialog albums = albumsDialog(player);
        ShadowToast.reset();
        tap(albums.findViewById(R.id.positive_button));
        idle(500);
        assertNull(ShadowToast.getTextOfLatestToast());
        // left paused, as the other cases leave their players
        ((VideoView) player.findViewById(R.id.video_layout)).pausePlayback();
        player.finish();
        idle(300);
    }

    /** The player's menu pauses the video; closed, the video plays on. */
    @Test
    public void theVideoPlaysOnAfterItsMenu() throws Exception {
        MainActivity main = signIn();
        menu(main, "Videos");
        Activity player = open(main, "Owl at the window");
        VideoView view = player.findViewById(R.id.video_layout);
        awaitProgress(view, 0);
        player.findViewById(R.id.drag_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        idle(500);
        tap(player.findViewById(R.id.toolbar).findViewById(R.id.more));
        ShadowDialog.getLatestDialog().dismiss();
        idle(500);
        awaitProgress(view, view.getSeekView().getSeekBar().getProgress());
        player.finish();
        idle(300);
    }

    @Test
    public void anEmptyAlbumSaysSo() throws Exception {
        MainActivity main = signIn();
        menu(main, "Videos");
        tap(await(main, "Albums", 3000));
        for (String album : new String[]{"Old places", "Birds"}) {
            drainStarted(main);
            tap(await(main, album, 3000));
            Activity videos = next(main);
            assertEquals(album.equals("Old places"), await(videos, main.getString(R.string.no_videos), 1000) != null);
            videos.finish();
        }
    }

    @Test
    public void noAlbumsSaySo() throws Exception {
        MainActivity main = signIn("boris@example.org", "owl-day");
        menu(main, "Videos");
        TestViews.tab(main, "Albums");
        assertNotNull(await(main, main.getString(R.string.no_video_albums), 3000));
    }

    /** The player's menu, Add to album: the albums dialog, its albums loaded. */
    private static Dialog albumsDialog(Activity player) throws Exception {
        // a tap on the picture shows the player's bar
        player.findViewById(R.id.drag_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        idle(500);
        tap(player.findViewById(R.id.toolbar).findViewById(R.id.more));
        tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Add to album"));
        Dialog albums = ShadowDialog.getLatestDialog();
        await(albums.getWindow().getDecorView(), false, 3000, "Old places");
        return albums;
    }

    @Test
    public void aTaggedVideoIsAddedFromThePlayer() throws Exception {
        MainActivity main = signIn();
        menu(main, "Videos");
        tap(await(main, "Tagged", 3000));
        drainStarted(main);
        tap(await(main, "Lake at dawn", 3000));
        Activity player = next(main);
        // a tap on the picture shows the player's bar
        player.findViewById(R.id.drag_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        idle(500);
        Toolbar bar = player.findViewById(R.id.toolbar);
        assertTrue(bar.getMenu().findItem(R.id.add).isVisible());
        tap(bar.findViewById(R.id.add));
        for (int i = 0; i < 160 && bar.getMenu().findItem(R.id.add).isVisible(); i++) {
            idle(50);
        }
        assertFalse(bar.getMenu().findItem(R.id.add).isVisible());
    }
}
