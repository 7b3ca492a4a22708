/*
 * Pushes each apps list that loadApps delivers into MenuAppsCache.appsSubject, after an unchecked
 * cast.
 */
package com.vk.menu

import io.reactivex.functions.Consumer
import sova.x.data.ApiApplication

internal object MenuAppsForwarder : Consumer<Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun accept(apps: Any?) {
        MenuAppsCache.appsSubject.onNext(apps as List<ApiApplication>)
    }

}
