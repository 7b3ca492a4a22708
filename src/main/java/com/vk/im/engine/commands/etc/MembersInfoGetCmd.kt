/*
 * Resolves profile info for the users, emails and groups named in the args. It runs one by-id
 * command for each non-empty id kind on ImExecutors.scheduler, so the lookups can overlap. It then
 * blocks until all three finish and packs the results into a ProfilesInfo. An empty id kind gets
 * an empty map without running a command. Equality and hashing delegate to the args.
 */
package com.vk.im.engine.commands.etc

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.Command
import com.vk.im.engine.commands.emails.EmailsGetByIdCmd
import com.vk.im.engine.commands.groups.GroupsGetByIdCmd
import com.vk.im.engine.commands.users.UsersGetByIdCmd
import com.vk.im.engine.concurrent.ImExecutors
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.emails.Email
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.models.users.User
import io.reactivex.Single
import io.reactivex.functions.Function3

class MembersInfoGetCmd(
    private val args: MembersInfoGetArgs
) : BaseCommand<ProfilesInfo>() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MembersInfoGetCmd) return false
        return this.args == other.args
    }

    override fun hashCode(): Int {
        return args.hashCode()
    }

    override fun toString(): String {
        return "MembersInfoGetCmd(args=$args)"
    }

    override fun execute(engine: EngineApi): ProfilesInfo {
        val usersSingle: Single<EntityIntMap<User>>
        val users = args.ids.users()
        // With no user ids, no command runs and an empty map of capacity 0 stands in. This means
        // zip always gets three sources.
        if (!users.isEmpty()) {
            val cmd = UsersGetByIdCmd(users, args.source, args.isAwaitNetwork, args.payload)
            usersSingle = runAsync(cmd, engine)
        } else {
            usersSingle = Single.just(EntityIntMap<User>(0))
        }
        val emailsSingle: Single<EntityIntMap<Email>>
        val emails = args.ids.emails()
        if (!emails.isEmpty()) {
            val cmd = EmailsGetByIdCmd(emails, args.source, args.isAwaitNetwork, args.payload)
            emailsSingle = runAsync(cmd, engine)
        } else {
            emailsSingle = Single.just(EntityIntMap<Email>(0))
        }
        val groupsSingle: Single<EntityIntMap<Group>>
        val groups = args.ids.groups()
        if (!groups.isEmpty()) {
            val cmd = GroupsGetByIdCmd(groups, args.source, args.isAwaitNetwork, args.payload)
            groupsSingle = runAsync(cmd, engine)
        } else {
            groupsSingle = Single.just(EntityIntMap<Group>(0))
        }
        // zip subscribes to all three Singles, and blockingGet holds the calling thread until
        // every one succeeds. If any lookup fails, the wait ends and that error is thrown here.
        return Single.zip(usersSingle, emailsSingle, groupsSingle, MembersCombiner()).blockingGet()
    }

    /**
     * Places the three maps into ProfilesInfo in user, email, group order, matching the order of
     * the zip arguments.
     */
    private class MembersCombiner : Function3<EntityIntMap<User>, EntityIntMap<Email>, EntityIntMap<Group>, ProfilesInfo> {
        override fun apply(users: EntityIntMap<User>, emails: EntityIntMap<Email>, groups: EntityIntMap<Group>): ProfilesInfo {
            return ProfilesInfo(users, emails, groups)
        }
    }

    companion object {
        /**
         * Single.create is lazy: the command runs only when zip subscribes, and then on a
         * scheduler thread. Any Exception from executeBlocking goes to onError instead of escaping
         * the thread.
         */
        private fun <T : Any> runAsync(cmd: Command<T>, engine: EngineApi): Single<T> {
            return Single.create<T> { emitter ->
                try {
                    val result = engine.executeBlocking<T>(cmd, cmd)
                    emitter.onSuccess(result)
                } catch (e: Exception) {
                    emitter.onError(e)
                }
            }.subscribeOn(ImExecutors.scheduler)
        }
    }
}
