/*
 * Carries the fields of a ban response: fromJson builds it from a JSON object, and it is written
 * to and read back from a Serializer stream as five strings.
 */
package com.vk.dto.account

import com.vk.core.serialize.Serializer
import org.json.JSONObject

data class BanInfo(
        val memberName: String? = null,
        val message: String? = null,
        val accessToken: String? = null,
        val secret: String? = null,
        val restoreUrl: String? = null
): Serializer.StreamParcelableAdapter() {

    /**
     * Writes the five strings in a fixed order; createFromSerializer reads them back by position
     * in the same order, so adding or reordering a field must change both.
     */
    override fun serializeTo(serializer: Serializer) {
        with(serializer) {
            writeString(memberName)
            writeString(message)
            writeString(accessToken)
            writeString(secret)
            writeString(restoreUrl)
        }
    }

    companion object {
        /**
         * optString yields an empty string for a missing key, so fields built here are never null,
         * unlike the constructor defaults.
         */
        @JvmStatic
        fun fromJson(json: JSONObject) = BanInfo(
                memberName = json.optString("member_name"),
                message = json.optString("message"),
                accessToken = json.optString("access_token"),
                secret = json.optString("secret"),
                restoreUrl = json.optString("restore_url")
        )

        @JvmField
        val CREATOR: Serializer.Creator<BanInfo> = object: Serializer.CreatorAdapter<BanInfo>() {
            override fun createFromSerializer(s: Serializer) = BanInfo(
                    s.readString(),
                    s.readString(),
                    s.readString(),
                    s.readString(),
                    s.readString()
            )

            override fun newArray(size: Int): Array<BanInfo?> = arrayOfNulls(size)
        }
    }
}
