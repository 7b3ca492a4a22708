package com.vk.discover

import io.reactivex.b.g
import sova.x.Counters
import sova.x.CountersLoader

/**
 * Ignores its value. Zeroes the menu badge before reloading counters.
 */
internal val ContainerResetAction = g<Any> {
    Counters.setMenuDiscoverBadge(0)
    CountersLoader.loadCounters()
}
