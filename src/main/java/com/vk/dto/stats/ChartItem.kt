/*
 * Describes one statistics chart: its title, type, tag, data sets and time interval, plus display
 * state for the total, the bounds and a highlighted entry. create picks the title resource, type
 * and default interval from the tag, then calls prepareTotals to fill total, min and max.
 * recomputeMax later refreshes max from the visible sets. serializeTo and CREATOR stream every
 * field except the highlight state, in matching order.
 */
package com.vk.dto.stats

import android.support.annotation.StringRes
import com.db.chart.model.BarSet
import com.db.chart.model.ChartSet
import com.db.chart.model.LineSet
import com.vk.core.serialize.Serializer
import sova.x.R
import sova.x.VKApplication

class ChartItem(val title: String,
                val type: Type,
                val tag: Tag,
                val sets: ArrayList<ChartSet>,
                var interval: Interval = Interval.day) : Serializer.StreamParcelableAdapter() {

    /**
     * Resolves the title from a string resource through the application context at construction
     * time.
     */
    constructor(@StringRes resId: Int, type: Type, tag: Tag, sets: ArrayList<ChartSet>, interval: Interval = Interval.day)
        : this(VKApplication.appContext.getString(resId), type, tag, sets, interval)

    enum class Type {
        LINEAR, PIE, DOUBLE_PIE
    }

    enum class Interval {
        day, week, month, year, all
    }

    enum class Tag {
        visitors, cities, countries, age, sex_age, subscribers, reach,
        sex, devices, reach_sex_age, reach_cities, reach_countries, reach_sex, reach_age, reach_devices, feedback
    }

    var total = 0
    /**
     * min and max start at half the Int extremes; prepareTotals and recomputeMax set min to 0, and
     * any real peak exceeds the starting max.
     */
    var min = Int.MAX_VALUE / 2
    var max = Int.MIN_VALUE / 2
    var highlighted = false
    /**
     * -1 marks that no entry is highlighted; setHighlighted resets it to -1 whenever value is
     * false.
     */
    var highlightedIndex = -1

    fun setHighlighted(value: Boolean, ind: Int) {
        highlighted = value
        highlightedIndex = if (value) ind else -1
    }

    fun isSmallEnough(): Boolean {
        // Only the first set's entry count is checked: 15 entries is small enough and 16 is not,
        // and an item with no sets is never small enough.
        return if (sets.isNotEmpty()) sets[0].entries.size <= 15 else false
    }

    override fun serializeTo(serializer: Serializer) {
        serializer.writeString(title)
        serializer.writeString(type.name)
        serializer.writeString(tag.name)
        // The set count and each set's entry count are written before their contents, so CREATOR
        // knows how many items to read.
        serializer.writeInt(sets.size)
        for (set in sets) {
            serializer.writeString(set.name)
            serializer.writeInt(set.entries.size)
            for (e in set.entries) {
                serializer.writeString(e.label)
                serializer.writeFloat(e.value)
            }
        }

        serializer.writeString(interval.name)
        serializer.writeInt(total)
        serializer.writeInt(min)
        serializer.writeInt(max)
    }

    /**
     * Sets with no entries are skipped. total accumulates onto its current value, so a second call
     * adds every set's sum again.
     */
    fun prepareTotals(): ChartItem {
        for (set in sets) {
            if (set.entries.isEmpty()) {
                continue
            }
            // min is reset to 0 only once at least one set has entries.
            min = 0
            // Peaks are truncated to Int: with max at its start value and set peaks of 4.7 and
            // 12.0, max ends at 12.
            max = Math.max(set.maxEntry.value.toInt(), max)
            // Example: sets summing to 10.9 and 5.0 add 10 and 5, so total grows by 15.
            total += set.sum.toInt()
        }
        return this
    }

    /**
     * The winning set is the one whose maxEntry.value is largest among sets that are visible. Other sets
     * count as 0. For peaks 3 and 8, max becomes 8. With no sets, max is left unchanged but min is
     * still 0.
     */
    fun recomputeMax() {
        min = 0

        val iterator = sets.iterator()
        if (!iterator.hasNext()) {
            return
        }
        var maximum = iterator.next()
        var maxValue = if (maximum.isVisible) maximum.maxEntry.value.toInt() else 0
        while (iterator.hasNext()) {
            val e = iterator.next()
            val v1 = if (e.isVisible) e.maxEntry.value.toInt() else 0
            // Because this comparison is strict, a tie keeps the earlier set.
            if (maxValue < v1) {
                maximum = e
                maxValue = v1
            }
        }
        // max takes the chosen set's own peak whether or not that set is visible: if every set is
        // hidden, all score 0, the first set stays chosen and its real peak becomes max.
        max = maximum.maxEntry?.value?.toInt() ?: max
    }

    /**
     * total, min, max and the highlight state are left out of both equality and the hash.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChartItem) return false
        return title == other.title &&
                type == other.type &&
                tag == other.tag &&
                sets == other.sets &&
                interval == other.interval
    }

    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + tag.hashCode()
        result = 31 * result + sets.hashCode()
        result = 31 * result + interval.hashCode()
        return result
    }

    override fun toString(): String {
        return "ChartItem(title=$title, type=$type, tag=$tag, sets=$sets, interval=$interval)"
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<ChartItem> = object : Serializer.CreatorAdapter<ChartItem>() {
            override fun createFromSerializer(serializer: Serializer): ChartItem? {
                // Fields are read in the order serializeTo writes them, and the type, tag and
                // interval are restored by enum name, so valueOf throws if a stored name matches
                // no constant.
                val title = serializer.readString()!!
                val type = Type.valueOf(serializer.readString()!!)
                val tag = Tag.valueOf(serializer.readString()!!)
                val sz = serializer.readInt()
                val sets = ArrayList<ChartSet>(sz)
                for (i in 0 until sz) {
                    // A null set name is read back as an empty string.
                    val name = serializer.readString() ?: ""
                    val length = serializer.readInt()
                    val labels = arrayOfNulls<String>(length)
                    val values = FloatArray(length)
                    for (idx in 0 until length) {
                        labels[idx] = serializer.readString()
                        values[idx] = serializer.readFloat()
                    }
                    // The set subclass is not stored. LINEAR charts restore LineSets and every other
                    // type restores BarSets.
                    val set = if (type == Type.LINEAR) LineSet(name, labels, values) else BarSet(name, labels, values)
                    sets.add(set)
                }
                val interval = Interval.valueOf(serializer.readString()!!)
                // total, min and max are taken from the stream and are not recomputed from the
                // sets.
                return ChartItem(title, type, tag, sets, interval).apply {
                    total = serializer.readInt()
                    min = serializer.readInt()
                    max = serializer.readInt()
                }
            }

            override fun newArray(size: Int): Array<ChartItem?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Each tag maps to a title resource, a chart type and an interval: week for countries,
         * cities, sex_age, devices and their reach variants, and day for all others. The returned
         * item already has its totals prepared.
         */
        fun create(tag: Tag, sets: ArrayList<ChartSet>): ChartItem {
            val result = when (tag) {
                Tag.visitors -> ChartItem(R.string.stats_unique_visitors_and_views, Type.LINEAR, tag, sets)
                Tag.subscribers -> ChartItem(R.string.stats_followers, Type.LINEAR, tag, sets)
                Tag.reach -> ChartItem(R.string.stats_reach_audience, Type.LINEAR, tag, sets)
                Tag.feedback -> ChartItem(R.string.stats_feedback, Type.LINEAR, tag, sets)
                Tag.sex, Tag.reach_sex -> ChartItem(R.string.stats_gender, Type.PIE, tag, sets)
                Tag.countries, Tag.reach_countries -> ChartItem(R.string.stats_countries, Type.PIE, tag, sets, Interval.week)
                Tag.cities, Tag.reach_cities -> ChartItem(R.string.stats_cities, Type.PIE, tag, sets, Interval.week)
                Tag.age, Tag.reach_age -> ChartItem(R.string.stats_age, Type.PIE, tag, sets)
                Tag.sex_age, Tag.reach_sex_age -> {
                    // Sets named "m" are moved ahead of the others before the double pie is built.
                    sets.sortWith(MaleFirstComparator)
                    ChartItem(R.string.stats_gender_age, Type.DOUBLE_PIE, tag, sets, Interval.week)
                }
                Tag.devices, Tag.reach_devices -> ChartItem(R.string.stats_devices, Type.DOUBLE_PIE, tag, sets, Interval.week)
            }
            return result.prepareTotals()
        }
    }

    private object MaleFirstComparator : Comparator<ChartSet> {
        override fun compare(o1: ChartSet, o2: ChartSet): Int {
            // Returns -1 whenever the first set is named "m" and 1 otherwise, never 0.
            return if (o1.name == "m") -1 else 1
        }
    }
}
