package com.vk.core.vc

import android.provider.Settings
import com.vk.core.util.AppContextHolder

/**
 * Whether the device plays animations: off when the system's animator duration scale is 0
 * (developer options, battery saver, accessibility).
 */
object AnimationSettings {
    fun isEnabled(): Boolean =
            Settings.Global.getFloat(AppContextHolder.appContext.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f
}
