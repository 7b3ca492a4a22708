/*
 * Pairs two nullable values of one type, earlier and later, and prints both in toString.
 */
package com.vk.im.engine.models;

import android.support.annotation.Nullable;

public final class Nearest<T>
{
    public @Nullable T earlier;
    public @Nullable T later;

    @Override
    public final String toString()
    {
        return "Nearest{" +
                "earlier=" + earlier +
                ", later=" + later +
                '}';
    }
}
