/*
 * Runs ChatAvatarsDataSource's factory on Fresco's real image pipeline under Robolectric to
 * compose a chat avatar from two member images. The first test points both images at files that do
 * not exist and expects the data source to fail. The second test first puts both member bitmaps
 * into the pipeline's bitmap memory cache, so composing can finish. It then expects one more cache
 * entry than it seeded, with nothing left in use. Both tests poll with short sleeps because the
 * data source finishes asynchronously.
 */
package com.vk.im.ui.views.avatars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.facebook.cache.common.CacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.bitmaps.SimpleBitmapReleaser;
import com.facebook.imagepipeline.cache.CountingMemoryCache;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.soloader.SoLoader;
import com.vk.im.engine.models.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** A chat's composed avatar ends when one of its member images cannot be fetched, and once composed it stays evictable. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatAvatarsDataSourceTest {

    @Test
    public void failedMemberImageFailsTheAvatar() throws Exception {
        initFresco();
        DataSource<?> avatar = ChatAvatarsDataSource.ChatAvatarsFactory.createDataSource(Arrays.asList(
                new Image(50, 50, "file:///missing/boris.png"), new Image(50, 50, "file:///missing/clara.png")), 100, 2);
        // Polls at most 100 times 50 ms, about five seconds, and leaves early once the source
        // finishes.
        for (int i = 0; i < 100 && !avatar.isFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(avatar.hasFailed());
    }

    @Test
    public void composedAvatarIsLeftUnusedInTheCache() throws Exception {
        initFresco();
        CountingMemoryCache<CacheKey, CloseableImage> cache = ImagePipelineFactory.getInstance().getBitmapCountingMemoryCache();
        List<Image> members = Arrays.asList(new Image(50, 50, "file:///cached/boris.png"), new Image(50, 50, "file:///cached/clara.png"));
        for (Image member : members) {
            // Each member gets its own 50x50 bitmap wrapped as a full-quality static image.
            CloseableImage image = new CloseableStaticBitmap(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888),
                    SimpleBitmapReleaser.getInstance(), ImmutableQualityInfo.FULL_QUALITY, 0);
            // The key comes from DefaultCacheKeyFactory for a request of the member's URL with no
            // caller context, which matches how the pipeline, initialized with its defaults here,
            // looks that URL up.
            CacheKey key = DefaultCacheKeyFactory.getInstance().getBitmapCacheKey(ImageRequest.fromUri(member.getUrl()), null);
            // cache returns a reference to the stored entry, and closing it at once leaves the
            // entry cached but not in use. Any in-use count seen later therefore comes from the
            // avatar work.
            CloseableReference.closeSafely(cache.cache(key, CloseableReference.of(image)));
        }
        DataSource<?> avatar = ChatAvatarsDataSource.ChatAvatarsFactory.createDataSource(members, 100, 2);
        // Waits both for the source to finish and for every in-use entry to be released, within
        // about five seconds.
        for (int i = 0; i < 100 && (!avatar.isFinished() || cache.getInUseCount() > 0); i++) {
            Thread.sleep(50);
        }
        assertTrue(avatar.hasResult());
        // 2 seeded member images + 1 entry added by the composition = 3.
        assertEquals(3, cache.getCount());
        // Nothing in use means every entry, the composed one included, can be evicted.
        assertEquals(0, cache.getInUseCount());
    }

    private static void initFresco() {
        Application app = RuntimeEnvironment.getApplication();
        // Test mode keeps SoLoader from loading real native libraries, and the native library dir
        // is pointed at an existing directory before Fresco.initialize runs.
        SoLoader.setInTestMode();
        app.getApplicationInfo().nativeLibraryDir = app.getCacheDir().getPath();
        Fresco.initialize(app);
    }
}
