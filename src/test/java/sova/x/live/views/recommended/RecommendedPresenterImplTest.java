/*
 * Checks where RecommendedPresenterImpl scrolls its carousel after loads, using a view that
 * records every scrollToPosition argument. Each test builds a presenter for a current video, fills
 * its adapter with owners of three video ids, all under owner 7, then calls onLoadFinished and
 * compares the recorded positions.
 */
package sova.x.live.views.recommended;

import android.app.Application;
import android.content.Context;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sova.api.VideoFile;
import sova.x.api.models.VideoOwner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecommendedPresenterImplTest {

    /** The carousel list: records where it was scrolled to. */
    static final class ListView implements RecommendedContract.RecommendedView {
        /**
         * Scroll targets in call order; an empty list means the carousel never moved.
         */
        final List<Integer> scrolls = new ArrayList<>();

        @Override public void setPresenter(RecommendedContract.RecommendedPresenter presenter) { }
        @Override public Context getContext() { return RuntimeEnvironment.getApplication(); }
        @Override public void setAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) { }
        @Override public void setProgressVisibility(boolean isVisible) { }
        @Override public void setErrorVisibility(boolean isVisible) { }
        @Override public void setHidden(boolean hidden) { }
        /**
         * The only view method that records anything; every other one does nothing.
         */
        @Override public void scrollToPosition(int position) { scrolls.add(position); }
        @Override public void setSelectedPosition(int position) { }
        @Override public void highlightPosition(int position) { }
        @Override public void reset() { }
        @Override public void refresh() { }
    }

    /**
     * Every video has owner 7, so the video id alone tells them apart.
     */
    private static VideoFile video(int videoId) {
        VideoFile video = new VideoFile();
        video.ownerId = 7;
        video.videoId = videoId;
        return video;
    }

    /**
     * Adapter order follows the ids given, so owners(1, 2, 3) puts video 2 at index 1.
     */
    private static List<VideoOwner> owners(int... videoIds) {
        List<VideoOwner> owners = new ArrayList<>();
        for (int id : videoIds) {
            owners.add(new VideoOwner(video(id), 7, id, -1));
        }
        return owners;
    }

    /**
     * The end screen of a finished broadcast moves the carousel to the broadcast after it once the list
     * first arrives; after the last one it wraps to the first. Later loads do not move it.
     */
    @Test
    public void endScreenMovesToTheNextBroadcastOnce() {
        ListView view = new ListView();
        // Current video 2 sits at index 1 of [1, 2, 3], so the next broadcast is index 2.
        RecommendedPresenterImpl presenter = new RecommendedPresenterImpl(video(2), true, true, view);
        presenter.getAdapter().setOwners(owners(1, 2, 3));
        presenter.onLoadFinished(true);
        // A second load must add no scroll, which proves only the first load moves the list.
        presenter.onLoadFinished(true);
        assertEquals(Arrays.asList(2), view.scrolls);

        ListView lastView = new ListView();
        // Video 3 is last at index 2, so the next position wraps to 0.
        RecommendedPresenterImpl last = new RecommendedPresenterImpl(video(3), true, true, lastView);
        last.getAdapter().setOwners(owners(1, 2, 3));
        last.onLoadFinished(true);
        assertEquals(Arrays.asList(0), lastView.scrolls);
    }

    /** In the player (not an end screen) a loaded list stays where it is. */
    @Test
    public void playerCarouselDoesNotMove() {
        ListView view = new ListView();
        // With false as the second argument the presenter serves the player carousel.
        RecommendedPresenterImpl presenter = new RecommendedPresenterImpl(video(2), false, true, view);
        presenter.getAdapter().setOwners(owners(1, 2, 3));
        presenter.onLoadFinished(true);
        // No scroll at all, not even to the current video's own position.
        assertEquals(0, view.scrolls.size());
    }
}
