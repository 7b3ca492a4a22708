/*
 * Shows and edits the people-search filters: gender through three tappable text views, an age
 * range through two spinners, and a relationship status through a third spinner. initViews builds
 * the views and adapters and attaches listeners, and bindParams pushes an existing
 * PeopleSearchParams into them. Each user change goes from a listener into a private setter. The
 * setter writes the shared searchParams object, updates the selected highlight and calls
 * notifyChanges. Every setter returns early while blockChanges is true, so nothing is written in
 * that state.
 */
package com.vk.search.view

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import com.vk.extensions.findViewByIdWithClick
import com.vk.search.PeopleSearchParams
import com.vk.search.SearchParams
import sova.x.R
import sova.x.Relation
import sova.x.ui.adapter.RelationAdapter

class PeopleSearchView(params: PeopleSearchParams, activity: Activity) : BaseSearchParamsView(params, activity) {

    /**
     * Gender options; setGender marks at most one of these three as selected.
     */
    private var anyView: TextView? = null
    private var maleView: TextView? = null
    private var femaleView: TextView? = null
    private var ageFromSpinner: Spinner? = null
    private var ageToSpinner: Spinner? = null
    private var relationSpinner: Spinner? = null

    override fun getLayoutId(): Int {
        return R.layout.search_params_people
    }

    /**
     * The cast comes before super, so passing another SearchParams subtype throws
     * ClassCastException. An age outside AGE_MIN..AGE_MAX, such as the 0 used for no limit,
     * selects the placeholder at index 0.
     */
    override fun bindParams(params: SearchParams) {
        val peopleParams = params as PeopleSearchParams

        super.bindParams(params)

        setGender(peopleParams.gender)

        val ageFrom = peopleParams.ageFrom
        if (ageFrom >= PeopleSearchParams.AGE_MIN && ageFrom <= PeopleSearchParams.AGE_MAX) {
            // The spinner index is age minus defaultAgeMin, the inverse of the listeners' position
            // + defaultAgeMin mapping.
            ageFromSpinner?.setSelection(ageFrom - PeopleSearchParams.defaultAgeMin)
        } else {
            ageFromSpinner?.setSelection(0)
        }

        val ageTo = peopleParams.ageTo
        if (ageTo >= PeopleSearchParams.AGE_MIN && ageTo <= PeopleSearchParams.AGE_MAX) {
            ageToSpinner?.setSelection(ageTo - PeopleSearchParams.defaultAgeMin)
        } else {
            ageToSpinner?.setSelection(0)
        }

        relationSpinner?.let {
            selectSpinnerItem(it, peopleParams.relation)
        }

        notifyChanges()
    }

    /**
     * bindParams and the setters act only on views stored here. Until this runs, the fields are
     * null and their safe calls do nothing.
     */
    override fun initViews(view: View) {
        anyView = view.findViewByIdWithClick<TextView>(R.id.tv_any) {
            setGender(PeopleSearchParams.GENDER_ANY)
        }
        maleView = view.findViewByIdWithClick<TextView>(R.id.tv_male) {
            setGender(PeopleSearchParams.GENDER_MALE)
        }
        femaleView = view.findViewByIdWithClick<TextView>(R.id.tv_female) {
            setGender(PeopleSearchParams.GENDER_FEMALE)
        }

        ageFromSpinner = view.findViewByIdWithClick<Spinner>(R.id.spinner_age_from)
        ageToSpinner = view.findViewByIdWithClick<Spinner>(R.id.spinner_age_to)

        // Each age adapter starts with a placeholder at index 0, then one entry per age from
        // AGE_MIN to AGE_MAX. The entry for age a therefore sits at position a - AGE_MIN + 1.
        val ageFromAdapter = BaseSearchParamsView.ItemsAdapter<String>(activity)
        ageFromAdapter.add(activity.resources.getString(R.string.from))
        val ageToAdapter = BaseSearchParamsView.ItemsAdapter<String>(activity)
        ageToAdapter.add(activity.resources.getString(R.string.to))

        for (i in PeopleSearchParams.AGE_MIN..PeopleSearchParams.AGE_MAX) {
            ageFromAdapter.add(activity.resources.getString(R.string.age_from, i))
            ageToAdapter.add(activity.resources.getString(R.string.age_to, i))
        }

        ageFromSpinner?.adapter = ageFromAdapter
        ageToSpinner?.adapter = ageToAdapter

        ageFromSpinner?.setOnItemSelectedListener(AgeFromSelectionListener(this))
        ageToSpinner?.setOnItemSelectedListener(AgeToSelectionListener(this))

        relationSpinner = view.findViewByIdWithClick<Spinner>(R.id.spinner_relationships)

        // The adapter holds every Relation value, and the listener reads the chosen one back
        // through adapter.getItem.
        val relationAdapter = RelationAdapter(true, activity, R.layout.discover_search_spinner_selected, Relation.values())
        relationAdapter.setDropDownViewResource(R.layout.discover_search_spinner_dropdown)
        relationSpinner?.adapter = relationAdapter
        relationSpinner?.setOnItemSelectedListener(RelationSelectionListener(this, relationAdapter))
    }

