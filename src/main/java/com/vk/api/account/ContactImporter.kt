package com.vk.api.account

import com.vk.dto.Contact
import org.json.JSONArray
import org.json.JSONObject
import sova.api.ApiRequest2
import sova.api.ErrorMessages
import sova.x.RequestUserProfile

/**
 * Looks up the users behind the contacts of an outside service ("phone", "email", "twitter" ...): [userId] is the
 * user's own id there. The answer holds the users found (to add) and, with [enableOther], the others.
 */
class ContactImporter(service: String, contacts: List<Contact>, userId: String?, enableOther: Boolean)
    : ApiRequest2<ContactImporter.ContactImportResult>("account.lookupContacts") {

    init {
        param("service", service)
        param("contacts", contacts.flatMap { it.values }.joinToString(","))
        if (!userId.isNullOrEmpty()) {
            param("mycontact", userId)
        }
        param("return_all", if (enableOther) 1 else 0)
        param("fields", "photo_100,verified,is_friend,common_count")
    }

    override fun parseResponse(json: JSONObject): Any {
        val response = json.getJSONObject("response")
        return ContactImportResult(profiles(response.optJSONArray("found")), profiles(response.optJSONArray("other")))
    }

    private fun profiles(array: JSONArray?): List<RequestUserProfile> {
        val list = ArrayList<RequestUserProfile>()
        if (array != null) {
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let { list.add(RequestUserProfile(it)) }
            }
        }
        return list
    }

    class ContactImportResult(val requests: List<RequestUserProfile>, val others: List<RequestUserProfile>)

    /** The contacts that account.importContacts takes: per contact, the salted hashes of its values, never the values. */
    object ContactEncoder {
        fun encode(ownerId: String, contacts: List<Contact>, salt: String): JSONArray {
            val result = JSONArray()
            for (contact in contacts) {
                result.put(JSONArray(contact.values.map { ErrorMessages.md5(salt + ownerId + it) }))
            }
            return result
        }
    }
}
