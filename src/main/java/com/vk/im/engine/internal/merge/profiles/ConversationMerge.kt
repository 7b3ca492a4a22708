/*
 * Stores the users, emails and groups of a Profiles object in one storage transaction and returns
 * that same Profiles object. doMap runs ConversationMergeTask, which calls UserMerge, EmailMerge
 * and GroupMerge in that order.
 */
package com.vk.im.engine.internal.merge.profiles

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.merge.Transformer
import com.vk.im.engine.internal.merge.emails.EmailMerge
import com.vk.im.engine.internal.merge.groups.GroupMerge
import com.vk.im.engine.internal.merge.users.UserMerge
import com.vk.im.engine.internal.storage.EngineStorage
import com.vk.im.engine.internal.storage.Query

class ConversationMerge(private val conversation: com.vk.im.engine.models.Profiles, private val mode: Int, private val time: Long) : Transformer<com.vk.im.engine.models.Profiles>() {

    override fun doMap(env: EngineApi): com.vk.im.engine.models.Profiles {
        env.storage.runInTransaction(ConversationMergeTask(env))
        return conversation
    }

    private inner class ConversationMergeTask constructor(private val env: EngineApi) : Query<Unit> {

        override fun run(storage: EngineStorage) {
            // Users and groups receive the same time as their syncTime, while emails are stored as
            // they are. A non-positive user or group id throws from inside the transaction.
            UserMerge(conversation.users, time).map(env)
            EmailMerge(conversation.emails).map(env)
            GroupMerge(conversation.groups, time).map(env)
        }
    }
}
