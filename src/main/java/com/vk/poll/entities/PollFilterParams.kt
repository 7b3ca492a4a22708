/*
 * Extends SearchParams with sex and age filters for poll results, and adds them to copying,
 * resetting, emptiness checks and stream serialization after the inherited fields. buildSummary
 * turns a non-empty filter into a readable line, and fillRequest copies only the fields that are
 * set into an API request.
 */
package com.vk.poll.entities

import com.vk.core.serialize.Serializer
import com.vk.core.util.AppContextHolder
import com.vk.search.SearchParams
import sova.x.R
import sova.api.ApiRequest2
import sova.x.data.City
import sova.x.data.database.Country

class PollFilterParams : SearchParams {

    /**
     * Zero means no filter for both sex and age, as isEmpty, reset and fillRequest all treat it.
     */
    var sex: Int = 0
    var age: Int = 0

    constructor() : super()

    /**
     * The inherited fields are read first, then sex and age, matching the order in serializeTo.
     */
    constructor(s: Serializer) : this() {
        readFromParcel(s)
        sex = s.readInt()
        age = s.readInt()
    }

    /**
     * Picks the city over the country, then adds text only for sex 2 or 1 and for age 2 or 3;
     * other values add nothing. For example, a set city with sex 1 and age 3 gives three
     * capitalized parts, and an empty filter gives null.
     */
    fun buildSummary(): String? {
        if (isEmpty()) return null
        val summary = SearchParams.Joiner()
        val city: City? = city
        val country: Country? = country
        when {
            city != null -> summary.appendCapitalized(city.title)
            country != null -> summary.appendCapitalized(country.name)
        }
        when {
            sex == 2 -> summary.appendCapitalized(AppContextHolder.appContext.getString(R.string.poll_filter_gender_man_full))
            sex == 1 -> summary.appendCapitalized(AppContextHolder.appContext.getString(R.string.poll_filter_gender_female_full))
        }
        when {
            age == 2 -> summary.appendCapitalized(AppContextHolder.appContext.getString(R.string.poll_result_filter_age_18_plus))
            age == 3 -> summary.appendCapitalized(AppContextHolder.appContext.getString(R.string.poll_result_filter_age_36_plus))
        }
        return summary.toString()
    }

    override fun reset() {
        super.reset()
        sex = 0
        age = 0
    }

    override fun isEmpty(): Boolean {
        return super.isEmpty() && sex == 0 && age == 0
    }

    fun copy(): PollFilterParams {
        val copy = PollFilterParams()
        copy.copyFrom(this)
        copy.sex = sex
        copy.age = age
        return copy
    }

    override fun serializeTo(s: Serializer) {
        super.serializeTo(s)
        s.writeInt(sex)
        s.writeInt(age)
    }

    companion object {

        @JvmField val CREATOR: Serializer.Creator<PollFilterParams> = object : Serializer.CreatorAdapter<PollFilterParams>() {
            override fun createFromSerializer(s: Serializer): PollFilterParams? = PollFilterParams(s)
            override fun newArray(size: Int): Array<PollFilterParams?> = arrayOfNulls(size)
        }

        /**
         * A null params adds nothing. A sex or age of zero is left out, and the city is sent only
         * together with a set country.
         */
        fun fillRequest(params: PollFilterParams?, req: ApiRequest2<*>) {
            params ?: return
            if (params.sex != 0) {
                req.param("sex", params.sex)
            }
            if (params.age != 0) {
                req.param("age", params.age)
            }
            if (params.countryId != SearchParams.NO_COUNTRY_ID) {
                req.param("country", params.countryId)
                if (params.cityId != SearchParams.NO_CITY_ID) {
                    req.param("city", params.cityId)
                }
            }
        }
    }
}
