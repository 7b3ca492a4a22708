/*
 * Static helper that returns a non-null empty String.
 */
package com.vk.im.engine.models.util;

import android.support.annotation.NonNull;

public final class EmptyStrings
{
    @NonNull
    public static String empty()
    {
        return "";
    }
}
