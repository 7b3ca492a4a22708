/*
 * Computes how large a view should measure itself and how large its source content is drawn inside
 * it. computeFit derives per axis the free room and the bounded room from spec, max and bound
 * sizes minus padding, picks one fit scale for the source, resolves the view size from it, then
 * scales the content by the scale type. ScaleParams carries the inputs and FitResult receives the
 * outputs.
 */
package com.vk.im.ui.views;

import android.view.View;

public final class ScaleFitUtils {

    public static final class ScaleParams {
        public int widthSpec;
        public int heightSpec;
        public int maxWidth;
        public int maxHeight;
        public float aspectRatio; // <=0f - source aspect ratio
        public int sourceWidth; // source width
        public int sourceHeight; // source height
        public int boundWidth; // desired width bound
        public int boundHeight; // desired height bound
        public ScaleType scaleType; // scale type
        public int paddingLeft; // left padding
        public int paddingTop; // top padding
    }

    public static final class FitResult {
        public int left; // desired width plus left padding
        public int top; // desired height plus top padding
        public int width; // scaled content width
        public int height; // scaled content height

        /**
         * True only when the scaled content is at least as wide and tall as the view size
         * including left and top padding.
         */
        public final boolean isValid() {
            return width >= left && height >= top;
        }
    }

    public static void computeFit(ScaleParams params, FitResult result) {
        int availableWidth = measureAvailableSize(
                params.widthSpec, params.maxWidth, params.paddingLeft);
        int availableHeight = measureAvailableSize(
                params.heightSpec, params.maxHeight, params.paddingTop);
        int boundWidth = measureBoundedSize(
                params.widthSpec, params.maxWidth, params.boundWidth, params.paddingLeft);
        int boundHeight = measureBoundedSize(
                params.heightSpec, params.maxHeight, params.boundHeight, params.paddingTop);
        int sourceWidth;
        int sourceHeight;
        // A positive ratio overrides one source side: 2.0 with a 400-wide source gives height 200;
        // below 1.0 the height is kept, e.g. 0.5 with height 400 gives width 200.
        if (params.aspectRatio <= 0.0f) {
            sourceWidth = params.sourceWidth;
            sourceHeight = params.sourceHeight;
        } else if (params.aspectRatio >= 1.0f) {
            sourceWidth = params.sourceWidth;
            sourceHeight = (int) (params.sourceWidth / params.aspectRatio);
        } else {
            sourceHeight = params.sourceHeight;
            sourceWidth = (int) (params.sourceHeight * params.aspectRatio);
        }

        float extMinScale;
        float intMaxScale;
        // A zero source side would divide by zero, so both scales fall back to 1.
        if (sourceWidth == 0 || sourceHeight == 0) {
            extMinScale = 1.0f;
            intMaxScale = 1.0f;
        } else {
            // extMinScale is the smallest scale that fills the free room on both axes; intMaxScale
            // is the largest that stays inside the bounded room.
            extMinScale = Math.max(availableWidth / (float) sourceWidth, availableHeight
                    / (float) sourceHeight);
            intMaxScale = Math.min(boundWidth / (float) sourceWidth, boundHeight
                    / (float) sourceHeight);
        }
        float fitScale;
        // The source grows only when both scales ask for growth and shrinks only when both ask for
        // shrinking: source 100x100, free room 200x150, bounds 300x300 give 2.0 and 3.0, so
        // fitScale is 2.0.
        if (extMinScale > 1.0f && intMaxScale > 1.0f) {
            fitScale = extMinScale;
        } else if (extMinScale < 1.0f && intMaxScale < 1.0f) {
            fitScale = intMaxScale;
        } else {
            fitScale = 1.0f;
        }
        // maxWidth and boundWidth act as the lower and upper limits, with the scaled source size
        // as the desired size.
        int desiredWidth = resolveScaledSize(
                params.widthSpec, params.maxWidth, params.boundWidth, Math.round(sourceWidth
                        * fitScale));
        int desiredHeight = resolveScaledSize(
                params.heightSpec, params.maxHeight, params.boundHeight, Math.round(sourceHeight
                        * fitScale));
        float scaleX;
        float scaleY;
        if (sourceWidth == 0 || sourceHeight == 0) {
            scaleX = 0.0f;
            scaleY = 0.0f;
        } else if (params.scaleType == ScaleType.CENTER_CROP) {
            scaleX = Math.max(desiredWidth / (float) sourceWidth, desiredHeight
                    / (float) sourceHeight);
            scaleY = scaleX;
        } else if (params.scaleType == ScaleType.CENTER_INSIDE) {
            scaleX = desiredWidth / (float) sourceWidth;
            scaleY = desiredHeight / (float) sourceHeight;
            if (scaleX > 1.0f && scaleY > 1.0f) {
                scaleX = 1.0f;
                scaleY = 1.0f;
            } else {
                scaleX = Math.min(scaleX, scaleY);
                scaleY = scaleX;
            }
        } else if (params.scaleType == ScaleType.FIT_START || params.scaleType == ScaleType.FIT_CENTER
                || params.scaleType == ScaleType.FIT_END) {
            scaleX = Math.min(desiredWidth / (float) sourceWidth, desiredHeight
                    / (float) sourceHeight);
            scaleY = scaleX;
        } else {
            scaleX = desiredWidth / (float) sourceWidth;
            scaleY = desiredHeight / (float) sourceHeight;
        }
        result.width = Math.round(sourceWidth * scaleX);
        result.height = Math.round(sourceHeight * scaleY);
        result.left = desiredWidth + params.paddingLeft;
        result.top = desiredHeight + params.paddingTop;
    }

