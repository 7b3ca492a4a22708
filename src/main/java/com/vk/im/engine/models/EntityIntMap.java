/*
 * Tracks int-keyed entities in three parts: cached values, keys marked missed, and keys marked
 * expired. A key can be cached and expired at once, which is why contains and containsActual
 * differ. Maps can be merged, have single entries copied between them, be intersected by known
 * keys, and be written to and read from a Serializer. The fields are public and mutable, so
 * callers can also change the parts directly.
 */
package com.vk.im.engine.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.vk.core.extensions.SparseArrayExtensions;
import com.vk.core.serialize.Serializer;
import com.vk.im.engine.utils.collection.IntArraySet;
import com.vk.im.engine.utils.collection.IntCollection;
import com.vk.im.engine.utils.collection.IntSet;
import com.vk.im.engine.utils.collection.SparseArrayUtils;

import java.util.Collection;

public final class EntityIntMap<Value>
{
    public @NonNull IntSet missed;
    public @NonNull IntSet expired;
    public @NonNull SparseArray<Value> cached;

    /**
     * The capacity pre-sizes all three parts.
     */
    public EntityIntMap(int capacity)
    {
        missed = new IntArraySet(capacity);
        expired = new IntArraySet(capacity);
        cached = new SparseArray<>(capacity);
    }

    @SuppressWarnings("WeakerAccess")
    public EntityIntMap()
    {
        this(0);
    }

    /**
     * The given array is used directly as the cached part, and both mark sets start empty.
     */
    public EntityIntMap(@NonNull SparseArray<Value> cached)
    {
        missed = new IntArraySet();
        expired = new IntArraySet();
        this.cached = cached;
    }

    /**
     * Builds new sets and a new array filled from other, so later changes to either map do not
     * show in the other's containers.
     */
    private EntityIntMap(@NonNull EntityIntMap<Value> other)
    {
        missed = new IntArraySet(other.missed);
        expired = new IntArraySet(other.expired);
        cached = new SparseArray<>(other.cached.size());
        SparseArrayExtensions.putAll(cached, other.cached);
    }

    @SuppressWarnings("unused")
    public EntityIntMap(@NonNull SparseArray<Value> cached, @NonNull IntSet missed, @NonNull IntSet expired)
    {
        this.missed = missed;
        this.expired = expired;
        this.cached = cached;
    }

    private boolean isEmpty()
    {
        return missed.isEmpty() && expired.isEmpty() && cached.size() == 0;
    }

    public final boolean isNotEmpty()
    {
        return !isEmpty();
    }

    public final boolean hasMissed()
    {
        return !missed.isEmpty();
    }

    public final boolean isMissed(int key)
    {
        return missed.contains(key);
    }

    @SuppressWarnings("WeakerAccess")
    public final void markMissed(int key)
    {
        missed.add(key);
    }

    public final boolean hasExpired()
    {
        return !expired.isEmpty();
    }

    public final boolean isExpired(int key)
    {
        return expired.contains(key);
    }

    public final void markExpired(int key)
    {
        expired.add(key);
    }

    public final boolean hasMarks()
    {
        return hasExpired() || hasMissed();
    }

    /**
     * A key is known if it is in any of the three parts, including when it is only marked missed.
     */
    public final boolean isKnown(int key)
    {
        return missed.contains(key)
                || expired.contains(key)
                || cached.indexOfKey(key) >= 0;
    }

    public final boolean isAbsent(int key)
    {
        return !isKnown(key);
    }

    /**
     * True when a value for the key is cached, expired or not.
     */
    public final boolean contains(int key)
    {
        return cached.indexOfKey(key) >= 0;
    }

    /**
     * True when a value for the key is cached and not expired.
     */
    public final boolean containsActual(int key)
    {
        return contains(key) && !expired.contains(key);
    }

    public final @Nullable Value getValue(int key)
    {
        return cached.get(key);
    }

    public final @NonNull Collection<Value> getValues()
    {
        return SparseArrayExtensions.values(cached);
    }

    /**
     * Replaces this map's whole content with from's content by clearing first and then adding
     * every part of from.
     */
    public final void copyFrom(@NonNull EntityIntMap<Value> from)
    {
        clear();

        if (from == null)
            throw new IllegalArgumentException("from is null");

        missed.addAll(from.missed);
        expired.addAll(from.expired);
        SparseArrayUtils.putAll(cached, from.cached);
    }

    public final void clear()
    {
        missed.clear();
        expired.clear();
        cached.clear();
    }

    /**
     * Counts cached values only; keys that are only missed or expired are not counted.
     */
    public final int size()
    {
        return cached.size();
    }

    /**
     * Other's cached values overwrite this map's values for the same keys. For example, with this
     * cached {1} and missed {2}, and other cached {2} and missed {3}, the result is missed {3} and
     * cached {1, 2}. A key that is missed in other but cached here stays cached here.
     */
    public final void mergeFrom(@NonNull EntityIntMap<Value> other)
    {
        if (other.isEmpty())
            return;

        final SparseArray<Value> valueArr = other.cached;
        final IntArraySet miscEntriesIds = new IntArraySet(valueArr.size());

        SparseArrayUtils.copyKeys(valueArr, miscEntriesIds);

        // keys that now have cached values are no longer missed or expired
        missed.removeAll(miscEntriesIds);
        missed.addAll(other.missed);

        expired.removeAll(miscEntriesIds);
        expired.addAll(other.expired);

        SparseArrayUtils.putAll(cached, other.cached);
    }

