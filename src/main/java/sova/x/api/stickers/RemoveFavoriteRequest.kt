/*
 * Builds store.removeStickersFromFavorite for one sticker, sent as sticker_ids.
 */
package sova.x.api.stickers

import sova.api.ApiRequest

class RemoveFavoriteRequest(stickerId: Int) : ApiRequest<Any>("store.removeStickersFromFavorite") {
    init {
        param("sticker_ids", stickerId)
    }
}
