package com.vk.discover

import io.reactivex.functions.Consumer
import sova.app.utils.L

/**
 * Logs a failed load error, casting it to Throwable first.
 */
internal val LoadErrorLogger : Consumer<Any> = Consumer<Any> { error -> L.d(error as Throwable) }
