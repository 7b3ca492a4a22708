/*
 * Holds a gradient background made of an angle plus stop points, each a GradientPoint, built from
 * JSON or from a Serializer stream. Equality comes from PollBackground, so only id and class
 * count, not the angle or the points.
 */
package com.vk.poll.entities

import android.graphics.Color
import com.vk.core.serialize.Serializer
import org.json.JSONObject

/**
 * Represents a poll background designed as gradient
 * @param angle angle of the gradient
 * @param points list of stop colors of this gradient
 */
class PollGradient(
    id: Int,
    color: Int,
    val angle: Int,
    val points: List<GradientPoint>
) : PollBackground(
    id = id,
    color = color
) {

    /**
     * The field order id, color, angle, points must stay in step with serializeTo.
     */
    constructor(s: Serializer) : this(
        s.readInt(),
        s.readInt(),
        s.readInt(),
        s.readArrayList(GradientPoint::class.java.classLoader) ?: emptyList()
    )

    /**
     * The color is hex without the '#', which is prepended before parsing, and point entries that
     * are not objects are skipped.
     */
    constructor(json: JSONObject) : this(json.getInt("id"),
        Color.parseColor("#" + json.getString("color")),
        json.getInt("angle"),
        json.getJSONArray("points")?.let { array ->
            val points = ArrayList<GradientPoint>()
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i)
                if (item != null) {
                    points.add(GradientPoint(item))
                }
            }
            points
        } ?: emptyList()
    )

    override fun serializeTo(s: Serializer) {
        s.writeInt(this.id)
        s.writeInt(this.color)
        s.writeInt(this.angle)
        s.writeList(this.points)
    }

    class PollGradientCreator : Serializer.CreatorAdapter<PollGradient>() {
        override fun createFromSerializer(s: Serializer): PollGradient? = PollGradient(s)
        override fun newArray(size: Int): Array<PollGradient?> = arrayOfNulls(size)
    }

    companion object {

        /**
         * The Serializer uses this to rebuild instances through PollGradientCreator.
         */
        @JvmField val CREATOR: Serializer.Creator<PollGradient> = PollGradientCreator()
    }
}
