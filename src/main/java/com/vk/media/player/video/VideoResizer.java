/*
 * Works out the measured size of a video inside a view under four fit strategies, and supplies a
 * Fresco scale type that builds a matrix for the clip layout. computeSize writes into a single
 * shared static two-element array and returns it, so a caller must read the result before the next
 * call and concurrent callers overwrite each other. FIT_ONE_DIMEN and CLIP choose CROP or FIT and
 * recurse.
 */
package com.vk.media.player.video;

import android.graphics.Matrix;
import android.graphics.Rect;

import com.facebook.drawee.drawable.ScalingUtils;

public final class VideoResizer {

    public static enum VideoFitType {
        CROP, CLIP, FIT, FIT_ONE_DIMEN
    }

    /**
     * The array every computeSize call returns. Recursive calls return this same array, so the
     * assignments in those cases keep the reference unchanged.
     */
    private static int[] sizeBuffer = new int[2];

    public static int[] computeSize(VideoFitType type, int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
        switch (type) {
            case CROP:
                // CROP scales the video to cover the view. When the video is relatively wider
                // (smaller height/width ratio), it scales to the view height and the width
                // overflows. Example: view 1080x1920, video 1920x1080 gives ratios 0.5625 and
                // 1.78, so scale 1920/1080 and result 3413x1920.
                float videoRatio = videoHeight / (float) videoWidth;
                float viewRatio = viewHeight / (float) viewWidth;
                float scale = videoRatio < viewRatio ? viewHeight / (float) videoHeight : viewWidth / (float) videoWidth;
                int width = (int) (videoWidth * scale);
                int height = (int) (videoHeight * scale);
                sizeBuffer[0] = width;
                sizeBuffer[1] = height;
                break;
            case FIT:
                // FIT scales the video to fit inside the view, using whichever axis is tighter.
                // Example: view 1080x1920, video 1920x1080 gives 0.5625 against 1.78, so it scales
                // by width, 1080/1920, giving 1080x607.
                float scale2 = videoHeight / (float) viewHeight > videoWidth / (float) viewWidth ? viewHeight / (float) videoHeight : viewWidth / (float) videoWidth;
                int width2 = (int) (videoWidth * scale2);
                int height2 = (int) (videoHeight * scale2);
                sizeBuffer[0] = width2;
                sizeBuffer[1] = height2;
                break;
            case FIT_ONE_DIMEN:
                float scale3 = videoHeight / (float) videoWidth;
                float vscale = viewHeight / (float) viewWidth;
                // Crops when video and view are both portrait or both landscape, and fits
                // otherwise. A ratio of exactly 1 in either the video or the view always falls
                // through to FIT.
                if ((scale3 > 1.0f && vscale > 1.0f) || (scale3 < 1.0f && vscale < 1.0f)) {
                    sizeBuffer = computeSize(VideoFitType.CROP, viewWidth, viewHeight, videoWidth, videoHeight);
                } else {
                    sizeBuffer = computeSize(VideoFitType.FIT, viewWidth, viewHeight, videoWidth, videoHeight);
                }
                break;
            case CLIP:
                // In a landscape view, the width becomes the view height and the height follows
                // the video aspect. Example: view 1920x1080, video 720x1280 gives 1080x1920.
                // Portrait or square views use CROP.
                if (viewWidth > viewHeight) {
                    sizeBuffer[0] = viewHeight;
                    sizeBuffer[1] = (int) (viewHeight * (videoHeight / (float) videoWidth));
                } else {
                    sizeBuffer = computeSize(VideoFitType.CROP, viewWidth, viewHeight, videoWidth, videoHeight);
                }
                break;
        }
        return sizeBuffer;
    }

    public static final class ClipScaler extends ScalingUtils.AbstractScaleType {

        public static final ScalingUtils.ScaleType INSTANCE = new ClipScaler();

        @Override
        public final void getTransformImpl(Matrix matrix, Rect rect, int width, int height, float focusX, float focusY, float scaleX, float scaleY) {
            float scale;
            float dx;
            float dy;
            // In a landscape rect the image is centred at the smaller scale, so it fits inside.
            // Otherwise the larger scale is used, so one axis fills the rect exactly at its edge
            // and the other axis is centred.
            if (rect.width() > rect.height()) {
                // center
                scale = Math.min(scaleX, scaleY);
                dx = rect.left + ((float) rect.width() - ((float) width) * scale) * 0.5f;
                dy = rect.top + ((float) rect.height() - ((float) height) * scale) * 0.5f;
            } else if (scaleY > scaleX) {
                scale = scaleY;
                dx = rect.left + ((float) rect.width() - ((float) width) * scaleY) * 0.5f;
                dy = rect.top;
            } else {
                scale = scaleX;
                dx = rect.left;
                dy = rect.top + ((float) rect.height() - ((float) height) * scaleX) * 0.5f;
            }
            matrix.setScale(scale, scale);
            // Adds 0.5 before the int cast so the translation snaps to whole pixels.
            matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
        }

        @Override
        public final String toString() {
            return "clip";
        }
    }


}
