package com.vk.poll.fragments

import com.vk.extensions.showError
import io.reactivex.functions.Consumer
import sova.api.APIException

/**
 * Reports failures of paginator result loads to the user.
 */
internal object ErrorReporter : Consumer<Throwable> {
	override fun accept(t: Throwable) {
		// 253 is shown by the list's error view instead
		if (t !is APIException || t.code != 253) {
			t.showError()
		}
	}

}
