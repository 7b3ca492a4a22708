/*
 * Turns entity maps and id lookups into update events for dialogs, users, emails and groups, and
 * hands them to the engine's dispatch. The post methods wrap data the caller already holds. The
 * get and dispatch methods first run a command through executeBlocking, so the caller waits for
 * the result before an event is built or sent. Every engine call passes this dispatcher as the
 * first argument, and the caller's sender travels inside the event.
 */
package com.vk.im.engine.internal

import android.util.SparseArray
import com.vk.core.extensions.isNotEmpty
import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.users.UsersGetByIdCmd
import com.vk.im.engine.commands.dialogs.DialogsLoadParams
import com.vk.im.engine.commands.dialogs.GetDialogCmd
import com.vk.im.engine.commands.groups.GroupsGetByIdCmd
import com.vk.im.engine.event.EngineEvent
import com.vk.im.engine.event.OnDialogUpdateEvent
import com.vk.im.engine.event.OnEmailUpdateEvent
import com.vk.im.engine.event.OnGroupUpdateEvent
import com.vk.im.engine.event.OnUserUpdateEvent
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.emails.Email
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.models.users.User
import com.vk.im.engine.utils.collection.IntCollection
import com.vk.im.engine.utils.collection.IntCollections

class CacheDispatcher(private val engine: EngineApi) {

    fun postDialogs(sender: Any, event: EntityIntMap<Dialog>) {
        engine.dispatch(this, OnDialogUpdateEvent(sender, event))
    }

    /**
     * Builds the event without dispatching it; dispatchDialogs is the path that sends it. The load
     * command must finish before this returns.
     */
    fun getDialogs(sender: Any, dialogIds: IntCollection): EngineEvent {
        val params = DialogsLoadParams(dialogIds = dialogIds)
        val cmd = GetDialogCmd(params)
        val profileList = engine.executeBlocking(this, cmd)
        return OnDialogUpdateEvent(sender, profileList)
    }

    /**
     * Wraps the single id in a one-element collection so it goes through the same
     * load-and-dispatch path as a batch.
     */
    fun dispatchDialog(sender: Any, dialogId: Int) {
        dispatchDialogs(sender, IntCollections.of(dialogId))
    }

    fun dispatchDialogs(sender: Any, dialogIds: IntCollection) {
        val event = getDialogs(sender, dialogIds)
        engine.dispatch(this, event)
    }

    /**
     * Reads users by id from the cache source and returns the event rather than dispatching it.
     * Command failures propagate to the caller as declared.
     */
    @Throws(Exception::class)
    fun getUsers(sender: Any, dialogIds: IntCollection): EngineEvent {
        val cmd = UsersGetByIdCmd(dialogIds, Source.CACHE)
        val userList = engine.executeBlocking(this, cmd)
        return OnUserUpdateEvent(sender, userList)
    }

    /**
     * An empty array produces no event, unlike postUserList, which dispatches whatever map it
     * gets.
     */
    fun postUserArray(sender: Any, event: SparseArray<User>) {
        if (event.isNotEmpty()) {
            engine.dispatch(this, OnUserUpdateEvent(sender, EntityIntMap(event)))
        }
    }

    fun postUserList(sender: Any, event: EntityIntMap<User>) {
        engine.dispatch(this, OnUserUpdateEvent(sender, event))
    }

    fun postEmails(sender: Any, event: EntityIntMap<Email>) {
        engine.dispatch(this, OnEmailUpdateEvent(sender, event))
    }

    /**
     * Loads the one group from the cache source and dispatches it at once, with no emptiness check
     * on the result.
     */
    fun dispatchGroup(sender: Any, groupId: Int) {
        val groupIds = IntCollections.of(groupId)
        val cmd = GroupsGetByIdCmd(groupIds, Source.CACHE)
        val groupList = engine.executeBlocking(this, cmd)
        engine.dispatch(this, OnGroupUpdateEvent(sender, groupList))
    }

    /**
     * Same empty check as postUserArray: nothing is sent for an empty array.
     */
    fun postGroupArray(sender: Any, event: SparseArray<Group>) {
        if (event.isNotEmpty()) {
            engine.dispatch(this, OnGroupUpdateEvent(sender, EntityIntMap(event)))
        }
    }

    fun postGroupList(sender: Any, event: EntityIntMap<Group>) {
        engine.dispatch(this, OnGroupUpdateEvent(sender, event))
    }

    /**
     * Order is emails, then users. Emails are skipped when empty, while users are always
     * dispatched (Profiles carries no dialogs).
     */
    fun postAll(sender: Any, profiles: Profiles) {
        if (profiles.emails.isNotEmpty()) {
            engine.dispatch(this, OnEmailUpdateEvent(sender, EntityIntMap(profiles.emails)))
        }
        postUserList(sender, EntityIntMap(profiles.users))
    }
}
