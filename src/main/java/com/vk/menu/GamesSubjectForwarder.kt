/*
 * Pushes each list fetched by refreshGames into GamesMenuCache.gamesSubject, after an unchecked
 * cast.
 */
package com.vk.menu

import io.reactivex.functions.Consumer
import sova.x.data.ApiApplication

internal object GamesSubjectForwarder : Consumer<Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun accept(loadedGames: Any?) {
        GamesMenuCache.gamesSubject.onNext(loadedGames as List<ApiApplication>)
    }

}
