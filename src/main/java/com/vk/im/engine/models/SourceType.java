/*
 * Maps each source type to a stable int code and back; for example, fromTypeAsInt(2) returns
 * GROUP.
 */
package com.vk.im.engine.models;

import android.support.annotation.NonNull;

public enum SourceType
{
    UNKNOWN(0), USER(1), GROUP(2);

    private final int mTypeAsInt;

    SourceType(@SuppressWarnings("SameParameterValue") int mTypeAsInt)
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
    public static SourceType fromTypeAsInt(int typeAsInt)
    {
        switch (typeAsInt)
        {
            case 0:
                return UNKNOWN;

            case 1:
                return USER;

            case 2:
                return GROUP;

            default:
                throw new IllegalArgumentException("Unknown typeAsInt value: " + typeAsInt);
        }
    }
}
