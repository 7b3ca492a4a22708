/*
 * Holds an optional array of circular areas, each a latitude, longitude and radius, and answers
 * whether a given Location lies inside any of them. Both the outer object and each area go through
 * Serializer, and MaskLocation has its own CREATOR so that the outer CREATOR can read the array.
 */
package com.vk.dto.masks

import android.location.Location

import com.vk.core.serialize.Serializer

class MaskGeo(
    val locations: Array<MaskLocation?>?
) : Serializer.StreamParcelableAdapter() {
    // True if the location lies within the radius of any of the mask locations.
    fun isNear(location: Location): Boolean {
        // distanceBetween puts the distance in meters into results[0] and the bearings into the
        // other slots, and this single buffer is reused for every area.
        val results = FloatArray(3)
        locations?.let {
            for (l in it) {
                l?.let {
                    Location.distanceBetween(l.latitude, l.longitude, location.latitude, location.longitude, results)
                    // The check is inclusive, so a point exactly on the edge counts as near. A
                    // null array or null entries are skipped, so a null or empty list gives false.
                    if (results[0] <= l.radius) {
                        return true
                    }
                }
            }
        }
        return false
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<MaskGeo> = object : Serializer.CreatorAdapter<MaskGeo>() {
            override fun createFromSerializer(s: Serializer): MaskGeo {
                return MaskGeo(s.readArray(MaskLocation.CREATOR))
            }

            override fun newArray(size: Int): Array<MaskGeo?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun serializeTo(s: Serializer) {
        s.writeArray(locations)
    }

    class MaskLocation(val latitude: Double, val longitude: Double, val radius: Double) : Serializer.StreamParcelableAdapter() {

        companion object {
            @JvmField
            val CREATOR: Serializer.Creator<MaskLocation> = object : Serializer.CreatorAdapter<MaskLocation>() {
                override fun createFromSerializer(s: Serializer): MaskLocation {
                    return MaskLocation(
                        s.readDouble(),
                        s.readDouble(),
                        s.readDouble()
                    )
                }

                override fun newArray(size: Int): Array<MaskLocation?> {
                    return arrayOfNulls(size)
                }
            }
        }

        /**
         * This order must match the three readDouble calls in CREATOR.
         */
        override fun serializeTo(s: Serializer) {
            s.writeDouble(latitude)
            s.writeDouble(longitude)
            s.writeDouble(radius)
        }
    }
}
