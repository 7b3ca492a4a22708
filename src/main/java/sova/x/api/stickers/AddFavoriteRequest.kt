/*
 * Builds store.addStickersToFavorite for one sticker, sent as sticker_ids.
 */
package sova.x.api.stickers

import sova.api.ApiRequest

class AddFavoriteRequest(stickerId: Int) : ApiRequest<Any>("store.addStickersToFavorite") {
    init {
        param("sticker_ids", stickerId)
    }
}
