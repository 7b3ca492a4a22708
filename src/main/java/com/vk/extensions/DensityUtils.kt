package com.vk.extensions

import android.content.res.Resources
import android.util.TypedValue

/**
 * Converts density-independent pixels to whole pixels for the given resources.
 */
object DensityUtils {

    @JvmStatic
    fun dpToPx(resources: Resources, dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()
    }
}

/** dp in whole pixels for these resources. */
fun Resources.toPx(dp: Float): Int = DensityUtils.dpToPx(this, dp)

/** dp in (fractional) pixels for these resources. */
fun Resources.dpToPx(dp: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics)
