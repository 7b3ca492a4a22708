/*
 * Draws the preview in onDraw from bitmaps that filteredFor builds on demand. Each one is a
 * mutable ARGB copy of the source, mixed with the image given to setImage by the auto-enhance
 * amount and then mapped through the filter's lookup image. The copies are kept in a map keyed by
 * filter id. That map is recycled and emptied when setImage is called, or when a draw sees another
 * source bitmap or amount. Without settings, the source is drawn unfiltered.
 */
package com.vk.attachpicker.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.view.View;

import com.vk.attachpicker.apifilter.ApiFilterWrapper;
import com.vk.attachpicker.gl.filter.FilterSettings;
import com.vk.attachpicker.jni.Native;

import java.util.HashMap;

/**
 * The photo editor's live preview: the image under the current filter and auto-enhance amount
 * (the plain image given to setImage mixed by that amount with the fully enhanced source of the
 * filter settings); while the filter pager is swiped, the neighbouring filter is shown over the part
 * of the image the swipe has uncovered. Filtered copies are made on the CPU and kept per filter
 * until the amount changes.
 */
public class FilterPreviewView extends View {

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Owns its bitmaps; a null filter is stored under the empty string.
     */
    private final HashMap<String, Bitmap> filtered = new HashMap<>();
    /**
     * The amount and source that the cached copies were built for; -1 lets the first lookup with
     * an amount in 0..1 start a fresh cache.
     */
    private float filteredEnhance = -1f;
    private Bitmap filteredSource;
    @Nullable private Bitmap image;
    @Nullable private FilterProvider provider;

    public FilterPreviewView(Context context) {
        super(context);
    }

    public void setImage(Bitmap image) {
        this.image = image;
        clearFiltered();
        requestRender();
    }

    public void setFilter(FilterProvider provider) {
        // The cache is kept here; filteredFor drops it once the new settings bring another source
        // or amount.
        this.provider = provider;
        requestRender();
    }

    @Nullable
    public FilterSettings getFilter() {
        return provider != null ? provider.getFilter() : null;
    }

    public void requestRender() {
        invalidate();
    }

    /** Frees the filtered copies. */
    public void release() {
        clearFiltered();
        provider = null;
        image = null;
    }

    private void clearFiltered() {
        // Recycled before being dropped, so a bitmap that filteredFor returned earlier must not be
        // drawn afterwards.
        for (Bitmap b : filtered.values()) {
            b.recycle();
        }
        filtered.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        FilterSettings settings = getFilter();
        // Falls back to the setImage image when there are no settings or they carry no source.
        Bitmap source = settings != null && settings.getSource() != null ? settings.getSource() : image;
        if (source == null || source.isRecycled()) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        RectF dst = new RectF(0, 0, w, h);
        if (settings == null) {
            canvas.drawBitmap(source, null, dst, paint);
            return;
        }
        Bitmap current = filteredFor(settings.getCurrent(), settings, source);
        float offset = settings.getSwipeOffset();
        if (offset == 0f) {
            canvas.drawBitmap(current, null, dst, paint);
            return;
        }
        // The neighbour comes in from the side the pages move away from.
        Bitmap neighbour = filteredFor(offset > 0 ? settings.getNext() : settings.getPrevious(), settings, source);
        // The view x where the two pages meet: w 1000 and offset 0.25 give 750 (current on the
        // left, next on the right); offset -0.25 gives 250 (previous on the left, current on the
        // right).
        float split = offset > 0 ? w * (1f - offset) : w * -offset;
        Bitmap left = offset > 0 ? current : neighbour;
        Bitmap right = offset > 0 ? neighbour : current;
        // The same split in source pixels, which holds for both copies since each has the source's
        // size: source width 2000, split 750 and w 1000 give 1500.
        int srcSplit = Math.round(source.getWidth() * split / w);
        canvas.drawBitmap(left, new Rect(0, 0, srcSplit, source.getHeight()), new RectF(0, 0, split, h), paint);
        canvas.drawBitmap(right, new Rect(srcSplit, 0, source.getWidth(), source.getHeight()), new RectF(split, 0, w, h), paint);
    }

    /** target = plain + (target - plain) * amount, per channel. */
    private static void mix(Bitmap plain, Bitmap target, float amount) {
        // Plain must be at least the target's size; filteredFor only calls this when the sizes
        // match.
        int w = target.getWidth();
        int h = target.getHeight();
        int[] a = new int[w * h];
        int[] b = new int[w * h];
        plain.getPixels(a, 0, w, 0, 0, w, h);
        target.getPixels(b, 0, w, 0, 0, w, h);
        for (int i = 0; i < b.length; i++) {
            int p = a[i];
            int q = b[i];
            // With amount 0.25, plain red 100 and target red 200: 100 + 100 * 0.25 = 125; the cast
            // drops any fraction.
            int r = (int) (((p >> 16) & 0xff) + ((((q >> 16) & 0xff) - ((p >> 16) & 0xff)) * amount));
            int g = (int) (((p >> 8) & 0xff) + ((((q >> 8) & 0xff) - ((p >> 8) & 0xff)) * amount));
            int bl = (int) ((p & 0xff) + (((q & 0xff) - (p & 0xff)) * amount));
            b[i] = (q & 0xff000000) | r << 16 | g << 8 | bl;
        }
        target.setPixels(b, 0, w, 0, 0, w, h);
    }

    private Bitmap filteredFor(@Nullable ApiFilterWrapper filter, FilterSettings settings, Bitmap source) {
        float enhance = settings.getAutoEnhance();
        // Source is compared by reference, so a new bitmap with the same pixels still rebuilds the
        // cache.
        if (enhance != filteredEnhance || source != filteredSource) {
            clearFiltered();
            filteredEnhance = enhance;
            filteredSource = source;
        }
        String key = filter == null ? "" : filter.id;
        Bitmap bitmap = filtered.get(key);
        if (bitmap != null) {
            return bitmap;
        }
        // A mutable copy, because mix and applyLut write in place; the source itself stays
        // untouched.
        bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        // Mixing needs a distinct image of the same size; otherwise the amount has no effect and
        // the copy keeps the source's pixels.
        if (image != null && image != source && !image.isRecycled()
                && image.getWidth() == source.getWidth() && image.getHeight() == source.getHeight()) {
            mix(image, bitmap, enhance);
        }
        Bitmap lut = FilterPreloader.getCached(filter);
        boolean own = false;
        // A lookup image that is not in the preloader's cache is loaded here and owned by this
        // call; the original filter id and a null filter load none.
        if (lut == null && filter != null && !"FILTER_ID_ORIGINAL".equals(filter.id)) {
            lut = FilterPreloader.loadBitmap(filter);
            own = true;
        }
        if (lut != null) {
            Native.applyLut(bitmap, lut);
            if (own) {
                lut.recycle();
            }
        }
        filtered.put(key, bitmap);
        return bitmap;
    }
}
