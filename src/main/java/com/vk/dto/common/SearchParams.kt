/*
 * Holds a country and city filter for searches, keeping each object and its id in step. Ids fall
 * back to the companion defaults when the object is null. serializeTo and readFrom must use the
 * same field order. NameBuilder joins the country and city names into a comma-separated label.
 */
package com.vk.dto.common

import com.vk.core.serialize.Serializer
import kotlin.text.f

abstract class SearchParams : Serializer.StreamParcelableAdapter() {
    var country: Country? = null
        private set
    var city: City? = null
        private set
    var cityId = defaultCityId
        private set
    var countryId = defaultCountryId
        private set

    /**
     * The country name is added before the city title, so both together give "country, city", with
     * the first entry passed through the builder's first-entry path.
     */
    fun appendTo(tgt: NameBuilder) {
        if (country != null) tgt.append(country!!.name)
        if (city != null) tgt.append(city!!.title)
    }

    /**
     * The id is taken from the object, so cityId and city cannot drift apart when this method is
     * used.
     */
    fun updateCity(city: City?) {
        cityId = if (city != null) city.id else defaultCityId
        this.city = city
    }

    fun updateCountry(country: Country?) {
        countryId = if (country != null) country.id else defaultCountryId
        this.country = country
    }

    /**
     * Fields are copied directly, bypassing the update methods, so the ids and objects match
     * whatever the source holds.
     */
    open fun <T : SearchParams> copyFrom(searchParams: T) {
        countryId = searchParams.countryId
        cityId = searchParams.cityId
        country = searchParams.country
        city = searchParams.city
    }

    open fun reset() {
        updateCity(null)
        updateCountry(null)
    }

    /**
     * Only the ids are compared, so the country and city objects are not checked.
     */
    open fun isDefault(): Boolean {
        return countryId == defaultCountryId && cityId == defaultCityId
    }

    override fun serializeTo(s: Serializer) {
        s.writeInt(countryId)
        s.writeInt(cityId)
        s.writeStreamParcelable(country)
        s.writeStreamParcelable(city)
    }

    /**
     * The read order is countryId, cityId, country, city, matching serializeTo; reordering either
     * side would shift the fields.
     */
    fun readFrom(s: Serializer) {
        countryId = s.readInt()
        cityId = s.readInt()
        country = s.readStreamParcelable(Country::class.java.classLoader) as Country?
        city = s.readStreamParcelable(City::class.java.classLoader) as City?
    }

    /**
     * The first appended entry gets no separator; every later entry is prefixed with ", ".
     */
    class NameBuilder {
        private val builder = StringBuilder()

        /**
         * Unlike append, later entries are also passed through f.c instead of being added as-is.
         */
        fun appendFormatted(s: String) {
            if (builder.length == 0) {
                builder.append(f.b(s))
            } else {
                builder.append(", ").append(f.c(s))
            }
        }

        fun append(s: String) {
            if (builder.length == 0) {
                builder.append(f.b(s))
            } else {
                builder.append(", ").append(s)
            }
        }

        override fun toString(): String {
            return builder.toString()
        }
    }

    companion object {
        @JvmStatic
        val defaultCountryId = 0
        @JvmStatic
        val defaultCityId = 0
    }
}
