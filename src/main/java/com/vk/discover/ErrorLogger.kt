package com.vk.discover

import io.reactivex.functions.Consumer
import sova.app.utils.L

/**
 * Logs the error passed in, casting it to Throwable first.
 */
internal val ErrorLogger : Consumer<Any> = Consumer<Any> { error -> L.d(error as Throwable) }
