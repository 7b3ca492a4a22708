/*
 * Sizes story images and writes them as JPEG files. Crop sizes fit an aspect ratio inside fixed
 * bounds. The async savers resize the frame to that size, draw an optional overlay over it from
 * the top-left corner, and compress it on RxJava's io scheduler, emitting on the Android main
 * thread. The writers delete the file and return null when anything throws, and because
 * fromCallable treats a null result as an error, subscribers then get onError instead of a file.
 */
package com.vk.stories;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;

import com.vk.attachpicker.util.BitmapUtils;
import com.vk.core.files.FileUtils;
import com.vk.media.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

public final class StoryImageUtils {
    private static final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public static MediaUtils.FrameSize getStoryCropSize(float aspectRatio) {
        return computeCropSize(aspectRatio, 1080, 1920);
    }

    public static MediaUtils.FrameSize getStoryCropSizeBounded(float aspectRatio, int boundWidth, int boundHeight) {
        // Each bound is capped at 720x1280 only when both given bounds are positive; otherwise
        // 720x1280 is used as is. E.g. bounds 600x2000 become 600x1280.
        return computeCropSize(aspectRatio, boundWidth > 0 && boundHeight > 0 ? Math.min(720, boundWidth) : 720,
            boundWidth > 0 && boundHeight > 0 ? Math.min(1280, boundHeight) : 1280);
    }

    public static io.reactivex.Observable<File> saveStoryImageAsync(final Bitmap frameBitmap, @Nullable final Bitmap overlayBitmap, final MediaUtils.FrameSize frameSize, final boolean saveInTempFile) {
        return io.reactivex.Observable.fromCallable(new Callable<File>() {
            @Override
            public File call() throws Exception {
                return writeJpegFile(frameBitmap, overlayBitmap, frameSize, saveInTempFile);
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    public static io.reactivex.Observable<File> saveComposedStoryImageAsync(final Bitmap overlayBitmap, final Bitmap frameBitmap, final MediaUtils.FrameSize frameSize) {
        return io.reactivex.Observable.fromCallable(new Callable<File>() {
            @Override
            public File call() throws Exception {
                return writeComposedJpegFile(overlayBitmap, frameBitmap, frameSize);
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    private static MediaUtils.FrameSize computeCropSize(float aspectRatio, int boundWidth, int boundHeight) {
        final int result_width;
        final int result_height;
        float boundsAspectRatio = boundWidth / (float) boundHeight;
        // Ratios within 0.001 of the bound's ratio count as equal, so near-matching inputs take
        // the full bound instead of losing a pixel to float truncation.
        if (Math.abs(aspectRatio - boundsAspectRatio) < 0.001f) {
            result_width = boundWidth;
            result_height = boundHeight;
        } else if (aspectRatio < boundsAspectRatio) {
            // A ratio narrower than the bound keeps full height and scales the width with
            // truncation, e.g. ratio 0.5 in 1080x1920 gives 960x1920; a wider ratio such as 1.0
            // takes the else branch and gives 1080x1080.
            result_width = (int) (aspectRatio * boundHeight);
            result_height = boundHeight;
        } else {
            result_width = boundWidth;
            result_height = (int) (boundWidth / aspectRatio);
        }

        return new MediaUtils.FrameSize(result_width, result_height);
    }

    private static File writeJpegFile(Bitmap frameBitmap, @Nullable Bitmap canvasBitmap, MediaUtils.FrameSize frameSize, boolean saveInTempFile) {
        final Bitmap final_bitmap = composeBitmap(frameBitmap, canvasBitmap, frameSize);

        int quality = 86;
        // The file is created before writing so the catch below can delete a partly written file.
        File file = saveInTempFile ? FileUtils.createTempImageFile() : FileUtils.createImageFile();
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                final_bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            } finally {
                outputStream.close();
            }
        } catch (Exception e) {
            // Any failure lands here, including compress on a null bitmap returned by resize: the
            // file is deleted and null is returned.
            FileUtils.deleteFile(file);
            file = null;
        }
        return file;
    }

    private static Bitmap composeBitmap(Bitmap frameBitmap, @Nullable Bitmap canvasBitmap, MediaUtils.FrameSize frameSize) {
        Bitmap final_bitmap = BitmapUtils.resize(frameBitmap, frameSize.getWidth(), frameSize.getHeight());
        // The overlay is drawn unscaled at the origin on top of the resized frame; with no
        // overlay, or a null resize result, nothing is drawn.
        if (canvasBitmap != null && final_bitmap != null) {
            Canvas canvas = new Canvas(final_bitmap);
            canvas.drawBitmap(canvasBitmap, 0, 0, paint);
        }

        return final_bitmap;
    }

    private static File writeComposedJpegFile(Bitmap overlayBitmap, Bitmap frameBitmap, MediaUtils.FrameSize frameSize) {
        int quality = 80;
        File file = FileUtils.createTempImageFile();
        try {
            Bitmap final_bitmap = frameBitmap;
            // Composing needs both bitmaps; otherwise the frame bitmap is written as given,
            // without being resized to frameSize.
            if (overlayBitmap != null && frameBitmap != null) {
                final_bitmap = composeBitmap(frameBitmap, overlayBitmap, frameSize);
            }

            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                final_bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            } finally {
                outputStream.close();
            }
        } catch (Exception e) {
            FileUtils.deleteFile(file);
            file = null;
        }
        return file;
    }
}
