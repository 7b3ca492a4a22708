/*
 * Fetches up to 50 conversations for a blank query in PEERS mode and stores them through
 * MsgSearchSaveCmd, waiting for the save. A shared volatile flag marks a load in progress, and
 * MsgSearchExtCmd checks it before queueing another.
 */
package com.vk.im.engine.commands.messages

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.internal.api_commands.messages.SearchCommand
import com.vk.im.engine.models.SearchMode

class MsgSearchLoadHintsCmd : BaseCommand<Unit>() {

    companion object {
        @Volatile
        private var loading = false

        @JvmStatic
        fun isLoading() = loading
    }

    override fun execute(env: EngineApi) {
        loading = true
        try {
            val result = SearchCommand(" ", SearchMode.PEERS, 50, fullResult = true).execute(env.apiConfig)
            env.executeBlocking(this, MsgSearchSaveCmd(result))
        } finally {
            // This runs in finally, so a failed request or save still clears the flag.
            loading = false
        }
    }

    override fun hashCode(): Int {
        return toString().hashCode()
    }

    /**
     * Any two instances are equal, and hashCode comes from a constant string.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        return true
    }

    override fun toString(): String {
        return "MsgSearchLoadHintsCmd()"
    }
}
