/*
 * Shows statistics for a profile, group or app over a chosen date range, split across three tabs:
 * reach, visitors and activity. onCreate reads the owner id and type from the arguments.
 * onViewCreated clamps the range, builds the date picker and the three StatsPageFragment pages,
 * then starts loading. doLoadData sends one StatsRequest. On success distributeItems sorts the
 * returned ChartItems by tag into per-page cursor lists; on failure showError shows the error
 * view. Picking new dates loads again, and the date menu appears only after a successful load.
 */
package com.vk.stats

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.util.SparseArray
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.squareup.timessquare.CalendarPickerView
import com.vk.api.stats.StatsRequest
import com.vk.common.animation.DateRangeDialogBuilder
import com.vk.dto.stats.ChartItem
import com.vk.dto.stats.ChartItemCursor
import com.vk.extensions.findViewByIdNoClick
import com.vk.navigation.FragmentLauncher
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import io.reactivex.disposables.Disposable
import sova.x.R
import sova.x.ViewUtils
import sova.api.APIException
import sova.x.auth.AuthSession
import sova.x.fragments.VkTabbedLoaderFragment

class StatsFragment : VkTabbedLoaderFragment() {
    enum class Type {
        PROFILE, GROUP, APP
    }

    /**
     * Defaults to the current user's profile and is replaced only when the arguments carry a
     * positive id.
     */
    private var ownerId = AuthSession.current().getUid()
    private var type = Type.PROFILE

    /**
     * Turns the range bounds into year-month-day strings for StatsRequest.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd")
    private var startDate: Date
    private var endDate: Date
    private var datePickerDialog: Dialog? = null
    private var statsDisposable: Disposable? = null

    private val pages: SparseArray<StatsPageFragment> = SparseArray(3)

    /**
     * Default range: the end is today at midnight and the start is seven days before that.
     */
    init {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        endDate = calendar.time
        // a week ago
        calendar.add(Calendar.DAY_OF_MONTH, -7)
        startDate = calendar.time
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.profile_statistics)

