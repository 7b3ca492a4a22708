/*
 * Round-trips a cached video position through Serializer and checks that the owner id, video id,
 * position and update time come back unchanged. The negative owner id and the large long values
 * check that sign and full long width survive the trip.
 */
package com.vk.video;

import com.vk.core.serialize.Serializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CachedVideoPositionTest {

    /** The saved playback position comes back under the same owner and video it was saved for. */
    @Test
    public void positionSurvivesTheCache() {
        CachedVideoPosition saved = new CachedVideoPosition(-42, 7, 123_456L, 1_600_000_000_000L);
        // deserialize is given this class's class loader, and its result is assigned straight to
        // CachedVideoPosition.
        CachedVideoPosition read = Serializer.deserialize(Serializer.serialize(saved), getClass().getClassLoader());
        assertEquals(-42, read.getOwnerId());
        assertEquals(7, read.getVideoId());
        assertEquals(123_456L, read.getPosition());
        assertEquals(1_600_000_000_000L, read.getUpdateTime());
    }
}
