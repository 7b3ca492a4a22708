/*
 * Creates a new chat with the given users through the messages.createChat API method and returns
 * the integer in the response. If no name is given, the title is built from the cached first names
 * of up to three users other than the current member, joined by the default ", " separator. For
 * example, cached users 1, 2, 3 and 4, with member 1, give the names of 2, 3 and 4.
 */
package com.vk.im.engine.commands.chats

import com.vk.core.extensions.values
import com.vk.im.api.CachedRequest
import com.vk.im.api.ResponseParser
import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.users.UsersGetByIdCmd
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.users.UserNameCase
import com.vk.im.engine.utils.JoinUtils
import com.vk.im.engine.utils.collection.IntCollections
import org.json.JSONObject

class NewChatCreateCmd(private val chatName: CharSequence, private val userIds: List<Int>) : BaseCommand<Int>() {
    @Throws(Exception::class)
    override fun execute(env: EngineApi): Int {
        // Users are read only from the cache, so users who are not cached add no name to a
        // generated title.
        val users = env.executeBlocking(this, UsersGetByIdCmd(IntCollections.fromCollection(userIds), Source.CACHE))
        var title = chatName
        if (title.isEmpty()) {
            title = users.cached.values()      // SparseArray<User>
                    .asSequence()
                    .filter { it.id != env.member.id }
                    .take(3)
                    .map { it.getFirstName(UserNameCase.NOM) }
                    .joinToString()
        }
        val r = CachedRequest.Builder()
                .withPath("messages.createChat")
                .withParam("user_ids", JoinUtils.join(userIds, ","))
                .withObjectParam("title", title)
                .withBaseUrl("5.83")
                .setCacheable(true)
                .build()
        return env.getApiConfig().execute(r, IntResponseParser)
    }

    private object IntResponseParser : ResponseParser<Int> {
        @Throws(Exception::class)
        override fun parse(s: String): Int {
            // getInt throws a JSONException if "response" is missing or not a number.
            return JSONObject(s).getInt("response")
        }
    }

    override fun toString(): String {
        return "NewChatCreateCmd(chatName=$chatName, userIds=$userIds)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing classes rather than using an is-check means a subclass instance never equals
        // this one.
        if (javaClass != other?.javaClass) return false
        other as NewChatCreateCmd
        if (chatName != other.chatName) return false
        if (userIds != other.userIds) return false
        return true
    }

    override fun hashCode(): Int {
        var result = chatName.hashCode()
        result = 31 * result + userIds.hashCode()
        return result
    }
}
