package com.vk.analytics

import android.content.Context

/**
 * Names the installed build: events limited to once per version are told apart by it.
 */
object AppHashProvider {

    @JvmStatic
    fun getAppHash(context: Context): String {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        @Suppress("DEPRECATION")
        return "${info.versionName}:${info.versionCode}:${info.lastUpdateTime}".hashCode().toString()
    }
}
