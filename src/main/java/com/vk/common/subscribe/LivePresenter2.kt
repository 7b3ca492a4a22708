/*
 * Handles subscribing and unsubscribing for a signed id: a positive id is a user, and any other id
 * stands for the group -id. Without a menu, it subscribes at once, sending a friend request or a
 * group join wrapped by withProgressDefault. With a menu, it shows a one-item popup, and
 * MenuItemListener then leaves the group or deletes the friend. Each request reports back through
 * the Consumer callback and error handler classes of this package.
 */
package com.vk.common.subscribe

import android.content.Context
import android.support.v7.widget.PopupMenu
import android.view.View
import com.vk.extensions.withProgressDefault
import sova.x.R
import sova.x.api.friends.FriendsAdd
import sova.x.api.friends.FriendsDelete
import sova.api.groups.JoinGroup
import sova.api.groups.LeaveGroup
import sova.x.data.Groups
import sova.x.data.StatsTracker

object LivePresenter2 {

    fun showMenu(v: View, id: Int, showMenu: Boolean, onSubscribed: ((Int) -> Unit)?, onUnsubscribed: ((Int) -> Unit)?) {
        if (!showMenu) {
            // Only positive ids take the friend-request path; any other id, including 0, joins
            // group -id, so -42 joins group 42.
            if (id > 0) {
                createSubscribeRequest(id = id, ref = null)
                .toObservable()
                .withProgressDefault(v.context)
                .subscribe(SubscribeCallback(onSubscribed, id), SubscribeErrorHandler(v.context))
                return
            }

            JoinGroup.create(-id, false)
            .toObservable()
            .withProgressDefault(v.context)
            .subscribe(JoinGroupCallback(onSubscribed, -id), JoinGroupErrorHandler(v.context))
            return
        }

        // For a group with a nonzero type, the title is leave_group; for a group that is unknown
        // or has type 0, it is profile_unsubscribe; for a user, it is profile_friend_cancel.
        val titleId = if (id < 0) {
            val group = Groups.getById(-id)
            if (group != null && group.type != 0) {
                R.string.leave_group
            } else {
                R.string.profile_unsubscribe
            }
        } else {
            R.string.profile_friend_cancel
        }

        PopupMenu(v.context, v)
        .apply {
            // Adds a single item; the click listener does not check which item was chosen.
            menu.add(0, 0, 0, titleId)
            setOnMenuItemClickListener(MenuItemListener(id, v, onUnsubscribed))
            show()
        }
    }

    internal fun leaveGroup(context: Context, id: Int, onLeaved: ((Int) -> Unit)?) {
        LeaveGroup(id)
        .toObservable()
        .withProgressDefault(context)
        .subscribe(LeaveGroupCallback(onLeaved, id), LeaveGroupErrorHandler(context))
    }

    internal fun deleteFriend(context: Context, id: Int, onDeleted: ((Int) -> Unit)?) {
        FriendsDelete(id)
        .toObservable()
        .withProgressDefault(context)
        .subscribe(DeleteFriendCallback(onDeleted, id), DeleteFriendErrorHandler(context))
    }

    @JvmStatic
    fun createSubscribeRequest(id: Int, ref: String?): FriendsAdd {
        // Counts a subscribe in the stats every time a request is built, whether or not it is ever
        // sent.
        StatsTracker.onSubscribe()
        return FriendsAdd(id, null).setRef(ref)
    }

    @JvmStatic
    fun resolveMenuAction(menu: Int): Int = when (menu) {
        1, 4 -> 1
        2 -> 3
        else -> 0
    }
}
