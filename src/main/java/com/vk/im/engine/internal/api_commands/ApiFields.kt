/*
 * Holds comma-separated profile field lists for API requests. Each literal has all whitespace
 * stripped by the regex, so line breaks and indentation vanish and userFields reads
 * "first_name,first_name_acc,last_name,...,is_service".
 */
package com.vk.im.engine.internal.api_commands

internal class ApiFields {

    companion object {

        val userFields = """
            first_name,first_name_acc,last_name,last_name_acc,
            photo_50,photo_100,photo_200,photo_400,sex,verified,domain,blacklisted,blacklisted_by_me,
            online,online_mobile,online_vk_mobile,last_seen,can_call,is_service
            """.replace(Regex("\\s"), "")

        private val shortUserFields = """
            first_name,last_name,
            photo_50,photo_100,photo_200,sex,verified,domain,blacklisted,blacklisted_by_me
            """.replace(Regex("\\s"), "")

        val verifiedFields = """
            verified
            """.replace(Regex("\\s"), "")

    }
}
