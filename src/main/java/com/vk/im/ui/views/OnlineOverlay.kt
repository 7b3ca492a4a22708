/*
 * Shows the online badge on an image view: the web drawable for WEB, the mobile drawable for
 * MOBILE and VK_MOBILE, and hidden for any other state; a null view or user changes nothing.
 */
package com.vk.im.ui.views

import android.view.View
import android.widget.ImageView
import com.vk.im.engine.models.Online
import com.vk.im.engine.models.users.User
import com.vk.im.ui.ResourceIds

fun ImageView?.setOnlineOverlay(user: User?) {
    if (this == null || user == null) return

    when (user.online) {
        Online.WEB -> {
            visibility = View.VISIBLE
            setImageResource(ResourceIds.DrawableRes2.ic_online_overlay_for_48dp)
        }
        Online.MOBILE, Online.VK_MOBILE -> {
            visibility = View.VISIBLE
            setImageResource(ResourceIds.DrawableRes2.ic_online_overlay_mobile_for_48dp)
        }
        else -> visibility = View.GONE
    }
}
