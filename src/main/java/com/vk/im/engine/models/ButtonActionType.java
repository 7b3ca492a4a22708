/*
 * Maps each button action type to a stable int code and back; for example, fromTypeAsInt(2)
 * returns JOIN_GROUP_AND_OPEN_URL.
 */
package com.vk.im.engine.models;

import android.support.annotation.NonNull;

public enum ButtonActionType
{
    OPEN_URL(1), JOIN_GROUP_AND_OPEN_URL(2);

    private final int mTypeAsInt;

    ButtonActionType(@SuppressWarnings("SameParameterValue") int mTypeAsInt)
    {
        this.mTypeAsInt = mTypeAsInt;
    }

    public final int getTypeAsInt()
    {
        return mTypeAsInt;
    }

    /**
     * Inverse of getTypeAsInt; any code other than 1 or 2 throws IllegalArgumentException instead
     * of returning null.
     */
    @NonNull
    public static ButtonActionType fromTypeAsInt(int typeAsInt)
    {
        switch (typeAsInt)
        {
            case 1:
                return OPEN_URL;

            case 2:
                return JOIN_GROUP_AND_OPEN_URL;

            default:
                throw new IllegalArgumentException("Unknown typeAsInt value: " + typeAsInt);
        }
    }
}