    /**
     * Replaces this map's state for key with from's state, including dropping a cached value here
     * when from has none. If from does not know the key at all, this map is left unchanged.
     */
    public final void copyEntry(@NonNull EntityIntMap<Value> from, int key)
    {
        if (from.isAbsent(key))
            return;

        missed.remove(key);
        if (from.missed.contains(key))
            missed.add(key);

        expired.remove(key);
        if (from.expired.contains(key))
            expired.add(key);

        cached.remove(key);
        Value value = from.cached.get(key);
        if (value != null)
            cached.put(key, value);
    }

    public final void copyEntries(@NonNull EntityIntMap<Value> from, @NonNull IntCollection keys)
    {
        for (int i = 0; i < keys.size(); i++)
            copyEntry(from, keys.get(i));
    }

    /**
     * Copies from from the entries of keys that both maps know, and returns those keys.
     */
    public final IntCollection fillMissing(@NonNull EntityIntMap<Value> from)
    {
        IntCollection fromIds = presentKeysOf(from);
        if (fromIds.isNotEmpty())
            copyEntries(from, fromIds);

        return fromIds;
    }

    /**
     * Only from's missed and cached keys are checked; a key that is only expired in from is not
     * returned.
     */
    public final IntSet presentKeysOf(@NonNull EntityIntMap from)
    {
        IntArraySet fromIds = new IntArraySet();
        int id;

        for (int i = 0; i < from.missed.size(); i++)
        {
            id = from.missed.get(i);
            if (isKnown(id))
                fromIds.add(id);
        }

        for (int i = 0; i < from.cached.size(); i++)
        {
            id = from.cached.keyAt(i);
            if (isKnown(id))
                fromIds.add(id);
        }

        return fromIds;
    }

    /**
     * Returns the keys of other that this map knows; the set is only allocated on the first match,
     * and an empty set is returned when none match.
     */
    public final IntSet filterPresent(@NonNull IntCollection other)
    {
        IntArraySet intersect = null;
        int id;
        for (int i = 0; i < other.size(); i++)
        {
            id = other.get(i);
            if (isKnown(id))
            {
                if (intersect == null)
                    intersect = new IntArraySet();

                intersect.add(id);
            }
        }

        return (null == intersect) ? new IntArraySet(0) : intersect;
    }

    /** The keys that are missed or expired: what a load from the network should fetch. */
    public final IntSet collectMissedExpired()
    {
        IntArraySet result = new IntArraySet();
        result.addAll(missed);
        result.addAll(expired);
        return result;
    }

    /**
     * Sized for the worst case; a key found in several parts is stored once.
     */
    public final IntSet allKeys()
    {
        IntSet allKeys = new IntArraySet(missed.size() + expired.size() + cached.size());
        allKeys.addAll(missed);
        allKeys.addAll(expired);
        for (int i = 0; i < cached.size(); i++)
            allKeys.add(cached.keyAt(i));

        return allKeys;
    }

    public final EntityIntMap<Value> copy()
    {
        return new EntityIntMap<>(this);
    }

    /**
     * Builds a snapshot of key: the value is null when nothing is cached, and the flags come from
     * the mark sets.
     */
    @SuppressWarnings("unused")
    public final EntityValue<Value> getEntry(int key)
    {
        EntityValue<Value> entry = new EntityValue<>();
        entry.setValue(getValue(key));
        entry.setExpired(isExpired(key));
        entry.setMissed(isMissed(key));

        return entry;
    }

    /**
     * Writes the cached values, then the missed and the expired keys; read reads them back.
     */
    public static <V extends Serializer.StreamParcelable> void write(@NonNull EntityIntMap<V> map, @NonNull Serializer s)
    {
        s.writeStreamParcelableList(SparseArrayExtensions.values(map.cached));
        s.writeIntArray(map.missed.toArray());
        s.writeIntArray(map.expired.toArray());
    }

    /**
     * Reads in the same order that write uses. The cached keys are rebuilt from each value's
     * getId(), so of two values with the same id the later one wins.
     */
    public static <V extends Serializer.StreamParcelable & Actionable> EntityIntMap<V> read(@NonNull Serializer s, @NonNull Class<V> klass)
    {
        java.util.List<V> values = s.readStreamParcelableArrayList(klass.getClassLoader());
        SparseArray<V> cached = new SparseArray<>(values.size());
        for (V value : values)
            cached.put(value.getId(), value);
        IntSet missed = new IntArraySet();
        for (int id : s.createIntArray())
            missed.add(id);
        IntSet expired = new IntArraySet();
        for (int id : s.createIntArray())
            expired.add(id);
        return new EntityIntMap<>(cached, missed, expired);
    }

    /**
     * Equal only when all three parts are equal, and hashCode combines the same three parts to
     * match.
     */
    @Override
    public final boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        EntityIntMap<?> entityIntMap = (EntityIntMap<?>) o;

        if (!missed.equals(entityIntMap.missed))
            return false;

        if (!expired.equals(entityIntMap.expired))
            return false;

        return cached.equals(entityIntMap.cached);
    }

    @Override
    public final int hashCode()
    {
        int result = missed.hashCode();
        result = 31 * result + expired.hashCode();
        result = 31 * result + cached.hashCode();

        return result;
    }

    @Override
    public final String toString()
    {
        return "EntityIntMap{" +
                "missed=" + missed +
                ", expired=" + expired +
                ", cached=" + cached +
                '}';
    }
}
