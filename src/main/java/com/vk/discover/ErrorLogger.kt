package com.vk.discover

import io.reactivex.b.g
import sova.app.utils.L

/**
 * Casts to Throwable, so it only fits error slots. Any other value throws ClassCastException.
 */
internal val ErrorLogger : g<Any> = g<Any> { error -> L.d(error as Throwable) }
