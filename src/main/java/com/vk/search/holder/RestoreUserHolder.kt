/*
 * Shows a user in a restore search list, with the description as a subtitle when it is not empty.
 * A tap only passes the bound profile to the optional callback: nothing is opened and no search
 * recent is recorded.
 */
package com.vk.search.holder

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import sova.x.R
import sova.x.UserProfile
import sova.x.callbacks.ItemClickListener
import sova.ui.holder.UserHolder

class RestoreUserHolder(group: ViewGroup, onProfileClick: ((UserProfile) -> Unit)?) : UserHolder<UserProfile>(group, R.layout.restore_search_user_item, true, false, false) {
    private val onProfileClick: ((UserProfile) -> Unit)?
    override fun bind(profile: UserProfile) {
        super.bind(profile)
        // An empty or null description hides the subtitle with GONE; otherwise it is filled in and
        // shown.
        if (!TextUtils.isEmpty(profile.description)) {
            if (subtitleView != null) {
                subtitleView!!.text = profile.description
            }
            if (subtitleView != null) {
                subtitleView!!.visibility = View.VISIBLE
            }
        } else {
            if (subtitleView != null) {
                subtitleView!!.visibility = View.GONE
            }
        }
    }

    override fun usesInlineBadge(): Boolean {
        return false
    }

    init {
        this.onProfileClick = onProfileClick
        setItemClickListener(object : ItemClickListener<UserProfile> {
            override fun onItemClick(o: UserProfile?) {
                val profile = item
                if (null != profile) {
                    // With no callback, or before any item is bound, a tap does nothing.
                    onProfileClick?.invoke(profile)
                }
            }
        })
    }
}
