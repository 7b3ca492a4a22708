/*
 * One gradient stop, a Double position plus an int color, stored and restored through a
 * Serializer. CREATOR calls the private constructor, which must read a double then an int, the
 * same order serializeTo writes.
 */
package com.vk.im.engine.models.polls

import android.os.Parcel
import com.vk.core.serialize.Serializer

class PollGradientPoint(
    val position: Double = .0,
    val color: Int = 0
) : Serializer.StreamParcelable {
    private constructor(serializer: Serializer) : this(
        serializer.readDouble(),
        serializer.readInt()
    )

    override fun serializeTo(serializer: Serializer) {
        serializer.writeDouble(position)
        serializer.writeInt(color)
    }

    /**
     * Parcel writing reuses serializeTo, so parcels and streams share one layout.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = serializeTo(Serializer.of(dest))
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<PollGradientPoint> = object : Serializer.Creator<PollGradientPoint> {
            override fun createFromSerializer(serializer: Serializer): PollGradientPoint {
                return PollGradientPoint(serializer)
            }

            override fun newArray(size: Int): Array<PollGradientPoint?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Equality compares position with compareTo rather than ==, and hashCode combines the same two
     * fields, so equal points hash alike.
     */
    override fun equals(other: Any?) = this === other || other is PollGradientPoint && position.compareTo(other.position) == 0 && color == other.color
    override fun hashCode() = 31 * position.hashCode() + color
    override fun toString() = "PollGradientPoint(position=$position, color=$color)"
}
