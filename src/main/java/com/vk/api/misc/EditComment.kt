/*
 * Builds a market comment edit request whose comment id is set through a chainable setter; any
 * reply parses to a placeholder object.
 */
package com.vk.api.misc

import org.json.JSONObject
import sova.api.ApiRequest2

class EditComment : ApiRequest2<Any?>("market.editComment") {

    override fun parseResponse(json: JSONObject?): Any? {
        return Any()
    }

    fun withCommentId(commentId: Int): EditComment {
        param("comment_id", commentId)
        return this
    }
}
