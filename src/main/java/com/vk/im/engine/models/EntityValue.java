/*
 * Holds the state of one entity lookup: a nullable value plus missed and expired flags. A new
 * instance starts as missed with no value, and reset() returns it to that state.
 * EntityIntMap.getEntry fills one from a map's parts.
 */
package com.vk.im.engine.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public final class EntityValue<V>
{
    private boolean missed = true;
    private boolean expired = false;
    private @Nullable V value = null;

    public EntityValue()
    {}

    @SuppressWarnings("WeakerAccess")
    public EntityValue(@Nullable V v, boolean missed, boolean expired)
    {
        this.missed = missed;
        this.expired = expired;
        this.value = v;
    }

    /**
     * An entry built from a value is neither missed nor expired.
     */
    @SuppressWarnings("WeakerAccess")
    public EntityValue(@NonNull V value)
    {
        this.missed = false;
        this.expired = false;
        this.value = value;
    }

    public final boolean isMissed()
    {
        return missed;
    }

    /** No value (missed, or known to be absent). */
    public final boolean isEmpty()
    {
        return value == null;
    }

    public final void setMissed(boolean missed)
    {
        this.missed = missed;
    }

    public final boolean isExpired()
    {
        return expired;
    }

    public final void setExpired(boolean expired)
    {
        this.expired = expired;
    }

    /**
     * True when the entry is missed or expired, whether or not it holds a value.
     */
    public final boolean isStale()
    {
        return missed || expired;
    }

    public final @Nullable V getValue()
    {
        return value;
    }

    public final void setValue(@Nullable V value)
    {
        this.value = value;
    }

    public final void copyFrom(@NonNull EntityValue<V> from)
    {
        this.expired = from.expired;
        this.missed = from.missed;
        this.value = from.value;
    }

    public final void reset()
    {
        this.missed = true;
        this.expired = false;
        this.value = null;
    }

    /**
     * Equal when both flags match and the values are equal or both null; hashCode uses the same
     * three fields.
     */
    @Override
    public final boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (!(o instanceof EntityValue))
            return false;

        EntityValue that = (EntityValue) o;

        if (missed != that.missed)
            return false;

        if (expired != that.expired)
            return false;

        return value != null ? value.equals(that.value) : that.value == null;

    }

    @Override
    public final int hashCode()
    {
        int result = (missed ? 1 : 0);
        result = 31 * result + (expired ? 1 : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);

        return result;
    }

    @Override
    public final String toString()
    {
        return "EntityValue{" +
                "mIsMissed=" + missed +
                ", mIsExpired=" + expired +
                ", mCached=" + value +
                '}';
    }
}
