/*
 * Lets only filter-dialog events through, so subscribers can cast them safely.
 */
package com.vk.poll.fragments

import com.vk.poll.views.PollFilterDialog
import io.reactivex.functions.Predicate

internal object PollEventFilter : Predicate<Any> {
	override fun test(t: Any): Boolean {
		return t is PollFilterDialog.FilterEvent
	}
}
