/*
 * Holds one color stop of a gradient, a packed ARGB color plus a position, and moves it through
 * two channels. The Serializer constructor, reached through CREATOR, reads int then double in the
 * same order serializeTo writes them. JSON carries the color as a hex string without the leading
 * #.
 */
package com.vk.dto.polls

import android.graphics.Color

import com.vk.core.serialize.JsonSerializable
import com.vk.core.serialize.Serializer

import org.json.JSONException
import org.json.JSONObject

import sova.app.utils.L

class GradientPoint(val color: Int, val position: Double) : Serializer.StreamParcelableAdapter(), JsonSerializable {

    constructor(serializer: Serializer): this(serializer.readInt(), serializer.readDouble())

    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(color)
        serializer.writeDouble(position)
    }

    /**
     * Color.parseColor needs the # prefix, so it is added here; an eight-digit value is read as
     * alpha, red, green, blue.
     */
    constructor(json: JSONObject): this(Color.parseColor("#" + json.getString("color")), json.getDouble("position"))

    override fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            // An opaque color such as 0xFF336699 is negative as an Int. Widening to Long and
            // masking with 0xFFFFFFFF prints it as ff336699 instead of with a minus sign, and
            // padStart keeps eight digits, so the JSON constructor can read it back.
            json.put("position", position)
                .put("color", color.toLong().and(0xFFFFFFFF).toString(16).padStart(8, '0'))
        } catch (e: JSONException) {
            L.d(e)
        }
        return json
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<GradientPoint> = object : Serializer.Creator<GradientPoint> {
            override fun newArray(size: Int): Array<GradientPoint?> {
                return arrayOfNulls(size)
            }

            override fun createFromSerializer(serializer: Serializer): GradientPoint {
                return GradientPoint(serializer)
            }
        }
    }
}
