/*
 * Background task that turns on or off whether messages from one group are received, then records
 * the result locally. Builder collects groupId, the wanted flag and lastMsgId, and init validates
 * and copies them. execute sends an allow or deny API command, then stores the flag, lastMsgId and
 * a key-value entry. onReject stores only lastMsgId and that entry.
 */
package com.vk.im.engine.internal.bg_tasks.tasks.groups

import com.vk.im.api.ApiRequest
import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.IdValidator
import com.vk.im.engine.internal.WorkerTags
import com.vk.im.engine.internal.api_commands.messages.AllowMessagesFromGroupApiCmd
import com.vk.im.engine.internal.api_commands.messages.DenyMessagesFromGroupApiCmd
import com.vk.im.engine.internal.bg_tasks.BgTask

/**
 * Внимание! Не использовать API команды в качестве параметра таски.
 * Следует использовать встроенные типы.
 */
class GroupMsgReceiveEnabledChangeTask private constructor(b: Builder) : BgTask() {
    val groupId: Int
    val isReceiveEnabled: Boolean
    val lastMsgId: Int
    /**
     * The task type is derived from groupId, so each group gets its own tag.
     */
    override fun getTaskType(): String = WorkerTags.groupsMsgReceiveEnabledTag(groupId)

    public override fun onReject(engine: EngineApi, cause: Throwable) {
        engine.getStorage().groupsDelegate.putLastMsgId(groupId, lastMsgId)
        engine.storage.keyValueDelegate.putInt(TAG, groupId)
    }

    public override fun execute(engine: EngineApi) {
        val apiExecutor = engine.apiConfig
        val storage = engine.getStorage()
        val cmd: ApiRequest<Boolean>
        // true selects the allow command and false the deny command; both are built for the same
        // groupId with setAwaitNetwork(true).
        cmd = if (isReceiveEnabled) {
            AllowMessagesFromGroupApiCmd.Builder()
                    .setGroupId(groupId)
                    .setAwaitNetwork(true)
                    .build()
        } else {
            DenyMessagesFromGroupApiCmd.Builder()
                    .setGroupId(groupId)
                    .setAwaitNetwork(true)
                    .build()
        }
        // Storage is written only after this call returns; if it throws, none of the three writes
        // below happen.
        cmd.execute(apiExecutor)
        storage.groupsDelegate.putMsgReceiveEnabled(groupId, isReceiveEnabled)
        storage.groupsDelegate.putLastMsgId(groupId, lastMsgId)
        engine.storage.keyValueDelegate.putInt(TAG, groupId)
    }

    override fun toString(): String {
        return "GroupsMsgReceiveEnabledChangeBgTask(" +
                "groupId=" + groupId +
                ')'
    }

    /**
     * Defaults are groupId 0, isReceiveEnabled false and lastMsgId 0. The setters return the
     * builder for chaining and are the only way to change its properties.
     */
    class Builder {
        var groupId = 0
            private set
        var isReceiveEnabled = false
            private set
        var lastMsgId = 0
            private set
        fun setGroupId(groupId: Int): Builder {
            this.groupId = groupId
            return this
        }

        fun setIsReceiveEnabled(isReceiveEnabled: Boolean): Builder {
            this.isReceiveEnabled = isReceiveEnabled
            return this
        }

        fun setLastMsgId(lastMsgId: Int): Builder {
            this.lastMsgId = lastMsgId
            return this
        }

        fun build(): GroupMsgReceiveEnabledChangeTask {
            return GroupMsgReceiveEnabledChangeTask(this)
        }

    }

    companion object {
        private const val TAG = "a"
    }

    /**
     * require throws IllegalArgumentException, with the bad id in the message, when
     * IdValidator.isValidGroupId rejects it, so build() never returns a task with such an id.
     */
    init {
        require(IdValidator.isValidGroupId(b.groupId)) { "Illegal groupId value: " + b.groupId }
        groupId = b.groupId
        isReceiveEnabled = b.isReceiveEnabled
        lastMsgId = b.lastMsgId
    }
}
