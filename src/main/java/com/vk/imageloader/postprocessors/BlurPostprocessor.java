package com.vk.imageloader.postprocessors;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor;

/**
 * Blurs the image with the given radius, then lays the shade colour over it (e.g. a dark veil
 * behind text on a blurred photo).
 */
public class BlurPostprocessor extends IterativeBoxBlurPostProcessor {

    private final int radius;
    private final int shadeColor;

    public BlurPostprocessor(int radius, int shadeColor) {
        super(radius);
        this.radius = radius;
        this.shadeColor = shadeColor;
    }

    @Override
    public void process(Bitmap bitmap) {
        super.process(bitmap);
        new Canvas(bitmap).drawColor(shadeColor);
    }

    @Override
    public CacheKey getPostprocessorCacheKey() {
        return new SimpleCacheKey("blur:" + radius + ":" + shadeColor);
    }
}
