/*
 * Maps five boolean flags of a chat JSON object into ChatRestrictions, each read with optBoolean
 * so an absent or non-boolean key yields false instead of throwing.
 */
package com.vk.im.engine.internal.parsers

import com.vk.im.engine.models.dialogs.ChatRestrictions
import org.json.JSONObject

object ChatRestrictionsParser {

    @JvmStatic
    fun parse(response: JSONObject): ChatRestrictions {
        return ChatRestrictions(
                response.optBoolean("only_admins_invite",false),
                response.optBoolean("only_admins_kick",false),
                response.optBoolean("only_admins_edit_pin",false),
                response.optBoolean("only_admins_edit_info",false),
                response.optBoolean("admins_promote_users",false))
    }
}
