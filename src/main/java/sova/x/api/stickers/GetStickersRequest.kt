/*
 * Fetches favourite stickers with store.getFavoriteStickers and turns response.items into a list
 * of StickerItem, in the server's order.
 */
package sova.x.api.stickers

import com.vk.dto.stickers.StickerItem
import org.json.JSONObject
import sova.api.ApiRequest2

class GetStickersRequest : ApiRequest2<List<StickerItem>>("store.getFavoriteStickers") {
    override fun parse(response: JSONObject?): List<StickerItem> {
        // A missing response or items array makes the trailing !! throw; entries that aren't JSON
        // objects, or that yield null, are skipped.
        return response?.optJSONObject("response")?.optJSONArray("items")?.let {
            val stickers = ArrayList<StickerItem>()
            for (i in 0 until it.length()) {
                val sticker = it.optJSONObject(i)?.let {
                    StickerItem.fromJson(it)
                }
                if (sticker != null) {
                    stickers.add(sticker)
                }
            }
            stickers
        }!!
    }
}
