/*
 * Maps each link target to a stable int code and back; for example, fromTypeAsInt(1) returns
 * INTERNAL.
 */
package com.vk.im.engine.models;

import android.support.annotation.NonNull;

public enum LinkTarget
{
    DEFAULT(0), INTERNAL(1), EXTERNAL(2);

    private final int mTypeAsInt;

    LinkTarget(@SuppressWarnings("SameParameterValue") int mTypeAsInt)
    {
        this.mTypeAsInt = mTypeAsInt;
    }

    public final int getTypeAsInt()
    {
        return mTypeAsInt;
    }

    /**
     * Inverse of getTypeAsInt; any code outside 0 to 2 throws IllegalArgumentException.
     */
    @NonNull
    public static LinkTarget fromTypeAsInt(int typeAsInt)
    {
        switch (typeAsInt)
        {
            case 0:
                return DEFAULT;

            case 1:
                return INTERNAL;

            case 2:
                return EXTERNAL;

            default:
                throw new IllegalArgumentException("Unknown typeAsInt value: " + typeAsInt);
        }
    }
}
