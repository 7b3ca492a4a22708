package com.vk.im.ui.formatters.lastseen

import android.content.Context
import android.support.annotation.UiThread
import com.vk.im.engine.models.users.UserSex
import com.vk.im.ui.R
import com.vk.im.ui.formatters.RelativeTimeFormatter

/**
 * The header's "last seen" line of a user who is offline: the time (today, yesterday or a date)
 * in the wording of the user's sex.
 */
@UiThread
class LastSeenFormatter(private val context: Context) {
    private val timeFormatter = RelativeTimeFormatter(context)
    private val buffer = StringBuffer()

    fun format(sex: UserSex, lastSeen: Long): String {
        buffer.setLength(0)
        timeFormatter.format(lastSeen, buffer)
        val res = if (sex == UserSex.FEMALE) R.string.vkim_last_seen_female else R.string.vkim_last_seen_male
        return context.getString(res, buffer.toString())
    }
}