        val args = arguments
        if (args != null) {
            val id = args.getInt("args_id")
            if (id > 0) {
                ownerId = id
                // args_type holds an ordinal written by StatsFragmentBuilder. It is read only when
                // the id is positive, so a zero id also keeps the PROFILE type.
                type = Type.values()[args.getInt("args_type")]
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        getTabsView()?.tabMode = TabLayout.MODE_SCROLLABLE

        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // maxDate is tomorrow at midnight, and minDate is that same moment two years earlier. For
        // example, if today is the 10th, the range runs from the 11th two years ago to the 11th at
        // 00:00.
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        val maxDate = calendar.time
        calendar.add(Calendar.YEAR, -2)
        val minDate = calendar.time

        if (startDate.before(minDate)) {
            // Changes the existing Date objects in place so the picker below opens with bounds
            // inside its allowed range.
            startDate.time = minDate.time
        }
        if (endDate.after(maxDate)) {
            endDate.time = maxDate.time
        }

        datePickerDialog = DateRangeDialogBuilder(activity)
                .setDateRange(minDate, maxDate)
                .setSelectionMode(CalendarPickerView.SelectionMode.RANGE)
                .setSelectedDates(startDate, endDate)
                .setListener(DateRangeListener())
                .setNegativeButton(resources.getString(R.string.cancel).toUpperCase(), DatePickerClickListener())
                .setTitle(R.string.select_period)
                .create()

        // Tab indices 0, 1 and 2 must match the pages[0..2] lookups in distributeItems: reach,
        // visitors and activity.
        for (i in 0..2) {
            val statsFragment = StatsPageFragment()
            // Each page gets the parent's arguments, so it reads the same owner id and type for
            // its own interval requests.
            statsFragment.arguments = arguments
            val title = when (i) {
                0 -> getString(R.string.stats_reach)
                1 -> getString(R.string.stats_visitors)
                else -> getString(R.string.stats_activity)
            }
            addTab(i, statsFragment, title)
            pages.put(i, statsFragment)
        }

        startLoading()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu stays empty until a load succeeds; distributeItems calls invalidateOptionsMenu
        // after dataLoaded so the date item then shows.
        if (loaded) inflater.inflate(R.menu.stats, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.stats_date -> {
                datePickerDialog?.show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRefresh() {
        startLoading()
    }

    override fun doLoadData() {
        // Disposing the earlier request means only the response for the latest range reaches the
        // pages.
        statsDisposable?.dispose()
        // The three branches differ only in which parameter carries ownerId: uids, gids or appId.
        statsDisposable = when (type) {
            Type.PROFILE -> StatsRequest(dateFormat.format(startDate), dateFormat.format(endDate),
                    uids = ownerId, sectionName = "cities,countries,sex_age")
            Type.GROUP -> StatsRequest(dateFormat.format(startDate), dateFormat.format(endDate),
                    gids = ownerId, sectionName = "cities,countries,sex_age")
            Type.APP -> StatsRequest(dateFormat.format(startDate), dateFormat.format(endDate),
                    appId = ownerId, sectionName = "cities,countries,sex_age")
        }.toUiObservable().subscribe({ distributeItems(this, it) }, { showError(this, it) })
    }

    override fun onDestroyView() {
        // The subscription is disposed before pages is cleared, so a late response cannot look up
        // a page that is no longer there.
        statsDisposable?.dispose()
        statsDisposable = null
        pages.clear()
        super.onDestroyView()
    }

    private inner class DateRangeListener : DateRangeDialogBuilder.SelectionListener {

        override fun onDatesSelected(dates: List<Date?>) {
            // An empty selection keeps both old bounds. A single picked day sets start and end to
            // that same date.
            startDate = dates.firstOrNull() ?: startDate
            endDate = dates.lastOrNull() ?: endDate
            startLoading()
        }
    }

    private inner class DatePickerClickListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface?, which: Int) {
            // On cancel, the calendar selection is set back to the range in use, so the next time
            // the dialog opens it shows the loaded dates rather than the abandoned choice.
            val calendar = (dialog as Dialog).findViewById<CalendarPickerView>(R.id.calendar_view)
            calendar.selectDate(startDate)
            calendar.selectDate(endDate)
            dialog.dismiss()
        }
    }

    companion object {
        /**
         * Builds the three page lists by tag. cities and countries share one cursor on the
         * visitors page, and reach_cities and reach_countries share one cursor on the reach page,
         * placed where the first such item came. For example, [reach, cities, countries, feedback]
         * gives reach [reach], visitors [one cursor holding cities and countries] and activity
         * [feedback]. Any other tag becomes its own visitors entry.
         */
        private fun distributeItems(fragment: StatsFragment, items: ArrayList<ChartItem>) {
            val reachList = ArrayList<ChartItemCursor>()
            val visitorsList = ArrayList<ChartItemCursor>()
            val activityList = ArrayList<ChartItemCursor>()

            var visitorsCursor: ChartItemCursor? = null
            var reachCursor: ChartItemCursor? = null

            for (item in items) {
                when (item.tag) {
                    ChartItem.Tag.reach, ChartItem.Tag.reach_sex_age,
                    ChartItem.Tag.reach_devices -> {
                        reachList.add(ChartItemCursor(item))
                    }
                    ChartItem.Tag.cities, ChartItem.Tag.countries -> {
                        if (visitorsCursor == null) {
                            visitorsCursor = ChartItemCursor(item)
                            visitorsList.add(visitorsCursor)
                        } else {
                            visitorsCursor!!.addItem(item)
                        }
                    }
                    ChartItem.Tag.reach_cities, ChartItem.Tag.reach_countries -> {
                        if (reachCursor == null) {
                            reachCursor = ChartItemCursor(item)
                            reachList.add(reachCursor)
                        } else {
                            reachCursor!!.addItem(item)
                        }
                    }
                    ChartItem.Tag.feedback -> {
                        activityList.add(ChartItemCursor(item))
                    }
                    else -> {
                        visitorsList.add(ChartItemCursor(item))
                    }
                }
            }

            // Relies on the pages added in onViewCreated. The indices match the tab order.
            fragment.pages[0].setItems(reachList)
            fragment.pages[1].setItems(visitorsList)
            fragment.pages[2].setItems(activityList)
            fragment.dataLoaded()
            fragment.invalidateOptionsMenu()
        }

        private fun showError(fragment: StatsFragment, e: Throwable) {
            // API error code 7 is shown as a missing-permission message, with the retry button and
            // tabs hidden. Other errors keep the default error text and retry button.
            if (e is APIException && e.code == 7) {
                (fragment.errorView)?.findViewByIdNoClick<TextView>(R.id.error_text)?.text = fragment.getString(R.string.stats_no_permission)
                (fragment.errorView)?.findViewByIdNoClick<View>(R.id.error_retry)?.visibility = View.GONE
                fragment.getTabsView()?.visibility = View.GONE
            }
            ViewUtils.setVisibility(fragment.errorView, View.VISIBLE)
            ViewUtils.setVisibility(fragment.progressView, View.GONE)
        }
    }

    /**
     * Writes the args_id and args_type values that onCreate reads. Only profile and group have
     * builder methods here.
     */
    class StatsFragmentBuilder : FragmentLauncher(StatsFragment::class.java) {

        fun forProfile(id: Int): StatsFragmentBuilder {
            args.putInt("args_id", id)
            args.putInt("args_type", StatsFragment.Type.PROFILE.ordinal)
            return this
        }

        fun forGroup(id: Int): StatsFragmentBuilder {
            args.putInt("args_id", id)
            args.putInt("args_type", StatsFragment.Type.GROUP.ordinal)
            return this
        }
    }
}
