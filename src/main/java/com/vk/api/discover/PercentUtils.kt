package com.vk.api.discover

object PercentUtils {
    // Turns a 0..100 percentage into a fraction; negative values give 0, values above 100 give 1.
    fun toFraction(value: Float, max: Float): Float {
        if (value < 0.0f) {
            return 0.0f
        }
        // Example: 25 gives 0.25 and 100 gives 1.
        return if (value > 100.0f) {
            1.0f
        } else value / 100.0f
    }
}
