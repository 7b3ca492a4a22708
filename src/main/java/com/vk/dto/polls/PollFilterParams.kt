/*
 * Extends SearchParams with gender and age codes and adds them to stream serialization, reset,
 * copy, the default check and a display title. The Serializer constructor and serializeTo both
 * handle the inherited fields first, then gender, then age, so that order must stay in step.
 */
package com.vk.dto.polls

import com.vk.core.serialize.Serializer
import com.vk.dto.ModelConfig
import com.vk.dto.R
import com.vk.dto.common.SearchParams

/**
 * Параметры фильтра опросов
 */

class PollFilterParams : SearchParams {

    /**
     * 0 means no gender filter. buildTitle labels 2 as man and 1 as female, and any other value
     * adds nothing.
     */
    var gender: Int = 0

    /**
     * 0 means no age filter. buildTitle labels only 2 and 3.
     */
    var age: Int = 0

    constructor() : super()

    constructor(s: Serializer) : this() {
        readFrom(s)
        gender = s.readInt()
        age = s.readInt()
    }

    /**
     * Returns null when nothing is filtered. Otherwise it appends the city title, or the country
     * name when there is no city, then the gender and age labels. For example, gender 2 with age 3
     * and no place gives the man and 36-plus strings.
     */
    fun buildTitle(): String? {
        if (isDefault) {
            return null
        }

        val b = SearchParams.NameBuilder()

        // Local vals let the null checks smart-cast the inherited properties.
        val city = city
        val country = country
        if (city != null) {
            b.appendEncoded(city.title)
        } else if (country != null) {
            b.appendEncoded(country.name)
        }

        val context = ModelConfig.callback.context

        if (gender == 2) {
            b.appendEncoded(context.getString(R.string.poll_filter_gender_man_full))
        } else if (gender == 1) {
            b.appendEncoded(context.getString(R.string.poll_filter_gender_female_full))
        }

        if (age == 2) {
            b.appendEncoded(context.getString(R.string.poll_result_filter_age_18_plus))
        } else if (age == 3) {
            b.appendEncoded(context.getString(R.string.poll_result_filter_age_36_plus))
        }

        return b.toString()
    }

    override fun reset() {
        super.reset()
        gender = 0
        age = 0
    }

    fun copy(): PollFilterParams {
        val params = PollFilterParams()
        params.copyFrom(this)
        params.gender = gender
        params.age = age
        return params
    }

    /**
     * Returns true only when the inherited filters are default and both codes are 0, which is the
     * case where buildTitle returns null.
     */
    override val isDefault: Boolean
        get() = super.isDefault && gender == 0 && age == 0

    override fun serializeTo(dest: Serializer) {
        super.writeToParcel(dest)
        dest.writeInt(gender)
        dest.writeInt(age)
    }

    companion object {
        @JvmField
        val CREATOR = object : Serializer.Creator<PollFilterParams> {
            override fun createFromSerializer(s: Serializer): PollFilterParams {
                return PollFilterParams(s)
            }

            override fun newArray(size: Int): Array<PollFilterParams?> {
                return arrayOfNulls(size)
            }
        }
    }
}
