/*
 * Extends the location filters with gender, an age range and a relationship status, and turns them
 * into a one-line summary. Each field has an "unset" value: GENDER_ANY, UNDEFINED_AGE or
 * Relation.none. isEmpty, reset and copyFrom each add these four fields to the base class's
 * country and city handling.
 */
package com.vk.search

import sova.x.R
import sova.x.Relation
import sova.x.VKApplication

class PeopleSearchParams : SearchParams() {

    var gender: Int = DEFAULT_GENDER
    var ageFrom: Int = UNDEFINED_AGE
    var ageTo: Int = UNDEFINED_AGE
    var relation: Relation = DEFAULT_RELATION

    /**
     * Returns null when nothing is set. Otherwise the summary lists country and city first, then
     * gender, age and relation, joined by commas. For example, ageFrom 18 with ageTo unset yields
     * only the "$labelFrom 18" part.
     */
    fun describe(): String? {
        if (isEmpty()) return null
        val b = Joiner()
        appendTo(b)
        when (gender) {
            GENDER_MALE -> b.appendCapitalized(VKApplication.appContext.getString(R.string.discover_search_gender_male))
            GENDER_FEMALE -> b.appendCapitalized(VKApplication.appContext.getString(R.string.discover_search_gender_female))
        }
        val labelFrom = VKApplication.appContext.getString(R.string.from)
        val labelTo = VKApplication.appContext.getString(R.string.to)
        if (ageFrom != UNDEFINED_AGE && ageTo != UNDEFINED_AGE) {
            b.appendCapitalized("$labelFrom $ageFrom $labelTo $ageTo")
        } else if (ageFrom != UNDEFINED_AGE) {
            b.appendCapitalized("$labelFrom $ageFrom")
        } else if (ageTo != UNDEFINED_AGE) {
            b.appendCapitalized("$labelTo $ageTo")
        }
        if (relation != DEFAULT_RELATION) {
            // The male form of the relation name is used only for GENDER_MALE. Female and any
            // gender both get the other form.
            b.appendCapitalized(relation.getName(VKApplication.appContext, gender == GENDER_MALE))
        }
        return b.toString()
    }

    fun copy(): PeopleSearchParams {
        val p = PeopleSearchParams()
        p.copyFrom(this)
        return p
    }

    override fun <T : SearchParams?> copyFrom(from: T) {
        super.copyFrom(from)
        // from must be a PeopleSearchParams; any other SearchParams subclass makes this cast
        // throw.
        val fromPeopleParams = from as PeopleSearchParams
        gender = fromPeopleParams.gender
        ageFrom = fromPeopleParams.ageFrom
        ageTo = fromPeopleParams.ageTo
        relation = fromPeopleParams.relation
    }

    override fun isEmpty(): Boolean {
        return super.isEmpty() && gender == DEFAULT_GENDER && ageFrom == UNDEFINED_AGE && ageTo == UNDEFINED_AGE && relation == DEFAULT_RELATION
    }

    override fun reset() {
        super.reset()
        gender = DEFAULT_GENDER
        ageFrom = UNDEFINED_AGE
        ageTo = UNDEFINED_AGE
        relation = DEFAULT_RELATION
    }

    companion object {

        val GENDER_ANY = 0
        val GENDER_FEMALE = 1
        val GENDER_MALE = 2
        val AGE_MIN = 14
        val AGE_MAX = 80
        val UNDEFINED_AGE = 0

        val DEFAULT_GENDER = GENDER_ANY
        /**
         * This evaluates to 13, one below AGE_MIN.
         */
        val defaultAgeMin: Int
            get() = AGE_MIN - 1
        val DEFAULT_RELATION: Relation = Relation.none
    }

}
