/*
 * Opens member pickers and profile screens for the IM UI. Users and groups both open
 * BaseProfileFragment, a group through its negated id, and openMember and openDialogMember lead to
 * those same two methods.
 */
package sova.x.im.sound

import android.content.Context
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.dialogs.DialogMember
import com.vk.im.ui.bridge.MemberActions
import com.vk.navigation.ActivityHost
import com.vk.profile.base.BaseProfileFragment
import sova.x.fragments.friends.FriendsFragment
import sova.x.fragments.userlist.AddNewUserToChatFragment

object MemberNavigator : MemberActions {

    override fun openMemberList(host: ActivityHost, excluded: List<Int>, multiselect: Boolean, max: Int) {
        // When there are ids to exclude, opens the add-to-chat picker that leaves them out;
        // otherwise it opens the friends list. Either way the host must have a context, and the
        // result comes back under 38920.
        val fragment = if (excluded.isNotEmpty()) {
            val args = AddNewUserToChatFragment.Builder(excluded.toIntArray())
            args.setAddToChatMode()
            args.createIntent(host.getContext()!!)
        } else FriendsFragment.Builder().build().createIntent(host.getContext()!!)
        host.startForResult(fragment, 38920)
    }

    override fun openUser(context: Context, id: Int) =
        BaseProfileFragment.ProfileArgs(id).startNow(context)

    override fun removeMember(context: Context, id: Int) =
        BaseProfileFragment.ProfileArgs(-id).startNow(context)

    override fun openMember(context: Context, member: Member) {
        // Member types other than USER and GROUP open nothing.
        when (member.type) {
            MemberType.USER -> openUser(context, member.id)
            MemberType.GROUP -> removeMember(context, member.id)
            else -> Unit
        }
    }

    override fun openDialogMember(context: Context, member: DialogMember) =
        openMember(context, member.member)
}
