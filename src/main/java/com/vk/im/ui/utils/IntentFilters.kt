package com.vk.im.ui.utils

import android.content.Intent
import android.content.IntentFilter

/**
 * Filters for the system broadcasts that the lists listen to.
 */
object IntentFilters {

    /**
     * The clock, the date or the time zone changed: shown dates must be formatted again.
     */
    @JvmStatic
    fun timeChanged(): IntentFilter {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_TIME_CHANGED)
        filter.addAction(Intent.ACTION_DATE_CHANGED)
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
        return filter
    }
}
