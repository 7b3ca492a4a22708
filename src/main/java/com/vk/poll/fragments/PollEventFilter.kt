package com.vk.poll.fragments

import com.vk.poll.views.PollFilterDialog
import io.reactivex.b.k

/**
 * Passes only filter events, so subscribers may cast without checking.
 */
internal object PollEventFilter : k<Any> {
	override fun a(t: Any): Boolean {
		return t is PollFilterDialog.FilterEvent
	}
}
