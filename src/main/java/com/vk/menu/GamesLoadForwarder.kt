/*
 * Pushes each games list that loadGames delivers into GamesMenuCache.gamesSubject, after an
 * unchecked cast.
 */
package com.vk.menu

import io.reactivex.functions.Consumer
import sova.x.data.ApiApplication

internal object GamesLoadForwarder : Consumer<Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun accept(loadedGames: Any?) {
        GamesMenuCache.gamesSubject.onNext(loadedGames as List<ApiApplication>)
    }

}
