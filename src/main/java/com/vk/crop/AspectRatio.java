/*
 * Fixed crop aspect ratios, each with a string resource label and a position index from 0 to 3;
 * RATIO_3X4 is 3/4 = 0.75 and RATIO_4X3 is 4/3, about 1.333.
 */
package com.vk.crop;

public final class AspectRatio {

    public final int labelRes;
    public final int index;
    public final float ratio;

    private AspectRatio(float ratio, int labelRes, int index) {
        this.ratio = ratio;
        this.labelRes = labelRes;
        this.index = index;
    }

    public static final AspectRatio NONE = new AspectRatio(0f, R.string.picker_not_selected, 0);
    public static final AspectRatio SQUARE = new AspectRatio(1f, R.string.picker_square, 1);
    public static final AspectRatio RATIO_3X4 = new AspectRatio(0.75f, R.string.picker_ar_3x4, 2);
    public static final AspectRatio RATIO_4X3 = new AspectRatio((float) 4 / (float) 3, R.string.picker_ar_4x3, 3);
}
