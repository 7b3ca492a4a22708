/*
 * Picks the conversion strategy whose listed values contain the experiment value, ignoring case,
 * or null when none match.
 */
package com.vk.dto.account.experiment

class VideoConversionExperiment(v: String) : Experiment(Experiment.Type.VIDEO_COMPRESSION_EXPERIMENT, v) {

    enum class ConversionStrategy(vararg val values: String) {
        CONVERSION_OFF("conversion_off_1", "conversion_off_2"),
        CONVERSION_OFF_FOR_WIFI("conversion_off_for_wifi_1", "conversion_off_for_wifi_2"),
        CONVERSION_ON("conversion_on_1", "conversion_on_2")
    }

    /**
     * Evaluated once at construction; for example, CONVERSION_ON_2 yields CONVERSION_ON.
     */
    val conversionStrategy: ConversionStrategy? =
        ConversionStrategy.values().firstOrNull {
            it.values.any { it.equals(other = v, ignoreCase = true) }
        }
}
