/*
 * Sealed base for poll backgrounds that holds an id and a packed color. PhotoPoll, PollTile and
 * PollGradient extend it, and fromJson picks among them. Subclasses extend toJson's id and color
 * object.
 */
package com.vk.dto.polls

import com.vk.core.serialize.JsonSerializable
import com.vk.core.serialize.Serializer

import org.json.JSONException
import org.json.JSONObject

import sova.app.utils.L

sealed class PollBackground(val id: Int, val color: Int) : Serializer.StreamParcelableAdapter(),
    JsonSerializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes keeps two different subtypes from being equal, even when they
        // share an id.
        if (javaClass != other?.javaClass) return false
        other as PollBackground
        return id == other.id
    }

    override fun hashCode(): Int {
        return id
    }

    override fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            // Color is written as unsigned eight-digit hex, like GradientPoint, matching the hex
            // parse the subclasses use.
            json.put("id", id)
                .put("color", color.toLong().and(0xFFFFFFFF).toString(16).padStart(8, '0'))
        } catch (e: JSONException) {
            L.d(e)
        }
        return json
    }

    companion object {
        /**
         * The photo key is checked first, so it wins when both keys are present. A background is
         * dispatched on its type string, and an unknown type throws. When neither key is present
         * the result is null.
         */
        fun fromJson(json: JSONObject) : PollBackground? {
            val photo = json.optJSONObject("photo")
            if (photo != null) return PhotoPoll.fromJson(photo)

            val background = json.optJSONObject("background")
            if (background != null) {
                return when (val type = background.getString("type")) {
                    "tile" -> PollTile.fromJson(background)
                    "gradient" -> PollGradient.fromJson(background)
                    else -> throw Exception("Illegal poll background type = $type")
                }
            }

            return null
        }
    }
}
