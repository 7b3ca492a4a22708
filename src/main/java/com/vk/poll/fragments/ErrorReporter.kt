package com.vk.poll.fragments

import com.vk.extensions.showError
import io.reactivex.b.g
import sova.api.APIException

/**
 * Reports failures of paginator result loads to the user.
 */
internal object ErrorReporter : g<Throwable> {
	override fun a(t: Throwable) {
		// 253 is shown by the list's error view instead
		if (t !is APIException || t.code != 253) {
			showError(t)
		}
	}

}
