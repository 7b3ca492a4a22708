package com.vk.discover

import io.reactivex.b.g
import sova.app.utils.L

/**
 * Same cast as ErrorLogger. Used for failures of the mark-as-viewed request.
 */
internal val LoadErrorLogger : g<Any> = g<Any> { error -> L.d(error as Throwable) }
