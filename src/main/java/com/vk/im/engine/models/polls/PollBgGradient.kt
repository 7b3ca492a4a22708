/*
 * Gradient kind of poll background, holding an id, a base color, an angle and a list of gradient
 * points. It serializes those four fields in declaration order and reads them back in the same
 * order through CREATOR. Equality and hashing cover all four fields.
 */
package com.vk.im.engine.models.polls

import android.os.Parcel
import com.vk.core.serialize.Serializer

class PollBgGradient(
    val id: Int = 0,
    val color: Int = 0,
    val angle: Int = 0,
    val points: List<PollGradientPoint> = emptyList()
) : PollBg {

    private constructor(serializer: Serializer) : this(
        serializer.readInt(),
        serializer.readInt(),
        serializer.readInt(),
        serializer.readArrayList(PollGradientPoint::class.java.classLoader)!!
    )

    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(id)
        serializer.writeInt(color)
        serializer.writeInt(angle)
        serializer.writeList(points)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        serializeTo(Serializer.fromParcel(parcel))
    }

    override fun toString(): String {
        return "PollBgGradient(id=$id, color=$color, angle=$angle, points=$points)"
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + color
        result = 31 * result + angle
        result = 31 * result + points.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PollBgGradient) return false
        if (id != other.id) return false
        if (color != other.color) return false
        if (angle != other.angle) return false
        // Compares points element by element using each point's own equals, so their order
        // matters.
        return points == other.points
    }

    companion object {
        @JvmField
        val CREATOR = object : Serializer.CreatorAdapter<PollBgGradient>() {
            override fun createFromSerializer(serializer: Serializer): PollBgGradient {
                return PollBgGradient(serializer)
            }

            // Returns an array of nulls of the given size.
            override fun newArray(size: Int): Array<PollBgGradient?> {
                return arrayOfNulls(size)
            }
        }
    }
}
