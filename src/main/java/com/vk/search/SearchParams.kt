/*
 * Base holder for location filters, keeping a country and a city along with their numeric ids. It
 * also provides stream serialization and a comma-joining builder for summaries. Setting country or
 * city also sets the matching id, or 0 when null. For that reason, copyFrom and readFromParcel
 * assign the ids last, so the exact stored values are kept. PeopleSearchParams extends copyFrom,
 * reset and isEmpty and calls these base versions.
 */
package com.vk.search

import com.vk.core.serialize.Serializer
import sova.x.data.City
import sova.x.data.database.Country

abstract class SearchParams : Serializer.StreamParcelableAdapter() {

    var countryId: Int = NO_COUNTRY_ID
        private set
    var cityId: Int = NO_CITY_ID
        private set
    var country: Country? = null
        set(value) {
            countryId = value?.id ?: NO_COUNTRY_ID
            field = value
        }
    var city: City? = null
        set(value) {
            cityId = value?.id ?: NO_CITY_ID
            field = value
        }

    fun appendTo(b: Joiner) {
        val country = this.country
        if (country != null) b.append(country.name)
        val city = this.city
        if (city != null) b.append(city.title)
    }

    open fun <T : SearchParams?> copyFrom(from: T) {
        // ids are assigned after the objects so the setters don't overwrite them
        country = from!!.country
        city = from.city
        countryId = from.countryId
        cityId = from.cityId
    }

    open fun reset() {
        city = null
        country = null
    }

    open fun isEmpty(): Boolean {
        // Emptiness is judged by the ids alone, so nonzero ids with null country and city objects
        // still count as non-empty.
        return countryId == NO_COUNTRY_ID && cityId == NO_CITY_ID
    }

    /**
     * The write order is ids, then country, then city. readFromParcel must read in the same order.
     */
    override fun serializeTo(s: Serializer) {
        s.writeInt(countryId)
        s.writeInt(cityId)
        s.writeParcelable(country)
        s.writeParcelable(city)
    }

    fun readFromParcel(s: Serializer) {
        val countryId = s.readInt()
        val cityId = s.readInt()
        country = s.readParcelable<Country>(Country::class.java.classLoader)
        city = s.readParcelable<City>(City::class.java.classLoader)
        // ids are assigned last so the setters don't overwrite the values read
        this.countryId = countryId
        this.cityId = cityId
    }

    class Joiner {
        private val buffer = StringBuilder()

        /**
         * The first entry is capitalized. Each later entry gets ", " and its first letter
         * lowercased, so appending "Abc" then "Def" gives "Abc, def".
         */
        fun appendCapitalized(s: String) {
            if (buffer.isEmpty()) {
                buffer.append(s.capitalize())
            } else {
                buffer.append(", ")
                val ws = if (s.isNotEmpty() && s[0].isUpperCase()) {
                    val sb = StringBuilder()
                    sb.append(s.substring(0, 1).toLowerCase()).append(s.substring(1))
                    sb.toString()
                } else s
                buffer.append(ws)
            }
        }

        /**
         * Unlike appendCapitalized, later entries keep their case: "Abc" then "Def" gives "Abc,
         * Def".
         */
        fun append(s: String) {
            if (buffer.isEmpty()) {
                buffer.append(s.capitalize())
            } else {
                buffer.append(", ").append(s)
            }
        }

        override fun toString(): String {
            return buffer.toString()
        }
    }

    companion object {
        /**
         * Both "none" ids are 0, the same value the country and city setters store for null.
         */
        val NO_COUNTRY_ID = 0
        val NO_CITY_ID = 0
    }

}
