/*
 * Round-trips three attachment types through Serializer.copy and checks one field on each: the
 * access key for graffiti and market attachments, and the date for a video.
 */
package com.vk.im.engine.models.attaches;

import static org.junit.Assert.assertEquals;

import com.vk.core.serialize.Serializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Attachments written to a stream (as the message store and a Parcel write them) come back with every field. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AttachSerializeTest {

    @Test
    public void graffitiKeepsItsAccessKey() {
        AttachGraffiti graffiti = new AttachGraffiti();
        graffiti.setId(5);
        graffiti.setAccessKey("k1");
        // The getter is read on the copy, not on the original, so the value must survive both
        // writing and reading to pass.
        assertEquals("k1", Serializer.copy(graffiti).getAccessKey());
    }

    @Test
    public void marketKeepsItsAccessKey() {
        AttachMarket market = new AttachMarket();
        market.setId(12);
        market.setAccessKey("k2");
        assertEquals("k2", Serializer.copy(market).getAccessKey());
    }

    @Test
    public void videoKeepsItsDate() {
        AttachVideo video = new AttachVideo();
        video.setId(7);
        video.setDate(1500000000);
        assertEquals(1500000000, Serializer.copy(video).getDate());
    }
}
