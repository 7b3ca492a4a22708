package com.vk.profile.ui

import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import com.vk.profile.adapter.items.ViewItem
import com.vk.profile.base.BaseProfileFragment
import sova.api.SimpleCallback
import sova.api.execute.GetWallWithProfile
import sova.api.execute.WallWithProfile
import sova.x.R
import sova.x.api.e.FaveAddUserRequest
import sova.x.api.e.FaveRemoveUserRequest
import sova.x.api.friends.FriendsAdd
import sova.x.api.friends.FriendsDelete

/**
 * A user's profile (the menu opens the signed-in user's own): the header, the user's status and the wall.
 */
open class ProfileFragment : BaseProfileFragment() {

    override fun sourceKey(): String = "id$uid"

    override fun wallSource(): String = "wall_user"

    override fun loadWallPosts(offset: Int) {
        apiTask = GetWallWithProfile(uid, PAGE_SIZE, 0, 0, getWallCreator(), offset)
                .setCallback(object : SimpleCallback<WallWithProfile.Result>(this) {
                    override fun success(result: WallWithProfile.Result) {
                        apiTask = null
                        onWallLoaded(result, offset)
                    }

                    override fun onError(error: sova.api.ApiRequest2.ApiError) {
                        apiTask = null
                        this@ProfileFragment.onError(error)
                    }
                }).exec()
    }

    /** Below the header: the switch between all the wall's posts and the user's own. */
    override fun buildInfoItems() {
        (selector.findViewById<View>(R.id.profile_wall_owner_posts) as TextView).text = getString(R.string.wall_owners_posts, profile!!.user.firstName)
        selector.findViewById<View>(R.id.profile_wall_all_posts).isSelected = !ownerPostsOnly
        selector.findViewById<View>(R.id.profile_wall_owner_posts).isSelected = ownerPostsOnly
        infoItems.add(ViewItem(selector))
    }

    override fun addToFavorites() {
        FaveAddUserRequest(uid).setCallback(favoriteCallback(true, R.string.favorites_add_success)).wrapProgress(activity).exec()
    }

    override fun removeFromFavorites() {
        FaveRemoveUserRequest(uid).setCallback(favoriteCallback(false, R.string.favorites_remove_success)).wrapProgress(activity).exec()
    }

    private fun favoriteCallback(favorite: Boolean, done: Int) = object : SimpleCallback<Any>(this) {
        override fun success(result: Any) {
            profile!!.isFavorite = favorite
            updateOptionsMenu()
            Toast.makeText(activity, done, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onButtonClick(v: View, tag: String) {
        super.onButtonClick(v, tag)
        if (tag == "add") addFriend()
    }

    /** The friendship menu: a request sent or a friend can be removed, a request received accepted. */
    override fun showOptions(b: View) {
        val menu = PopupMenu(activity, b)
        when (profile!!.commonCount) {
            1 -> menu.menu.add(0, 1, 0, R.string.profile_friend_cancel)
            2 -> menu.menu.add(0, 2, 0, R.string.profile_friend_accept)
            3 -> menu.menu.add(0, 1, 0, R.string.profile_friend_remove)
        }
        menu.setOnMenuItemClickListener {
            if (it.itemId == 2) addFriend() else removeFriend()
            true
        }
        menu.show()
    }

    private fun addFriend() {
        FriendsAdd(uid, null).setCallback(object : SimpleCallback<Int>(this) {
            override fun success(result: Int) {
                // 1: the request was sent, 2: a received request was accepted.
                profile!!.commonCount = if (result == 2) 3 else 1
                headerView.updateButtonVisibility(profile!!)
            }
        }).wrapProgress(activity).exec()
    }

    private fun removeFriend() {
        FriendsDelete(uid).setCallback(object : SimpleCallback<Int>(this) {
            override fun success(result: Int) {
                profile!!.commonCount = 0
                headerView.updateButtonVisibility(profile!!)
            }
        }).wrapProgress(activity).exec()
    }
}
