/*
 * Records how long the app and its sections stay open and reports them as one stats event when the
 * app closes. openSection stamps the current time for a section in openTimes, and closeSection
 * turns that stamp into a JSON record in useTimes and drops it. openApp and closeApp do the same
 * for Section.app, but with times the caller passes in. Closing the app also commits every record
 * gathered so far under "app_use_time" and starts a new array, so records are sent only when
 * closeApp finds an open app stamp.
 */
package com.vk.stats

import com.vk.common.lifecycle.AppUseListener
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject
import sova.x.data.StatsTracker
import sova.app.utils.L

object AppUseTime : AppUseListener {

    enum class Section {
        app,
        feed,
        feed_post,
        discover,
        discover_full,
        discover_post,
        im,
        notifications,
        menu,
        friends,
        groups,
        photos,
        audio,
        video,
        games,
        fave,
        docs,
        money_transfers,
        support,
        settings,
        profile,
        club,
        friends_search,
        friends_import_address_book,
        friends_import_odnoklassniki,
        friends_import_facebook,
        friends_import_twitter,
        friends_import_google,
        friends_nearby,
        search_all,
        search_people,
        search_groups,
        search_news
    }

    /**
     * Holds one pending open time per section, so each section has at most one open period at a
     * time.
     */
    private val openTimes = HashMap<Section, Long>()
    /**
     * This is a var because closeApp swaps in an empty array after committing, so each event
     * carries only the periods since the previous app close.
     */
    private var useTimes = JSONArray()

    @JvmStatic
    fun getInstance() = this

    private fun saveRecord(section: Section, openTime: Long, closeTime: Long) {
        useTimes.put(JSONObject().put("target", section.name).put("time_open", openTime).put("time_close", closeTime))
    }

    @JvmStatic
    fun closeSection(section: Section) {
        val closeTime = System.currentTimeMillis()
        // A close without a matching open is ignored and writes no record.
        openTimes[section]?.let {
            saveRecord(section, it, closeTime)
            openTimes.remove(section)
            L.debug("close", section.name, closeTime)
        }
    }

    @JvmStatic
    fun openSection(section: Section) {
        val time = System.currentTimeMillis()
        // Opening a section that is already open overwrites its earlier stamp, so the earlier
        // start time is not recorded.
        openTimes[section] = time
        L.debug("open", section.name, System.currentTimeMillis())
    }

    override fun closeApp(time: Long) {
        openTimes[Section.app]?.let {
            saveRecord(Section.app, it, time)
            openTimes.remove(Section.app)
            // The committed array holds every section closed since the last flush, followed by
            // this app record.
            StatsTracker.event("app_use_time").put("times", useTimes).commit()
            useTimes = JSONArray()
            L.debug("close_app", time)
        }
    }

    override fun openApp(time: Long) {
        // A repeated openApp keeps the first start time, unlike openSection, which overwrites.
        if (!openTimes.containsKey(Section.app)) {
            openTimes[Section.app] = time
            L.debug("open_app", time)
        }
    }
}
