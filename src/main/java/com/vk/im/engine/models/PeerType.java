/*
 * Maps each peer type to a stable int code and back; for example, fromTypeAsInt(3) returns GROUP,
 * and 0 stands for UNKNOWN.
 */
package com.vk.im.engine.models;

import android.support.annotation.NonNull;

public enum PeerType
{
    UNKNOWN(0), USER(1), EMAIL(2), GROUP(3), CHAT(4);

    private final int mTypeAsInt;

    PeerType(@SuppressWarnings("SameParameterValue") int mTypeAsInt)
    {
        this.mTypeAsInt = mTypeAsInt;
    }

    public final int getTypeAsInt()
    {
        return mTypeAsInt;
    }

    /**
     * Inverse of getTypeAsInt; any code outside 0 to 4 throws IllegalArgumentException rather than
     * falling back to UNKNOWN.
     */
    @NonNull
    public static PeerType fromTypeAsInt(int typeAsInt)
    {
        switch (typeAsInt)
        {
            case 0:
                return UNKNOWN;

            case 1:
                return USER;

            case 2:
                return EMAIL;

            case 3:
                return GROUP;

            case 4:
                return CHAT;

            default:
                throw new IllegalArgumentException("Illegal typeAsInt value: " + typeAsInt);
        }
    }
}
