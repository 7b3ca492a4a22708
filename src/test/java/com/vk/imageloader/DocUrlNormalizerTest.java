/*
 * Checks DocUrlNormalizer's encoded cache keys: two requests for the same document path that
 * differ only in their query must share a key, while two for another path must not.
 */
package com.vk.imageloader;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.facebook.imagepipeline.request.ImageRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Document images share one cache entry whatever query their URL carries; other URLs keep theirs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DocUrlNormalizerTest {

    @Test
    public void documentQueriesAreDroppedFromTheCacheKey() {
        DocUrlNormalizer keys = DocUrlNormalizer.getInstance();
        Object a = keys.getEncodedCacheKey(ImageRequest.fromUri(Uri.parse("https://host.example/doc12_34?hash=1")), null);
        Object b = keys.getEncodedCacheKey(ImageRequest.fromUri(Uri.parse("https://host.example/doc12_34?hash=2")), null);
        // The two document requests share a path beginning with "doc" and differ only in the hash
        // query value, and they get equal keys.
        assertEquals(a, b);
        Object c = keys.getEncodedCacheKey(ImageRequest.fromUri(Uri.parse("https://host.example/photo?size=1")), null);
        Object d = keys.getEncodedCacheKey(ImageRequest.fromUri(Uri.parse("https://host.example/photo?size=2")), null);
        // For the non-document path the query stays part of the key, so size 1 and size 2 give
        // different keys.
        assertEquals(false, c.equals(d));
    }
}
