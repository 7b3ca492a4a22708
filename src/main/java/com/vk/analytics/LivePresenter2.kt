/*
 * One shared instance reads and clears a private SharedPreferences file; init() must run first,
 * since before it getInt gives the caller's default and clear() does nothing.
 */
package com.vk.analytics

import android.content.Context
import android.content.SharedPreferences

/**
 * The crash reporter's own small preference store.
 */
class LivePresenter2 private constructor() {

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences("hockeyapp", Context.MODE_PRIVATE)
    }

    fun getInt(key: String, def: Int): Int = prefs?.getInt(key, def) ?: def

    fun clear() {
        prefs?.edit()?.clear()?.apply()
    }

    companion object {
        private val instance = LivePresenter2()

        @JvmStatic
        fun instance() = instance
    }
}
