/*
 * Maps three group kinds to the ints 1, 2 and 3, and getType and fromValue convert in each
 * direction; for example, fromValue(2) returns PAGE and PAGE.getType() returns 2.
 */
package com.vk.im.engine.models.groups;

public enum GroupType
{
    GROUP(1),
    PAGE(2),
    EVENT(3);

    private final int mType;

    GroupType(int type)
    {
        mType = type;
    }

    public final int getType()
    {
        return mType;
    }

    public static GroupType fromValue(int type)
    {
        switch(type)
        {
            case 1:
                return GROUP;
            case 2:
                return PAGE;
            case 3:
                return EVENT;
            default:
                // Any value outside 1–3 throws IllegalArgumentException rather than returning
                // null.
                throw new IllegalArgumentException("Unknown type: " + type);
        }
    }
}
