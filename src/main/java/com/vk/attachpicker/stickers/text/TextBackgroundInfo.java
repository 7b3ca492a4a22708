/*
 * Holder for a text sticker's background. The style presets fill outline, alpha and color, and the
 * font presets fill padding, corner radius and border width; createBackground then turns these
 * values into a highlight drawer.
 */
package com.vk.attachpicker.stickers.text;

import com.vk.core.util.ColorUtils2;
import com.vk.stories.views.render.highlight.OverridableHighlight;
import com.vk.stories.views.render.highlight.PathHighlight;
import com.vk.stories.views.render.highlight.RoundedHighlight;

/**
 * Background info for text on canvas
 */

public final class TextBackgroundInfo {

    public enum Outline {
        LINE, STICKER, NONE
    }

    public Outline outline = Outline.NONE;
    public float stickerBorderWidth;
    public int color;
    public int alpha;
    public float cornerRadius;
    public boolean rounded;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;

    /**
     * Returns null for missing info or outline NONE. LINE builds a PathHighlight whose line
     * joining follows rounded; STICKER builds a RoundedHighlight stroked in a color contrasting
     * with the fill. Both then receive the shared alpha, corner radius, color and padding.
     */
    public static OverridableHighlight createBackground(TextBackgroundInfo info) {
        if (info == null || info.outline == Outline.NONE) {
            return null;
        }
        OverridableHighlight highlight;
        if (info.outline == Outline.LINE) {
            PathHighlight h = new PathHighlight();
            h.setJoinLines(info.rounded);
            highlight = h;
        } else if (info.outline == Outline.STICKER) {
            RoundedHighlight h = new RoundedHighlight();
            h.setStrokeColor(ColorUtils2.contrastingTextColor(info.color));
            h.setStrokeWidth(info.stickerBorderWidth);
            highlight = h;
        } else {
            return null;
        }
        highlight.setAlpha(info.alpha);
        highlight.setCornerRadius(info.cornerRadius);
        highlight.setColor(info.color);
        highlight.setPadding(info.paddingLeft, info.paddingTop, info.paddingRight, info.paddingBottom);
        return highlight;
    }

}
