/*
 * Builds a comment-creation API request for one of five item kinds. The factory maps a short kind
 * string to an API method name, and the constructor then uses the factory's lookup helpers to pick
 * the owner and item parameter names and values. The constructor is private, so callers go through
 * FACTORY.create, which returns null for an unrecognized kind.
 */
package com.vk.api.comments

import sova.api.ApiRequest

class CommentRequest private constructor(method: String, ownerId: Int, itemId: Int, message: String, replyToCommentId: Int) :
    ApiRequest<Any>(method) {

    class CommentRequestFactory {

        fun create(method: String?, ownerId: Int, itemId: Int, message: String, replyToCommentId: Int): CommentRequest? {
            // For example, "topic_comment" becomes "board.createComment"; null or any unlisted
            // string gives null.
            val parsedMethod = when (method) {
                "photo_comment" -> "photos.createComment"
                "video_comment" -> "video.createComment"
                "market_comment" -> "market.createComment"
                "topic_comment" -> "board.createComment"
                "comment" -> "wall.createComment"
                else -> null
            }
            // Every mapped name is non-empty, so this check only rejects the null from an
            // unmatched kind.
            if (!parsedMethod.isNullOrEmpty()) {
                return CommentRequest(parsedMethod!!, ownerId, itemId, message, replyToCommentId)
            }
            return null
        }

        /**
         * Board comments are addressed by group_id; every other method sends owner_id.
         */
        fun ownerParamName(method: String) : String {
            return when (method) {
                "board.createComment" -> "group_id"
                else -> "owner_id"
            }
        }

        /**
         * For board comments the sign of the id is flipped, e.g. ownerId -42 is sent as group_id
         * 42; other methods send it unchanged.
         */
        fun ownerValue(method: String, ownerId: Int) : Int {
            return when (method) {
                "board.createComment" -> ownerId * -1
                else -> ownerId
            }
        }

        fun itemParamName(method: String): String? {
            return when (method) {
                "photos.createComment" -> "photo_id"
                "video.createComment" -> "video_id"
                "market.createComment" -> "item_id"
                "board.createComment" -> "topic_id"
                "wall.createComment" -> "post_id"
                else -> null
            }
        }
    }

    companion object {
        val FACTORY = CommentRequestFactory()
    }

    init {
        addParam("message", message)
        addParam("reply_to_comment", replyToCommentId)
        addParam(FACTORY.ownerParamName(method), FACTORY.ownerValue(method, ownerId))
        // All five mapped methods have an item parameter; the let skips itemId only for an
        // unlisted method name.
        FACTORY.itemParamName(method)?.let { addParam(it, itemId) }
    }
}
