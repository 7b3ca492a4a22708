package com.vk.dto.newsfeed

import org.json.JSONObject
import sova.x.NewsEntry

/**
 * A suggestion in the news to write a post: its id, the post it offers to start from (text and attachments), if any,
 * and how the news show it: "fixed" as a row above the feed (SituationalSuggestHolder), "float" as a card over it
 * (FloatingPlaceholderView), with its image, title, action, the friends who wrote such posts and its colours.
 */
class SituationalSuggest(val id: Int, val post: NewsEntry?) {
    var type: String? = null
    var image: Image? = null
    var title: String? = null
    var actionText: String? = null
    var friendsPhotos: List<String>? = null
    var friendsText: String? = null
    var style: Style? = null

    /** The suggest's picture; a round one is a person's photo. */
    class Image(val url: String?, val isRound: Boolean)

    /** The colours of a floating suggest. */
    class Style(val titleColor: Int, val actionColor: Int, val backgroundColor: Int, val closeButtonColor: Int)

    companion object {
        /**
         * A suggest of the news answer ("situational_suggest": id, type, title, action_text, image {url, is_round},
         * friends {photos, text}, style {title_color, action_color, background_color, close_button_color} as #rrggbb,
         * post {text} to start from).
         */
        @JvmStatic
        fun parse(json: JSONObject): SituationalSuggest {
            val post = json.optJSONObject("post")?.let { NewsEntry(it, "situational_suggest", null) }
            return SituationalSuggest(json.optInt("id"), post).apply {
                type = json.optString("type", null)
                title = json.optString("title", null)
                actionText = json.optString("action_text", null)
                image = json.optJSONObject("image")?.let { Image(it.optString("url", null), it.optInt("is_round") == 1) }
                json.optJSONObject("friends")?.let { friends ->
                    val photos = friends.optJSONArray("photos")
                    friendsPhotos = (0 until (photos?.length() ?: 0)).map { photos!!.optString(it) }
                    friendsText = friends.optString("text", null)
                }
                style = json.optJSONObject("style")?.let {
                    Style(color(it, "title_color"), color(it, "action_color"), color(it, "background_color"), color(it, "close_button_color"))
                }
            }
        }

        private fun color(json: JSONObject, key: String): Int = android.graphics.Color.parseColor(json.optString(key, "#000000"))
    }
}
