/*
 * Reads an email contact's id and first_name from a JSON object into an Email. Any missing or
 * mistyped field is rethrown as VKApiIllegalResponseException.
 */
package com.vk.im.engine.internal.parsers;

import com.vk.im.api.exceptions.VKApiException;
import com.vk.im.api.exceptions.VKApiIllegalResponseException;
import com.vk.im.engine.models.emails.Email;

import org.json.JSONException;
import org.json.JSONObject;

public final class EmailParser {

    public static Email parse(JSONObject json) throws VKApiException {
        try {
            return new Email(json.getInt("id"), json.getString("first_name"));
        } catch (JSONException e) {
            throw new VKApiIllegalResponseException(e);
        }
    }
}
