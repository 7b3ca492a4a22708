package com.vk.voip

import android.content.Context
import android.os.Vibrator
import com.vk.core.util.AppContextHolder

object VibrationHelper {
    /** Vibrates once with the given pattern of off/on durations in milliseconds. */
    fun vibrate(vararg pattern: Long) {
        val vibrator = AppContextHolder.appContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        vibrator?.vibrate(pattern, -1)
    }
}
