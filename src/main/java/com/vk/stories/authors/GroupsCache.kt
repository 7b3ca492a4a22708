/*
 * Holds the story groups list in a process-wide singleton for ten minutes and shares one in-flight
 * request among callers. Both prefetch and getGroups reuse the pending request, and fetchGroups
 * records the result and clears the pending marker.
 */
package com.vk.stories.authors

import com.vk.api.account.StoryGroupsRequest
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import sova.api.Group
import sova.app.utils.L

object GroupsCache {

    private var cachedGroups: List<Group>? = null
    private var cachedAt: Long = 0
    private var pendingRequest: Observable<List<Group>>? = null

    fun prefetch() {
        if (!isCacheValid() && pendingRequest == null) {
            fetchGroups()
        }
    }

    fun getGroups(): io.reactivex.Observable<List<Group>> {
        if (isCacheValid()) {
            return io.reactivex.Observable.just(cachedGroups)
        } else {
            cachedGroups = null
            cachedAt = 0
        }

        return pendingRequest ?: fetchGroups()
    }

    private fun fetchGroups(): io.reactivex.Observable<List<Group>> {
        val request = StoryGroupsRequest()
                .toObservable()
                .map { it as List<Group> }
                .doOnNext {
                    cachedGroups = it
                    cachedAt = System.currentTimeMillis()
                    pendingRequest = null
                }
                .doOnError {
                    // Clearing the marker on failure lets the next call start a fresh request.
                    pendingRequest = null
                }
                .replay(1)
                .autoConnect(1)
        pendingRequest = request

        request.subscribe({ }, { L.d(it) })
        return request
    }

    private fun isCacheValid(): Boolean {
        // Ten minutes is 600000 ms. A list cached at 1000000 and read at 1500000 gives 500000, so
        // it is still valid.
        return cachedGroups != null && System.currentTimeMillis() - cachedAt < TimeUnit.MINUTES.toMillis(10)
    }
}
