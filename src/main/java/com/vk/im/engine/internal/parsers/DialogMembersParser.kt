/*
 * Converts a JSON array of chat member entries into a DialogMembersList, resolving each member id
 * and inviter id through MemberResolver and keeping the array order.
 */
package com.vk.im.engine.internal.parsers

import com.vk.im.engine.models.dialogs.DialogMember
import com.vk.im.engine.models.dialogs.DialogMembersList
import org.json.JSONArray

object DialogMembersParser {

    fun parseDialogMembers(jItems: JSONArray): DialogMembersList {
        val items = ArrayList<DialogMember>(jItems.length())
        for (i in 0 until jItems.length()) {
            val jItem = jItems.getJSONObject(i)
            // member_id is required, and a missing one throws a JSONException out of this method,
            // which has no catch. The other fields default to 0 or false.
            val memberId = jItem.getInt("member_id")
            val member = MemberResolver.resolve(memberId)
            // A missing invited_by is still passed to MemberResolver, as 0.
            val invitedById = jItem.optInt("invited_by", 0)
            val inviter = MemberResolver.resolve(invitedById)
            val joinDate = jItem.optLong("join_date", 0)
            val isAdmin = jItem.optBoolean("is_admin", false)
            val canKick = jItem.optBoolean("can_kick", false)
            items.add(DialogMember(member, inviter, joinDate, isAdmin, canKick))
        }
        return DialogMembersList(items)
    }

}
