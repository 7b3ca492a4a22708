package com.vk.common.utils

import android.support.v4.text.TextUtilsCompat
import android.support.v4.view.ViewCompat
import java.util.Locale

object TextDirectionUtils {
    /** Whether the current locale writes right to left. */
    @JvmStatic
    fun isRtl(): Boolean = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL
}
