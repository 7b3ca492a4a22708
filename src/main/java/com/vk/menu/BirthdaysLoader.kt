/*
 * Builds the birthday rows from today's cached birthdays, then tomorrow's, skipping any list the
 * cache returns as null. The header comes first only when at least one entry exists. With no
 * entries the result is an empty list.
 */
package com.vk.menu

import java.util.concurrent.Callable
import sova.app.cache.Cache

internal object BirthdaysLoader : Callable<MutableList<MenuViewItem>> {

    override fun call(): MutableList<MenuViewItem> {
        val birthdays = ArrayList<Cache.BirthdayEntry>()
        val today = Cache.getTodayBirthdays()
        if (today != null) {
            birthdays.addAll(today)
        }
        val tomorrow = Cache.getTomorrowBirthdays()
        if (tomorrow != null) {
            birthdays.addAll(tomorrow)
        }
        val ret = ArrayList<MenuViewItem>()
        if (!birthdays.isEmpty()) {
            val header = MenuViewItem(3, 0, null)
            header.position = 2
            ret.add(header)
        }
        for (item in birthdays) {
            val gift = MenuViewItem(2, 0, item)
            gift.position = 1
            ret.add(gift)
        }
        // Entries are flagged 1 and the last is re-flagged 4, so one birthday today and one
        // tomorrow give header(2), gift(1), gift(4).
        val last = ret.lastOrNull()
        if (last != null) {
            last.position = 4
        }
        return ret
    }
}
