/*
 * Builds a "stats.get" API request from optional filters and parses its JSON reply into a list of
 * chart items for user or community statistics. The init block turns the constructor arguments
 * into query parameters. parse walks the reply's period array and fills per-period float arrays
 * plus label-to-count maps. parseNamed and parseValued feed those maps, and buildTopChart and
 * buildGridChart turn them into bar charts. The helpers keep no state of their own: parse creates
 * every map and array and passes them in.
 */
package com.vk.api.stats

import com.db.chart.model.BarSet
import com.db.chart.model.ChartSet
import com.db.chart.model.LineSet
import com.vk.dto.stats.ChartItem
import java.text.SimpleDateFormat
import java.util.AbstractMap
import java.util.TreeSet
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject
import sova.api.ApiRequest2
import sova.x.R
import sova.x.VKApplication

class StatsRequest(
        private val dateFrom: String? = null,
        private val dateTo: String? = null,
        private val uids: Int? = null,
        private val gids: Int? = null,
        private val appId: Int? = null,
        private val interval: ChartItem.Interval? = null,
        private val subSampling: Int? = null,
        private val sectionName: String? = null,
        private val extended: Boolean = true) : ApiRequest2<ArrayList<ChartItem>>("stats.get") {

    init {
        // Only the first non-null id is sent, in the order user, group, app, so passing both uids
        // and gids sends just user_id; parse checks the ids in a compatible order.
        when {
            uids != null -> addParam("user_id", uids)
            gids != null -> addParam("group_id", gids)
            appId != null -> addParam("app_id", appId)
        }
        // Null and empty date strings are both left out, so the server receives no date bound at
        // all rather than an empty one.
        if (dateFrom?.isNotEmpty() == true)
            addParam("date_from", dateFrom)
        if (dateTo?.isNotEmpty() == true)
            addParam("date_to", dateTo)
        if (interval != null)
            // The enum constant's name is sent verbatim as the interval value.
            addParam("interval", interval.name)
        if (subSampling != null)
            addParam("intervals_count", subSampling)
        if (sectionName?.isNotEmpty() == true)
            addParam("filters", sectionName)
        // Unlike the optional filters, extended is always sent, as 1 or 0.
        addParam("extended", if (extended) 1 else 0)
    }

    private fun parseNamed(array: JSONArray?, map: HashMap<String, Float>) = parseEntries(array, map, "name")
    private fun parseValued(array: JSONArray?, map: HashMap<String, Float>) = parseEntries(array, map, "value")

    /**
     * Reads the label from the given key and the number from "count", adding onto any value
     * already stored under that label, so the same label repeated across periods is summed. For
     * example, name X with count 3 and then X with count 2 leaves X = 5. A missing label becomes
     * the optString default and a missing count adds 0.
     */
    private fun parseEntries(array: JSONArray?, map: HashMap<String, Float>, key: String) {
        if (array != null) {
            for (i in 0 until array.length()) {
                val object_ = array.optJSONObject(i)
                if (object_ != null) {
                    val name = object_.optString(key)
                    var count = object_.optInt("count").toFloat()

                    map[name]?.let { count += it }
                    map[name] = count
                }
            }
        }
    }

    private fun buildTopChart(map: HashMap<String, Float>, tag: ChartItem.Tag): ChartItem {
        val entries = ArrayList(map.entries)
        // The comparator's parameters are swapped (b, a), so entries sort by value in descending
        // order.
        if (entries.size > 1) entries.sortWith(Comparator { b, a -> a.value.compareTo(b.value) })
        val size = entries.size
        // Keeps the five largest entries and folds the rest into one "other" entry. For example,
        // values 10,8,6,4,3,2,1 keep 10,8,6,4,3 and add other = 2 + 1 = 3.
        if (size > 5) {
            val distro = entries.subList(5, entries.size)
            val otherValue = distro.sumBy { it.value.toInt() }
            // Clearing the subList view removes those entries from the backing list, so the
            // "other" entry is appended right after the top five.
            distro.clear()
            entries.add(AbstractMap.SimpleEntry(VKApplication.appContext.getString(R.string.stats_other), otherValue.toFloat()))
        }
        // Labels and values are parallel arrays kept in sorted order, and they form a single
        // BarSet.
        val labels = Array(entries.size) { "" }
        val values = FloatArray(entries.size)
        var i = 0
        entries.forEach {
            labels[i] = it.key
            values[i] = it.value
            i++
        }
        val bars = ArrayList<ChartSet>().apply {
            add(BarSet(labels, values))
        }
        return ChartItem.create(tag, bars)
    }

    /**
     * Each key must have the form "gender;age", or raw[1] throws. The TreeSets remove duplicates
     * and sort both axes.
     */
    private fun buildGridChart(map: HashMap<String, Float>, tag: ChartItem.Tag): ChartItem {
        val genders = TreeSet<String>()
        val ages = TreeSet<String>()
        map.keys.forEach {
            val raw = it.split(";")
            genders.add(raw[0])
            ages.add(raw[1])
        }
        // For the two sex/age tags, both "m" and "f" are forced in, so a reply that covers one
        // gender still yields two series, the missing one all zero.
        if (genders.size < 2 && (tag == ChartItem.Tag.sex_age || tag == ChartItem.Tag.reach_sex_age)) {
            genders.add("m")
            genders.add("f")
        }

        val bars = ArrayList<ChartSet>()
        val labels = ages.toTypedArray()
        // Builds one BarSet per gender, with values aligned to the sorted ages and missing
        // combinations set to 0. For example, f;18-21 = 5 and m;21-24 = 3 give ages [18-21,
        // 21-24], f = [5, 0] and m = [0, 3].
        for (gender in genders) {
            val values = FloatArray(ages.size)
            ages.forEachIndexed { index, age ->
                values[index] = map["$gender;$age"] ?: 0f
            }
            bars.add(BarSet(gender, labels, values))
        }
        return ChartItem.create(tag, bars)
    }

    /**
     * A null json or an empty response gives an empty list for user and community stats. A present json without
     * "response" throws JSONException.
     */
    override fun parse(json: JSONObject?): Any? {
        // A null json leaves response null, which gives size 0 below. A present json without
        // "response" throws from getJSONArray.
        val response = json?.getJSONArray("response")
        // When none of the three ids was given, the else branch returns null instead of a list.
        when {
            uids != null || gids != null -> {
                val charts = ArrayList<ChartItem>()
                val size = response?.length() ?: 0
                if (size != 0) {
                    val periods = Array(size) { "" }
                    val viewsCount = FloatArray(size)
                    val visitors = FloatArray(size)
                    val likes = FloatArray(size)
                    val comments = FloatArray(size)
                    val copies = FloatArray(size)
                    val hidden = FloatArray(size)
                    val subscribed = FloatArray(size)
                    val unsubscribed = FloatArray(size)
                    val cities = HashMap<String, Float>()
                    val countries = HashMap<String, Float>()
                    val sexAge = HashMap<String, Float>()
                    val mobileViews = FloatArray(size)
                    val reach = FloatArray(size)
                    val subscribersReach = FloatArray(size)
                    val reachingCities = HashMap<String, Float>()
                    val reachingCountries = HashMap<String, Float>()
                    val reachingSexAge = HashMap<String, Float>()
                    val reachingMobileViews = FloatArray(size)
                    // parse
                    val format = SimpleDateFormat("yyyy-MM-dd")
                    val cleanFormat = SimpleDateFormat("dd.MM")
                    // Labels only every n-th period so that about eight axis labels show at most.
                    // For example, size 20 gives ceil(2.5) = 3, which labels indices 0, 3, …, 18;
                    // sizes up to 8 label every period.
                    val labeling = if (size > 8) ceil(size / 8.toDouble()).toInt() else 1
                    for (i in 0 until size) {
                        val day = response?.getJSONObject(i)
                        // Reply element i is stored at index size-1-i, so the arrays hold the
                        // periods in reverse reply order.
                        val index = size - 1 - i
                        val period = day?.getString("period_from")
                        // The label test uses the reversed index. Only labeled periods have
                        // "period_from" parsed from yyyy-MM-dd and rewritten as dd.MM, and the
                        // other periods get an empty label.
                        val value = if (index % labeling == 0) cleanFormat.format(format.parse(period)) else ""
                        periods[index] = value
                        // When a day lacks a section, that day's slots in the matching arrays stay
                        // at their 0f default.
                        day?.optJSONObject("visitors")?.let {
                            visitors[index] = it.optInt("visitors").toFloat()
                            viewsCount[index] = it.optInt("views").toFloat()
                            mobileViews[index] = it.optInt("mobile_views").toFloat()
                            parseNamed(it.optJSONArray("countries"), countries)
                            parseNamed(it.optJSONArray("cities"), cities)
                            // sex_age entries are keyed by "value", which supplies the
                            // "gender;age" keys that buildGridChart splits.
                            parseValued(it.optJSONArray("sex_age"), sexAge)
                        }
                        day?.optJSONObject("reach")?.let {
                            reach[index] = it.optInt("reach").toFloat()
                            subscribersReach[index] = it.optInt("reach_subscribers").toFloat()
                            reachingMobileViews[index] = it.optInt("mobile_reach").toFloat()
                            parseNamed(it.optJSONArray("countries"), reachingCountries)
                            parseNamed(it.optJSONArray("cities"), reachingCities)
                            parseValued(it.optJSONArray("sex_age"), reachingSexAge)
                        }
                        day?.optJSONObject("activity")?.let {
                            subscribed[index] = it.optInt("subscribed").toFloat()
                            unsubscribed[index] = it.optInt("unsubscribed").toFloat()
                            likes[index] = it.optInt("likes").toFloat()
                            comments[index] = it.optInt("comments").toFloat()
                            copies[index] = it.optInt("copies").toFloat()
                            hidden[index] = it.optInt("hidden").toFloat()
                        }
                    }
                    // build
                    val visitorsBars = ArrayList<ChartSet>().apply {
                        // Every line series shares the same periods array, so points line up by
                        // index across the charts.
                        add(LineSet(VKApplication.appContext.getString(R.string.stats_views), periods, viewsCount))
                        add(LineSet(VKApplication.appContext.getString(R.string.stats_unique_visitors), periods, visitors))
                    }
                    val activityBars = ArrayList<ChartSet>().apply {
                        add(LineSet(VKApplication.appContext.getString(R.string.stats_likes), periods, likes))
                        add(LineSet(VKApplication.appContext.getString(R.string.stats_comments), periods, comments))
                        add(LineSet(VKApplication.appContext.getString(R.string.stats_reposts), periods, copies))
                        add(LineSet(VKApplication.appContext.getString(R.string.stats_hidden), periods, hidden))
                    }
                    val subscribersBars = ArrayList<ChartSet>().apply {
                        add(LineSet(VKApplication.appContext.getString(R.string.stats_new_followers), periods, subscribed))
                        add(LineSet(VKApplication.appContext.getString(R.string.stats_unsubscribed_followers), periods, unsubscribed))
                    }
                    val reachingBars = ArrayList<ChartSet>().apply {
                        add(LineSet(VKApplication.appContext.getString(R.string.stats_full_coverage), periods, reach))
                        add(LineSet(VKApplication.appContext.getString(R.string.stats_followers_reach), periods, subscribersReach))
                    }
                    // The charts are added in a fixed order: visitors, reach and feedback first,
                    // then each optional breakdown only if it has data, and subscribers always
                    // last.
                    charts.add(ChartItem.create(ChartItem.Tag.visitors, visitorsBars))
                    charts.add(ChartItem.create(ChartItem.Tag.reach, reachingBars))
                    charts.add(ChartItem.create(ChartItem.Tag.feedback, activityBars))
                    if (sexAge.isNotEmpty()) charts.add(buildGridChart(sexAge, ChartItem.Tag.sex_age))
                    if (cities.isNotEmpty()) charts.add(buildTopChart(cities, ChartItem.Tag.cities))
                    if (countries.isNotEmpty()) charts.add(buildTopChart(countries, ChartItem.Tag.countries))
                    // The devices chart compares the total mobile views with the total of all
                    // views under the desktop label. Each of its bars is a one-point set with an
                    // empty label, and the chart is added only when either total is positive.
                    val totalMobileViews = mobileViews.sum()
                    val totalDesktopViews = viewsCount.sum()
                    if (totalMobileViews > 0 || totalDesktopViews > 0) {
                        val bars = ArrayList<ChartSet>()
                        val mobileLabel = VKApplication.appContext.getString(R.string.stats_devices_mobile)
                        bars.add(BarSet(mobileLabel, arrayOf(""), floatArrayOf(mobileViews.sum())))
                        val desktopLabel = VKApplication.appContext.getString(R.string.stats_devices_desktop)
                        bars.add(BarSet(desktopLabel, arrayOf(""), floatArrayOf(viewsCount.sum())))
                        charts.add(ChartItem.create(ChartItem.Tag.devices, bars))
                    }
                    if (reachingSexAge.isNotEmpty()) charts.add(buildGridChart(reachingSexAge, ChartItem.Tag.reach_sex_age))
                    if (reachingCities.isNotEmpty()) charts.add(buildTopChart(reachingCities, ChartItem.Tag.reach_cities))
                    if (reachingCountries.isNotEmpty()) charts.add(buildTopChart(reachingCountries, ChartItem.Tag.reach_countries))
                    // The reach devices chart applies the same comparison to mobile_reach against
                    // total reach.
                    val totalMobileReach = reachingMobileViews.sum()
                    val totalDesktopReach = reach.sum()
                    if (totalMobileReach > 0 || totalDesktopReach > 0) {
                        val bars = ArrayList<ChartSet>()
                        val mobileLabel = VKApplication.appContext.getString(R.string.stats_devices_mobile)
                        bars.add(BarSet(mobileLabel, arrayOf(""), floatArrayOf(totalMobileReach)))
                        val desktopLabel = VKApplication.appContext.getString(R.string.stats_devices_desktop)
                        bars.add(BarSet(desktopLabel, arrayOf(""), floatArrayOf(totalDesktopReach)))
                        charts.add(ChartItem.create(ChartItem.Tag.reach_devices, bars))
                    }
                    charts.add(ChartItem.create(ChartItem.Tag.subscribers, subscribersBars))
                }
                return charts
            }
            appId != null -> throw NotImplementedError("App stats parsing not implemented")
            else -> return null
        }

    }

}
