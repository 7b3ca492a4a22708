/*
 * Maps JSON email objects to Email models. parseEmails hands each array element, in order, to
 * parseEmail, which turns a missing id or address into VKApiIllegalResponseException.
 */
package com.vk.im.engine.internal.parsers

import com.vk.im.api.exceptions.VKApiException
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import com.vk.im.engine.models.emails.Email
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object EmailParser2 {

    @Throws(VKApiException::class)
    fun parseEmails(array: JSONArray): List<Email> {
        // Presized to the array length, and the output keeps array order.
        val result = ArrayList<Email>(array.length())
        for (i in 0 until array.length()) {
            // getJSONObject sits outside parseEmail's try, so a non-object element throws a raw
            // JSONException here.
            val jo = array.getJSONObject(i)
            result += parseEmail(jo)
        }
        return result
    }

    @Throws(VKApiException::class)
    fun parseEmail(json: JSONObject): Email {
        try {
            return Email(
                id = json.getInt("id"),
                email = json.getString("address")
            )
        } catch (e: JSONException) {
            throw VKApiIllegalResponseException(e)
        }
    }
}
