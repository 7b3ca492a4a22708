/*
 * Image scale modes with fixed integer codes from 1 to 6 that convert in both directions.
 */
package com.vk.im.ui.views;

/**
 * Similar to ImageView.ScaleType enum
 */
public enum ScaleType {

    /**
     * Codes start at 1 and do not depend on the ordinal, so reordering the constants leaves the
     * stored codes unchanged.
     */
    FIT_XY(1),
    CENTER_CROP(2),
    CENTER_INSIDE(3),
    FIT_START(4),
    FIT_CENTER(5),
    FIT_END(6);

    private final int mTypeAsInt;

    ScaleType(int typeAsInt) {
        mTypeAsInt = typeAsInt;
    }


    public final int getTypeAsInt() {
        return mTypeAsInt;
    }


    public static ScaleType fromTypeAsInt(int typeAsInt) {
        switch (typeAsInt) {
            case 1:
                return FIT_XY;
            case 2:
                return CENTER_CROP;
            case 3:
                return CENTER_INSIDE;
            case 4:
                return FIT_START;
            case 5:
                return FIT_CENTER;
            case 6:
                return FIT_END;
            default:
                // Any code outside 1 to 6, such as 0, throws instead of falling back to a default.
                throw new IllegalArgumentException("Unknown typeAsInt value: " + typeAsInt);
        }
    }
}
