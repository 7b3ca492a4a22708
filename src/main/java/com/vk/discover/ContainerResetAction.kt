/*
 * Zeroes the Discover menu badge, then reloads counters, ignoring the emitted value.
 */
package com.vk.discover

import io.reactivex.functions.Consumer
import sova.x.Counters
import sova.x.CountersLoader

internal val ContainerResetAction = Consumer<Any> {
    Counters.setMenuDiscoverBadge(0)
    CountersLoader.loadCounters()
}
