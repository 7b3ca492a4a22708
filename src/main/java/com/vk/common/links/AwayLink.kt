/*
 * Holds a link target together with optional extra parameters for the away redirect, and writes
 * and reads both through the Serializer stream format.
 */
package com.vk.common.links

import android.os.Bundle

import com.vk.core.serialize.Serializer

import org.json.JSONObject

class AwayLink(val url: String, val awayParams: Bundle? = null) : Serializer.StreamParcelableAdapter() {

    /**
     * The field order here must match createFromSerializer: url first, then the bundle.
     */
    override fun serializeTo(serializer: Serializer) {
        serializer.writeString(url)
        serializer.writeBundle(awayParams)
    }

    /**
     * Bundle does not override equals, so awayParams match only when both are null or both are the
     * same instance.
     */
    override fun equals(other: Any?) =
            this === other || (other is AwayLink
                    && url == other.url
                    && awayParams == other.awayParams)

    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + (awayParams?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "AwayLink(url=$url, awayParams=$awayParams)"
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<AwayLink> = object : Serializer.CreatorAdapter<AwayLink>() {
            // readString is forced non-null, so a stream holding a null url throws here.
            override fun createFromSerializer(`in`: Serializer) = AwayLink(
                    `in`.readString()!!,
                    `in`.readBundle(AwayLink::class.java.classLoader)
            )

            override fun newArray(size: Int) = arrayOfNulls<AwayLink>(size)
        }

        @JvmStatic
        fun parseAwayParams(data: JSONObject): Bundle? {
            // Each value is stored as a string through optString, so numbers and booleans become
            // their text. A missing or non-object away_params gives null, and an empty object
            // gives an empty Bundle.
            data.optJSONObject("away_params")?.let { params ->
                val bundle = Bundle()
                val it = params.keys()
                while (it.hasNext()) {
                    val key = it.next()
                    bundle.putString(key, params.optString(key, ""))
                }
                return bundle
            }

            return null
        }
    }
}
