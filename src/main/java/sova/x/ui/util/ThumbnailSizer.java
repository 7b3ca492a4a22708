/*
 * Sizes image thumbnails from the system display metrics and the image's aspect ratio, then scales
 * the result down so its width does not exceed maxSize. It also provides a video title formatted
 * through Density.formatText, falling back to the raw title.
 */
package sova.x.ui.util;

import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.vk.core.util.AppContextHolder;
import com.vk.core.util.Screen;

import sova.x.Density;
import sova.api.VideoFile;

public final class ThumbnailSizer {
    /**
     * A smaller share of screen height is used on tablets: 0.5 there and 0.6 otherwise.
     */
    private static final float thumbScale = Screen.isTablet(AppContextHolder.appContext) ? 0.5f : 0.6f;

    /**
     * Returns a rect at origin 0,0; only its width and height carry meaning.
     */
    public static Rect computeThumbnailRect(int width, int height, int maxSize) {
        // Uses the system resources, so the metrics are those of the whole display.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // Portrait mode
        if (screenHeight > screenWidth) {
            float bmpProp, screenProp;

            bmpProp = (float)height/width;
            // Tall images in portrait take thumbScale of the screen height. For example, on
            // 1080x1920 a 600x1200 image gives height 1152 and width 576; with maxSize 500 the
            // ratio is 1.152, which gives 500x1000.
            if (height > width) {
                screenProp = screenHeight * thumbScale;
                return clampRect((int)(screenProp / bmpProp), (int)screenProp, maxSize);
            } else {
                // Wide or square images in portrait span the full screen width, with the height
                // following the aspect ratio.
                screenProp = screenWidth * 1f;
                return clampRect((int) screenProp, (int) (screenProp / ((float) width / height)), maxSize);
            }
        } else {
            // In landscape, every image gets 70% of the screen height, with the width derived from
            // the aspect ratio.
            float bmpProp = (float) height / width;
            float screenProp = screenHeight * 0.7f;
            return clampRect((int)(screenProp/bmpProp), (int) screenProp, maxSize);
        }
    }

    /**
     * Scales the rect down so that its width does not exceed [maxSize]
     */
    private static Rect clampRect(int width, int height, int maxSize) {
        if (width > maxSize) {
            float ratio = (float)width / maxSize;
            return new Rect(0, 0, (int)(width / ratio), (int)(height / ratio));
        }
        return new Rect(0, 0, width, height);
    }

    public static CharSequence getVideoTitle(VideoFile node) {
        // An empty formatted result falls back to the unformatted title.
        CharSequence videoTitle = Density.formatText((CharSequence) node.title);
        if (!TextUtils.isEmpty(videoTitle)) {
            return videoTitle;
        }
        return node.title;
    }
}