    /**
     * A null relation falls back to DEFAULT_RELATION. The spinner is highlighted only for a
     * non-default choice.
     */
    private fun setRelationship(relation: Relation?) {
        if (blockChanges) return
        val params = searchParams as PeopleSearchParams
        params.relation = relation ?: PeopleSearchParams.DEFAULT_RELATION
        relationSpinner?.setSelected(params.relation !== PeopleSearchParams.DEFAULT_RELATION)
        notifyChanges()
    }

    private fun setAgeFrom(age: Int) {
        if (blockChanges) return
        val params = searchParams as PeopleSearchParams
        params.ageFrom = age
        // When a set upper bound (ageTo > 0) is below the new lower bound, the upper spinner moves
        // to the same age. For example, from 30 with to 25 moves the to spinner to the 30 entry,
        // whose listener can then raise ageTo to 30.
        if (params.ageTo < params.ageFrom && params.ageTo > 0) {
            ageToSpinner?.setSelection(params.ageFrom - PeopleSearchParams.defaultAgeMin)
        }
        ageFromSpinner?.setSelected(params.ageFrom != PeopleSearchParams.UNDEFINED_AGE)
        notifyChanges()
    }

    private fun setAgeTo(age: Int) {
        if (blockChanges) return
        val params = searchParams as PeopleSearchParams
        params.ageTo = age
        // This mirrors setAgeFrom: a lower bound above the new upper bound is pulled down to it.
        // An ageTo of 0 means no upper limit and skips the adjustment.
        if (params.ageFrom > params.ageTo && params.ageTo > 0) {
            ageFromSpinner?.setSelection(params.ageTo - PeopleSearchParams.defaultAgeMin)
        }
        ageToSpinner?.setSelected(params.ageTo != PeopleSearchParams.UNDEFINED_AGE)
        notifyChanges()
    }

    private fun setGender(gender: Int) {
        if (blockChanges) return
        val params = searchParams as PeopleSearchParams
        params.gender = gender
        anyView?.setSelected(gender == PeopleSearchParams.GENDER_ANY)
        maleView?.setSelected(gender == PeopleSearchParams.GENDER_MALE)
        femaleView?.setSelected(gender == PeopleSearchParams.GENDER_FEMALE)

        // The relation labels use the plural-form switch for any gender except female, so the
        // wording follows the chosen gender.
        relationSpinner?.adapter?.let {
            (it as RelationAdapter).setPluralForm(gender != PeopleSearchParams.GENDER_FEMALE)
        }
        notifyChanges()
    }

    override fun createParamsState(): Any {
        // The state keeps the same params instance, not a copy, and always requests change
        // notification.
        return ParamsState(searchParams as PeopleSearchParams, true)
    }

    class ParamsState internal constructor(val params: PeopleSearchParams, val notifyChanges: Boolean)

    /**
     * Maps a spinner position back to an age: position 0 gives 0, and any other p gives p +
     * defaultAgeMin, undoing the index used in bindParams.
     */
    class AgeFromSelectionListener internal constructor(private val owner: PeopleSearchView) : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Position 0 is the placeholder entry
            owner.setAgeFrom(
                if (position > 0) position + PeopleSearchParams.defaultAgeMin else 0
            )
        }

        /**
         * The last chosen age stays in the params when the selection is cleared.
         */
        override fun onNothingSelected(parent: AdapterView<*>?) {

        }
    }

    class AgeToSelectionListener internal constructor(private val owner: PeopleSearchView) : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Position 0 is the placeholder entry
            owner.setAgeTo(
                if (position > 0) position + PeopleSearchParams.defaultAgeMin else 0
            )
        }

        /**
         * The upper age also keeps its last value when nothing is selected.
         */
        override fun onNothingSelected(parent: AdapterView<*>?) {

        }
    }

    /**
     * setRelationship accepts a null item from the adapter and maps it to the default relation.
     */
    class RelationSelectionListener internal constructor(private val owner: PeopleSearchView, private val adapter: RelationAdapter) : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            owner.setRelationship(adapter.getItem(position))
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {

        }
    }
}
