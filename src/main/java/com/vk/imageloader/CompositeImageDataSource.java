/*
 * Waits for several image sources through one combined source, then merges their images into a
 * single square bitmap 64 dp wide with up to four tiles. The constructor wraps the input list in
 * dataSource and subscribes to it. Callback d runs combineResults and callback e sets a null final
 * result. combineResults builds the composite when super.c() is false and dataSource.c() is true.
 * Both the callback and getResult reach it under the instance lock.
 */
package com.vk.imageloader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.AbstractDataSource;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * An extension of
 * {@link com.facebook.datasource.AbstractDataSource} for
 * a data source that fetches multiple {@link CloseableReference} images at once
 * and then combines them to the single image
 */

public final class CompositeImageDataSource
extends AbstractDataSource<CloseableReference<CloseableImage>> {

    /**
     * Wraps every input source; g() and c() delegate to it, and h() supplies the list handed to
     * combineBitmaps.
     */
    private final com.facebook.imagepipeline.e.d<CloseableImage> dataSource;

    public CompositeImageDataSource(ArrayList<DataSource<CloseableReference<CloseableImage>>> dataSources) {
        // The list is copied into an array for the factory a; the unchecked cast is needed because
        // Java cannot create a generic array directly.
        dataSource = com.facebook.imagepipeline.e.d.a(dataSources.toArray((DataSource<CloseableReference<CloseableImage>>[]) new DataSource[0]));

        BaseDataSubscriber<List<CloseableReference<CloseableImage>>> dataSubscriber = new BaseDataSubscriber<List<CloseableReference<CloseableImage>>>() {
            @Override
            protected final void d(DataSource<List<CloseableReference<CloseableImage>>> input) {
                combineResults();
            }

            @Override
            protected final void e(DataSource<List<CloseableReference<CloseableImage>>> input) {
                setResult(null, false);
            }
        };

        dataSource.a(dataSubscriber, com.facebook.common.b.a_2.a());
    }

    /**
     * Synchronized because the subscriber callback and outside getResult calls can both enter; the
     * lock keeps the super.c() check and setResult together.
     */
    private synchronized CloseableReference<CloseableImage> combineResults() {
        if(!super.c() && dataSource.c()) {
            // The true flag marks the composite as the final result of this source.
            setResult(combineBitmaps(dataSource.h()), true);
        }

        // Returns whatever has been stored, which is null before any setResult.
        return super.getResult();
    }

    @Override
    public final CloseableReference<CloseableImage> getResult() {
        return combineResults();
    }

    @Override
    public final boolean g() {
        return dataSource.g();
    }

    @Override
    public final synchronized boolean c() {
        return super.c() || dataSource.c();
    }

    private static CloseableReference<CloseableImage> combineBitmaps(
    List<CloseableReference<CloseableImage>> result) {

        // A null or empty list gives null, and a single image is returned as it is, without being
        // copied into a new bitmap.
        if(result == null || result.size() == 0) return null;
        if(result.size() == 1) return result.get(0);

        com.facebook.imagepipeline.b.f bitmapPool = FrescoCacheHolder.INSTANCE.getBitmapMemoryCache().c();
        // The side is 64 dp converted with the system density, for example 128 pixels at density
        // 2.0. The output bitmap comes from the pool of the shared memory cache.
        int size = (int) (64 * Resources.getSystem().getDisplayMetrics().density);
        CloseableReference<Bitmap> outputArgs = bitmapPool.a(size, size);

        try {
            Bitmap outputBitmap = outputArgs.get();
            Canvas canvas = new Canvas(outputBitmap);
            // The same two rectangles are reset and reused for every tile.
            Rect srcRect = BitmapDrawTools.srcRect.get();
            Rect dstRect = BitmapDrawTools.dstRect.get();
            // At most four images are drawn; any extra ones are only passed to
            // CloseableReference.c in the final loop.
            int length = Math.min(result.size(), 4);
            for(int i = 0; i < length; i += 1) {
                CloseableReference<CloseableImage> image1 = result.get(i);

                try {
                    CloseableImage image = image1.get();
                    // Only bitmap images are drawn; any other kind leaves its tile empty.
                    if(image instanceof CloseableBitmap) {
                        Bitmap bitmap = ((CloseableBitmap) image).getUnderlyingBitmap();

                        final int w = bitmap.getWidth();
                        final int h = bitmap.getHeight();
                        // With two images, each fills a half-width column and shows the middle
                        // half of its source width. Example: w 200 gives source x from 50 to 150.
                        if(length == 2) {
                            if (i == 0) {
                                // set drawing area
                                dstRect.set(0, 0, size / 2, size);
                                srcRect.set(w / 4, 0, (w / 4) * 3, h);
                            } else {
                                dstRect.set(size / 2, 0, size, size);
                                srcRect.set(w / 4, 0, (w / 4) * 3, h);
                            }
                        } else if(length == 3) {
                            if (i == 0) {
                                dstRect.set(0, 0, size / 2, size);
                                srcRect.set(w / 4, 0, (w / 4) * 3, h);
                            } else if (i == 1) {
                                dstRect.set(size / 2, 0, size, size / 2);
                                srcRect.set(0, 0, w, h);
                            } else {
                                dstRect.set(size / 2, size / 2, size, size);
                                srcRect.set(0, 0, w, h);
                            }
                        } else if(length == 4) {
                            if(i == 0) {
                                dstRect.set(0, 0, size / 2, size / 2);
                                srcRect.set(0, 0, w, h);
                            } else if(i == 1) {
                                dstRect.set(0, size / 2, size / 2, size);
                                srcRect.set(0, 0, w, h);
                            } else if(i == 2) {
                                dstRect.set(size / 2, 0, size, size / 2);
                                srcRect.set(0, 0, w, h);
                            } else {
                                dstRect.set(size / 2, size / 2, size, size);
                                srcRect.set(0, 0, w, h);
                            }
                        }

                        canvas.drawBitmap(bitmap, srcRect, dstRect, BitmapDrawTools.bitmapPaint);
                    }
                } finally {
                    CloseableReference.c(image1);
                }
            }

            // The pooled bitmap is wrapped as a full-quality static bitmap with rotation angle 0.
            return CloseableReference.of(new CloseableStaticBitmap(
                    outputArgs, ImmutableQualityInfo.FULL_QUALITY, 0
            ));
        } finally {
            // Each input reference and the pooled-bitmap reference are passed to
            // CloseableReference.c here, whether or not drawing completed.
            for(CloseableReference<CloseableImage> ref : result) {
                CloseableReference.c(ref);
            }
            CloseableReference.c(outputArgs);
        }
    }
}
