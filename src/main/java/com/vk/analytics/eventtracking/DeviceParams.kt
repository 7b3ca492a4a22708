/*
 * Stores the application context and a fixed map of device parameters, the year class and the
 * Android API level as strings; init must run before extraParams is read, or lateinit throws.
 */
package com.vk.analytics.eventtracking

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import com.facebook.device.yearclass.YearClass

@SuppressLint("StaticFieldLeak")
object DeviceParams {

    private lateinit var context: Context
    @JvmStatic
    lateinit var extraParams: Map<String, String>
        private set

    fun init(appContext: Context) {
        context = appContext
        extraParams = mapOf("year_class" to YearClass.get(appContext).toString(), "android_api" to Build.VERSION.SDK_INT.toString())
    }
}
