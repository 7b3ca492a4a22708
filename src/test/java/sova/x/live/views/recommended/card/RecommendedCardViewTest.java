/*
 * Builds one RecommendedCardView in a Robolectric activity and binds it twice through setModel:
 * first to a video whose owner profile is verified, then to another video with no profile. The
 * assertions read the name text and the verified badge after the second bind only, so they pass
 * only if that bind overwrites both.
 */
package sova.x.live.views.recommended.card;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.soloader.SoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.api.VideoFile;
import sova.x.R;
import sova.x.UserProfile;
import sova.x.api.models.VideoOwner;

/** A carousel card bound again, as the list recycles it, shows the new broadcast and not the previous owner's name or badge. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecommendedCardViewTest {

    @Test
    public void aRecycledCardShowsTheNewBroadcastsName() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // SoLoader is put in test mode before Fresco.initialize, because Fresco loads its native
        // code through SoLoader.
        SoLoader.setInTestMode();
        Fresco.initialize(activity.getApplication());
        RecommendedCardView card = new RecommendedCardView(activity);
        UserProfile boris = new UserProfile();
        boris.fullName = "Boris Holm";
        // The first owner is verified, so the GONE check below only passes if the second bind
        // resets the badge that this bind set.
        boris.verifyInfo.setVerified(true);
        // The third VideoOwner argument is null in both binds, so only the video and the profile
        // change between them.
        card.setModel(new VideoOwner(video(113, "Owls at the lake"), boris, null));

        // an owner that the response left out: no profile
        card.setModel(new VideoOwner(video(114, "Fog on the marsh"), null, null));
        assertEquals("Fog on the marsh", ((TextView) card.findViewById(R.id.liveRecommendedName)).getText().toString());
        assertEquals(View.GONE, card.findViewById(R.id.liveRecommendedVerified).getVisibility());
    }

    /**
     * Both videos share owner 2 and set videoId and id to the same value, so the two binds differ
     * only in id, title and profile.
     */
    private static VideoFile video(int id, String title) {
        VideoFile video = new VideoFile();
        video.ownerId = 2;
        video.videoId = video.id = id;
        video.title = title;
        return video;
    }
}
