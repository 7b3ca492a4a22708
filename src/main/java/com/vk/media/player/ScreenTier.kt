package com.vk.media.player

import android.content.Context
import kotlin.math.max

object ScreenTier {

	// Maps the longest side of the display to a tier from 3 to 8
	@JvmStatic
	fun getTier(context: Context): Int {
		val metrics = context.resources.displayMetrics
		// Taking the larger side keeps the tier the same in both orientations; 1080x1920 gives
		// 1920, tier 7.
		val longestSide = max(metrics.widthPixels, metrics.heightPixels)

		return when {
			longestSide >= 2160 -> 8
			longestSide >= 1440 -> 7
			longestSide >= 1024 -> 6
			longestSide >= 800 -> 5
			longestSide >= 480 -> 4
			else -> 3
		}
	}
}
