package com.vk.poll.entities

import android.graphics.Color
import com.vk.core.serialize.Serializer
import org.json.JSONObject

/**
 * Represents point for gradient background line
 * @see PollGradient
 *
 * @param color color of this point
 * @param position position of this point along the gradient line
 */
class GradientPoint(
    val color: Int,
    val position: Double
) : Serializer.StreamParcelableAdapter() {

    /**
     * The JSON colour comes without '#', e.g. "ff0000" becomes "#ff0000". A malformed value makes
     * Color.parseColor throw IllegalArgumentException.
     */
    constructor(json: JSONObject) : this(
        Color.parseColor("#" + json.getString("color")),
        json.getDouble("position")
    )

    /**
     * Reads in the same order writeToParcel writes: int colour, then double position.
     */
    constructor(s: Serializer) : this(s.readInt(), s.readDouble())

    override fun serializeTo(s: Serializer) {
        s.writeInt(color)
        s.writeDouble(position)
    }

    class GradientPointCreator : Serializer.CreatorAdapter<GradientPoint>() {
        override fun createFromSerializer(s: Serializer): GradientPoint? = GradientPoint(s)
        override fun newArray(size: Int): Array<GradientPoint?> = arrayOfNulls(size)
    }

    companion object {

        @JvmField val CREATOR: Serializer.Creator<GradientPoint> = GradientPointCreator()
    }
}
