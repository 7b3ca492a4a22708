/*
 * Turns a JSON API response string into dialog or message models and fills a shared Profiles store
 * with the users, groups and emails sent with them. Both public entry points read the "response"
 * object and require its "items" array. They parse each item into the caller's output list in
 * order, then pass the optional profile arrays to one shared helper. Any JSONException along the
 * way is rethrown as VKApiIllegalResponseException, so callers only handle the API exception type.
 * Items are appended before profiles are read, so a failure in the profile arrays leaves the
 * output list already partly filled.
 */
package com.vk.im.engine.internal.parsers

import com.vk.im.api.exceptions.VKApiException
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.dialogs.DialogInfo
import com.vk.im.engine.models.messages.Msg
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ConversationsResponseParser {

    /**
     * Results go into the caller's list and Profiles rather than a return value; existing entries
     * are kept and new ones appended after them.
     */
    @Throws(VKApiException::class)
    fun parseDialogs(s: String, dialogs: MutableList<DialogInfo>, profiles: Profiles) {
        try {
            val root = JSONObject(s).getJSONObject("response")
            val array = root.getJSONArray("items")
            // The profiles, groups and emails keys are optional: optJSONArray gives null when a
            // key is absent, and the helper then skips that array.
            val profilesA = root.optJSONArray("profiles")
            val groupsA = root.optJSONArray("groups")
            val emailsA = root.optJSONArray("emails")

            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                dialogs.add(ConversationParser.parseConversation(o))
            }

            parseProfilesGroupsEmails(profilesA, groupsA, emailsA, profiles)
        } catch (ex: JSONException) {
            throw VKApiIllegalResponseException(ex)
        }
    }

    @Throws(VKApiException::class)
    fun parseMessages(s: String, msgOut: MutableList<Msg>, profiles: Profiles) {
        try {
            val root = JSONObject(s).getJSONObject("response")
            val array = root.getJSONArray("items")
            val profilesA = root.optJSONArray("profiles")
            val groupsA = root.optJSONArray("groups")
            val emailsA = root.optJSONArray("emails")

            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                msgOut.add(MessageListParser.parse(o))
            }

            parseProfilesGroupsEmails(profilesA, groupsA, emailsA, profiles)
        } catch (ex: JSONException) {
            throw VKApiIllegalResponseException(ex)
        }
    }

    /**
     * Each present array is read entry by entry, users first, then groups, then emails; a
     * non-object entry makes getJSONObject throw JSONException, which the calling method converts.
     */
    private fun parseProfilesGroupsEmails(profilesA: JSONArray?, groupsA: JSONArray?, emailsA: JSONArray?, profiles: Profiles) {
        if (profilesA != null) {
            for (i in 0 until profilesA.length()) {
                val o = profilesA.getJSONObject(i)
                profiles.addUser(ProfileParser.parse(o)) // TODO parse many instead one by one
            }
        }
        if (groupsA != null) {
            for (i in 0 until groupsA.length()) {
                val o = groupsA.getJSONObject(i)
                profiles.addGroup(GroupParser.parseGroup(o)) // TODO parse many instead one by one
            }
        }
        if (emailsA != null) {
            for (i in 0 until emailsA.length()) {
                val o = emailsA.getJSONObject(i)
                profiles.addEmail(EmailParser2.parseEmail(o)) // TODO parse many instead one by one
            }
        }
    }
}
