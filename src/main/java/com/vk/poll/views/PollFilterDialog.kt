/*
 * Keeps a PollFilterParams in step with three sex toggles and spinners for age, country and city.
 * initViews builds the views and the age and country adapters. bindParams pushes saved params back
 * into those views. Each setter writes one value into searchParams and calls notifyChanges, unless
 * blockChanges is set. Countries and cities come only from criteria: picking a country clears the
 * city and refills the city spinner, so a chosen city always comes from the chosen country's list.
 * createParamsState wraps the params' copy() in a FilterEvent.
 */
package com.vk.poll.views

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import com.vk.extensions.findViewByIdWithClick
import com.vk.poll.entities.PollFilterParams
import com.vk.poll.entities.VotersCriteria
import com.vk.search.SearchParams
import com.vk.search.view.BaseSearchParamsView
import sova.x.R
import sova.x.data.City
import sova.x.data.database.Country

/**
 * The filter panel of a poll's results (shown in a FadeDialog): sex, age and the voters' country
 * and city from [criteria]. Each change is posted on the EventBus as a [FilterEvent].
 */
class PollFilterDialog(private val criteria: VotersCriteria, params: PollFilterParams, activity: Activity?)
    : BaseSearchParamsView(params, activity!!) {

    private var anyView: TextView? = null
    private var maleView: TextView? = null
    private var femaleView: TextView? = null
    private var ageSpinner: Spinner? = null
    private var countrySpinner: Spinner? = null
    private var citySpinner: Spinner? = null

    override fun getLayoutId(): Int = R.layout.poll_filter_dialog

    override fun initViews(view: View) {
        // Sex codes are 0 for any, 2 for male and 1 for female; setSex highlights the toggles by
        // the same codes.
        anyView = view.findViewByIdWithClick<TextView>(R.id.tv_any) { setSex(0) }
        maleView = view.findViewByIdWithClick<TextView>(R.id.tv_male) { setSex(2) }
        femaleView = view.findViewByIdWithClick<TextView>(R.id.tv_female) { setSex(1) }

        // Positions: any age, 18+ (code 2), 36+ (code 3)
        val ageAdapter = BaseSearchParamsView.ItemsAdapter<String>(activity)
        ageAdapter.add(activity.getString(R.string.poll_filter_any_age))
        ageAdapter.add(activity.getString(R.string.poll_result_filter_age_18_plus))
        ageAdapter.add(activity.getString(R.string.poll_result_filter_age_36_plus))
        ageSpinner = view.findViewById(R.id.spinner_age)
        ageSpinner?.adapter = ageAdapter
        // Position to age code: 0 stays 0, 1 becomes 2, 2 becomes 3, so code 1 is never produced.
        ageSpinner?.onItemSelectedListener = Listener { setAge(if (it == 0) 0 else it + 1) }

        // Position 0 is "any country"; the others are the criteria's countries in order.
        val countryAdapter = BaseSearchParamsView.ItemsAdapter<String>(activity)
        countryAdapter.add(activity.getString(R.string.poll_filter_any_country))
        criteria.countries.forEach { countryAdapter.add(it.title) }
        countrySpinner = view.findViewById(R.id.spinner_country)
        countrySpinner?.adapter = countryAdapter
        // The listener passes the spinner position, not a country id; setCountry subtracts 1 to
        // index criteria.countries.
        countrySpinner?.onItemSelectedListener = Listener { setCountry(it) }

        citySpinner = view.findViewById(R.id.spinner_city)
        // The city adapter is not set here; fillCities creates it whenever the country changes or
        // params are bound.
        citySpinner?.onItemSelectedListener = Listener { setCity(it) }
    }

    override fun bindParams(params: SearchParams) {
        super.bindParams(params)
        val p = searchParams as PollFilterParams
        setSex(p.sex)
        // Inverse of the initViews mapping: code 3 selects position 2, code 2 selects position 1,
        // and any code below 2 shows "any age".
        ageSpinner?.setSelection(if (p.age >= 2) p.age - 1 else 0)
        // A country id missing from criteria gives -1, so the spinner shows "any country" and
        // fillCities hides the city spinner.
        val country = criteria.countries.indexOfFirst { it.id == p.countryId }
        countrySpinner?.setSelection(country + 1)
        fillCities(country)
        // -1 when there is no country or the city is not in its list, which selects position 0,
        // "any city".
        val city = criteria.countries.getOrNull(country)?.cities?.indexOfFirst { it.id == p.cityId } ?: -1
        citySpinner?.setSelection(city + 1)
    }

    /**
     * country is an index into criteria.countries, with -1 meaning none; an index with no entry
     * leaves only the "any city" row.
     */
    private fun fillCities(country: Int) {
        val cityAdapter = BaseSearchParamsView.ItemsAdapter<String>(activity)
        cityAdapter.add(activity.getString(R.string.poll_filter_any_city))
        criteria.countries.getOrNull(country)?.cities?.forEach { cityAdapter.add(it.title) }
        citySpinner?.adapter = cityAdapter
        citySpinner?.visibility = if (country < 0) View.GONE else View.VISIBLE
    }

    private fun setSex(sex: Int) {
        // Unlike setAge and setCountry, this does not skip an unchanged value, so tapping the
        // current toggle still notifies.
        if (blockChanges) return
        val p = searchParams as PollFilterParams
        p.sex = sex
        anyView?.isSelected = sex == 0
        maleView?.isSelected = sex == 2
        femaleView?.isSelected = sex == 1
        notifyChanges()
    }

    private fun setAge(age: Int) {
        val p = searchParams as PollFilterParams
        // Skipping an equal code keeps a setSelection to the current position from notifying
        // again.
        if (blockChanges || p.age == age) return
        p.age = age
        notifyChanges()
    }

    private fun setCountry(position: Int) {
        // Position 0 gives index -1, which getOrNull turns into null, meaning "any country".
        val group = criteria.countries.getOrNull(position - 1)
        val p = searchParams as PollFilterParams
        // Comparing ids means re-selecting the current country, as bindParams does, keeps the
        // chosen city.
        if (blockChanges || p.countryId == (group?.id ?: SearchParams.NO_COUNTRY_ID)) return
        p.country = group?.let { Country(it.id, it.title) }
        // The city is cleared because it belonged to the previous country.
        p.city = null
        fillCities(position - 1)
        notifyChanges()
    }

    private fun setCity(position: Int) {
        val p = searchParams as PollFilterParams
        // The city is found through the current country id, not the adapter; position 0 gives
        // index -1 and so null, "any city".
        val city: City? = criteria.countries.firstOrNull { it.id == p.countryId }?.cities?.getOrNull(position - 1)
        if (blockChanges || p.cityId == (city?.id ?: SearchParams.NO_CITY_ID)) return
        p.city = city
        notifyChanges()
    }

    override fun createParamsState(): Any = FilterEvent((searchParams as PollFilterParams).copy(), true)

    class FilterEvent(val params: PollFilterParams, val notifyChanges: Boolean)

    /**
     * Turns a lambda on the selected position into a spinner listener; an empty selection leaves
     * the params unchanged.
     */
    private class Listener(private val onSelected: (Int) -> Unit) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = onSelected(position)

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
}