    /**
     * Exact size, at-most size capped by maxSize, or maxSize when unspecified, then minus padding
     * and floored at zero.
     */
    private static int measureAvailableSize(int spec, int maxSize, int padding) {
        int rawSize = View.MeasureSpec.getSize(spec);
        final int specMode = View.MeasureSpec.getMode(spec);
        int availableSize;
        if (specMode == View.MeasureSpec.EXACTLY) {
            availableSize = rawSize;
        } else if (specMode == View.MeasureSpec.AT_MOST) {
            availableSize = Math.min(rawSize, maxSize);
        } else if (specMode == View.MeasureSpec.UNSPECIFIED) {
            availableSize = maxSize;
        } else {
            throw new IllegalArgumentException("Unknown specMode: " + specMode);
        }
        return Math.max(0, availableSize - padding);
    }

    /**
     * Like measureAvailableSize, but an at-most limit reaching maxSize is also capped by
     * boundSize: limit 800, max 600, bound 400, padding 10 gives 390.
     */
    private static int measureBoundedSize(int spec, int maxSize, int boundSize, int padding) {
        int rawSize = View.MeasureSpec.getSize(spec);
        final int specMode = View.MeasureSpec.getMode(spec);
        int availableSize;
        if (specMode == View.MeasureSpec.EXACTLY) {
            availableSize = rawSize;
        } else if (specMode == View.MeasureSpec.AT_MOST) {
            if (rawSize >= maxSize) {
                availableSize = Math.min(rawSize, boundSize);
            } else {
                availableSize = rawSize;
            }
        } else if (specMode == View.MeasureSpec.UNSPECIFIED) {
            availableSize = Math.min(maxSize, boundSize);
        } else {
            throw new IllegalArgumentException("Unknown specMode: " + specMode);
        }
        return Math.max(0, availableSize - padding);
    }

    /**
     * Same rules as MeasureSpecUtils.resolveSize; unspecified clamps desired into [minSize,
     * maxSize], e.g. desired 50 with limits 100 and 300 gives 100.
     */
    private static int resolveScaledSize(int spec, int minSize, int maxSize, int desiredSize) {
        int specSize;
        final int specMode = View.MeasureSpec.getMode(spec);
        final int rawSize = View.MeasureSpec.getSize(spec);
        if (specMode == View.MeasureSpec.EXACTLY) {
            specSize = rawSize;
        } else if (specMode == View.MeasureSpec.AT_MOST) {
            if (rawSize < minSize || rawSize < desiredSize) {
                specSize = rawSize;
            } else {
                specSize = Math.min(desiredSize, maxSize);
                specSize = Math.max(minSize, specSize);
            }
        } else if (specMode == View.MeasureSpec.UNSPECIFIED) {
            if (desiredSize < minSize) {
                specSize = minSize;
            } else if (desiredSize > maxSize) {
                specSize = maxSize;
            } else {
                specSize = desiredSize;
            }
        } else {
            throw new IllegalArgumentException("Unknown specMode: " + specMode);
        }
        return specSize;
    }
}
