/*
 * Describes a place with its coordinates, counts and optional text fields, moved through the
 * stream Serializer and parsed from JSON. serializeTo writes five ints, two doubles and five
 * strings, and CREATOR reads them back by position in the same order, so adding or moving a field
 * means changing both. The companion's parser returns null for null JSON and hands any other JSON
 * to GeoLocationParser; callers reach it through getParser.
 */
package com.vk.dto.common

import com.vk.core.serialize.Serializer
import org.json.JSONObject
import sova.x.data.ResponseParser

class GeoLocation(
    val locationId: Int,
    val checkins: Int = 0,
    private val placeType: Int = 0,
    private val groupId: Int = 0,
    val distance: Int = 0,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val title: String? = null,
    val groupPhoto: String? = null,
    val address: String? = null,
    private val city: String? = null,
    private val country: String? = null
) : Serializer.StreamParcelableAdapter() {

    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(locationId)
        serializer.writeInt(checkins)
        serializer.writeInt(placeType)
        serializer.writeInt(groupId)
        serializer.writeInt(distance)
        serializer.writeDouble(latitude)
        serializer.writeDouble(longitude)
        serializer.writeString(title)
        serializer.writeString(groupPhoto)
        serializer.writeString(address)
        serializer.writeString(city)
        serializer.writeString(country)
    }

    companion object {

        @JvmField
        val CREATOR: Serializer.Creator<GeoLocation> = object : Serializer.CreatorAdapter<GeoLocation>() {
            // Arguments are positional and follow the constructor order: locationId, checkins,
            // placeType, groupId, distance, latitude, longitude, then title, groupPhoto, address,
            // city and country.
            override fun createFromSerializer(s: Serializer): GeoLocation = GeoLocation(
                s.readInt(),
                s.readInt(),
                s.readInt(),
                s.readInt(),
                s.readInt(),
                s.readDouble(),
                s.readDouble(),
                s.readString(),
                s.readString(),
                s.readString(),
                s.readString(),
                s.readString()
            )

            override fun newArray(i: Int): Array<GeoLocation?> = arrayOfNulls(i)
        }

        /**
         * A single shared instance, returned as is by getParser. It yields null for null json
         * instead of building a location.
         */
        private val parser: ResponseParser<GeoLocation> = object : ResponseParser<GeoLocation> {
            override fun parse(json: JSONObject?): GeoLocation? {
                return if (json != null) {
                    GeoLocationParser.parse(this@Companion, json)
                } else null
            }
        }

        @JvmStatic
        fun getParser(): ResponseParser<GeoLocation> = parser
    }
}
