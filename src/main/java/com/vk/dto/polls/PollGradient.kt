/*
 * Holds a poll background drawn as a gradient, adding an angle and a list of gradient points to
 * the id and color kept by PollBackground. Instances come from a Serializer stream or from JSON,
 * through either the JSON constructor or fromJson, and go back out through serializeTo and toJson.
 * The stream is positional, so read and write orders must match.
 */
package com.vk.dto.polls

import android.graphics.Color
import com.vk.core.serialize.Serializer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import sova.app.utils.L

class PollGradient(id: Int, color: Int, val angle: Int, val points: List<GradientPoint>) : PollBackground(id, color) {

    /**
     * Reads id, color, angle, then points, mirroring serializeTo; a null list read back becomes an
     * empty list.
     */
    constructor(serializer: Serializer) : this(
        id = serializer.readInt(),
        color = serializer.readInt(),
        angle = serializer.readInt(),
        points = serializer.readArrayList(GradientPoint::class.java.classLoader) ?: listOf()
    )

    constructor(json: JSONObject) : this(
        id = json.getInt("id"),
        color = Color.parseColor("#${json.getString("color")}"),
        angle = json.getInt("angle"),
        points = json.getJSONArray("points")?.let { jsonArray ->
            val points = ArrayList<GradientPoint>(jsonArray.length())
            for (i in 0 until jsonArray.length()) {
                // entries that are not objects are skipped
                val jsonPoint = jsonArray.optJSONObject(i) ?: continue
                points.add(GradientPoint(jsonPoint))
            }
            points
        } ?: listOf()
    )

    /**
     * Must stay in the order the Serializer constructor reads, since nothing in the stream marks
     * which value is which.
     */
    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(id)
        serializer.writeInt(color)
        serializer.writeInt(angle)
        serializer.writeList(points)
    }

    /**
     * Adds angle and points to the object from super.toJson(); if a put throws, the exception goes
     * to L.d and keys added before it remain.
     */
    override fun toJson(): JSONObject {
        return super.toJson().apply {
            try {
                val jsonPoints = JSONArray()
                for (point in points) {
                    jsonPoints.put(point.toJson())
                }
                this
                    .put("angle", angle)
                    .put("points", jsonPoints)
            } catch (e: JSONException) {
                L.d(e)
            }
        }
    }

    companion object {

        @JvmField
        val CREATOR = object : Serializer.Creator<PollGradient> {
            override fun createFromSerializer(s: Serializer): PollGradient = PollGradient(s)
            override fun newArray(size: Int): Array<PollGradient?> = arrayOfNulls(size)
        }

        /**
         * Parses the same way as the JSON constructor.
         */
        fun fromJson(json: JSONObject): PollGradient {
            return PollGradient(
                id = json.getInt("id"),
                color = Color.parseColor("#${json.getString("color")}"),
                angle = json.getInt("angle"),
                points = json.getJSONArray("points")?.let { jsonArray ->
                    val points = ArrayList<GradientPoint>(jsonArray.length())
                    for (i in 0 until jsonArray.length()) {
                        // entries that are not objects are skipped
                        val jsonPoint = jsonArray.optJSONObject(i) ?: continue
                        points.add(GradientPoint(jsonPoint))
                    }
                    points
                } ?: listOf()
            )
        }
    }
}
