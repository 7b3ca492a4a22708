/*
 * Keeps the type, border width and border colour as fields and rebuilds the hierarchy's rounding
 * from all three whenever one of them changes, so the setters can be called in any order.
 */
package com.vk.imageloader.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.facebook.drawee.generic.RoundingParams;

/**
 * The picture of a link snippet: setType picks its shape (4 a circle, any other type rounded
 * corners), with an optional border.
 */
public class VKSnippetImageView extends VKImageView {

    private int type;
    private float borderWidth;
    private int borderColor;

    public VKSnippetImageView(Context context) {
        super(context);
        // Runs after the superclass has built the hierarchy, so this rounding replaces any set in
        // XML. type is still 0 here, which gives rounded corners.
        apply();
    }

    public VKSnippetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        apply();
    }

    public VKSnippetImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        apply();
    }

    public void setType(int type) {
        this.type = type;
        apply();
    }

    public int getType() {
        return type;
    }

    public void setBorderWidth(float width) {
        borderWidth = width;
        apply();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        apply();
    }

    private void apply() {
        RoundingParams params = type == 4 ? RoundingParams.asCircle()
                : RoundingParams.fromCornersRadius(4 * Resources.getSystem().getDisplayMetrics().density);
        // Until a border setter is called, the width and colour are both 0, so no border is drawn.
        params.setBorder(borderColor, borderWidth);
        getHierarchy().setRoundingParams(params);
    }
}
