/*
 * Rebuilds adapter section 2 from the games list: a header flagged 3, each game flagged 1 and the
 * last game re-flagged 4. An empty list adds no rows, so the old section is simply cleared.
 */
package com.vk.menu

import io.reactivex.functions.Consumer
import sova.x.data.ApiApplication

internal class GamesConsumer(private val fragment: MenuFragment) : Consumer<List<ApiApplication>> {

    override fun accept(response: List<ApiApplication>) {
        val games = ArrayList<MenuViewItem>()
        if (!response.isEmpty()) {
            val header = MenuViewItem(5, 0, null)
            header.position = 3
            games.add(header)
        }
        for (item in response) {
            val game = MenuViewItem(4, 0, item)
            game.position = 1
            games.add(game)
        }
        val last = games.lastOrNull()
        if (last != null) {
            last.position = 4
        }
        fragment.adapter?.removeSection(2)
        fragment.adapter?.addSection(2, games)
    }
}
