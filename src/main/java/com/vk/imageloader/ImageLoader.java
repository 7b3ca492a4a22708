package com.vk.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.vk.core.util.AppContextHolder;

import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.Observable;

import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * Starts the image pipeline (network fetches through {@link CacheCleaner}, cache keys through
 * {@link DocUrlNormalizer}) and loads, prefetches and evicts images by URI.
 */
public final class ImageLoader {

    private static final MemoryTrimDispatcher trimDispatcher = new MemoryTrimDispatcher();

    private ImageLoader() {
    }

    /** @param listener told the timings of every network fetch; may be null */
    public static void init(Context context, CacheCleaner.FetchListener listener) {
        CacheCleaner fetcher = new CacheCleaner();
        fetcher.setListener(listener);
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(context)
                .setNetworkFetcher(fetcher)
                .setCacheKeyFactory(DocUrlNormalizer.getInstance())
                .setMemoryTrimmableRegistry(trimDispatcher)
                .setDownsampleEnabled(true)
                .build();
        FrescoCacheHolder.INSTANCE.initialize(context, config);
        // views that asked for an image before the pipeline existed
        ImageViewRegistry.scheduleRefresh();
    }

    public static void clearMemory() {
        if (Fresco.hasBeenInitialized()) {
            Fresco.getImagePipeline().clearMemoryCaches();
        }
    }

    public static void trimMemory(int level) {
        trimDispatcher.dispatchTrim(level);
    }

    /** Decoding options: forceStatic decodes only the first frame of an animation. */
    public static ImageDecodeOptions createOptions(boolean forceStatic) {
        return ImageDecodeOptions.newBuilder().setForceStaticImage(forceStatic).build();
    }

    /** The size to load at: full size, or a small copy for lists. */
    public static ImageSize getLoadParams(boolean fullSize) {
        return fullSize ? ImageSize.VERY_BIG : ImageSize.SMALL;
    }

    public static Maybe<Bitmap> load(Uri uri) {
        return load(uri, null);
    }

    /**
     * Decodes the image and hands over a copy of the bitmap that the caller owns. A picture on this device (a file or
     * content address) is read by the platform's decoder: the image pipeline's decoders are a device's here and never
     * answer for it.
     */
    public static Maybe<Bitmap> load(final Uri uri, final ImageDecodeOptions options) {
        if (uri != null && ("file".equals(uri.getScheme()) || "content".equals(uri.getScheme()))) {
            return Maybe.fromCallable(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    try (InputStream in = AppContextHolder.appContext.getContentResolver().openInputStream(uri)) {
                        return BitmapFactory.decodeStream(in);
                    }
                }
            });
        }
        return Maybe.create(new MaybeOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(final MaybeEmitter<Bitmap> emitter) {
                ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
                if (options != null) {
                    builder.setImageDecodeOptions(options);
                }
                DataSource<CloseableReference<CloseableImage>> source =
                        Fresco.getImagePipeline().fetchDecodedImage(builder.build(), null);
                source.subscribe(new BaseBitmapDataSubscriber() {
                    @Override
                    protected void onNewResultImpl(Bitmap bitmap) {
                        if (bitmap == null) {
                            emitter.onComplete();
                        } else {
                            emitter.onSuccess(bitmap.copy(bitmap.getConfig(), true));
                        }
                    }

                    @Override
                    protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                        Throwable cause = dataSource.getFailureCause();
                        emitter.onError(cause != null ? cause : new IllegalStateException("Can not load " + uri));
                    }
                }, CallerThreadExecutor.getInstance());
            }
        });
    }

    public static Observable<Bitmap> loadBitmap(Uri uri) {
        return load(uri).toObservable();
    }

    /** The image at url; no address (null) fails the load. */
    public static Observable<Bitmap> loadBitmap(String url) {
        return url == null ? Observable.<Bitmap>error(new IllegalArgumentException("no image address")) : loadBitmap(Uri.parse(url));
    }

    /** Fetches the image into the disk cache ahead of its use. */
    public static void prefetch(Uri uri) {
        if (uri != null && Fresco.hasBeenInitialized()) {
            Fresco.getImagePipeline().prefetchToDiskCache(ImageRequest.fromUri(uri), null);
        }
    }

    public static void prefetch(String url) {
        if (url != null) {
            prefetch(Uri.parse(url));
        }
    }

    /** Decodes the image into the memory cache ahead of its use. */
    public static void preloadImage(String url) {
        if (url != null && Fresco.hasBeenInitialized()) {
            Fresco.getImagePipeline().prefetchToBitmapCache(ImageRequest.fromUri(url), null);
        }
    }

    /** Drops the image from every cache, e.g. after its file changed. */
    public static void invalidate(Uri uri) {
        if (Fresco.hasBeenInitialized()) {
            Fresco.getImagePipeline().evictFromCache(uri);
        }
    }
}
