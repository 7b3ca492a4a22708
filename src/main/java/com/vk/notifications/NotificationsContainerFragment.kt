/*
 * Hosts the notifications list inside a toolbar fragment. The content is a bare FrameLayout with a
 * fixed id, and NotificationsFragment is added into it as a child under the feedback title.
 */
package com.vk.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import me.brasavel.appkit.fragments.ToolbarFragment
import sova.x.R

/**
 * The menu's notifications screen: a toolbar over the notifications feed.
 */
class NotificationsContainerFragment : ToolbarFragment() {

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val frame = FrameLayout(inflater.context)
        frame.id = R.id.notifications_container
        return frame
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(R.string.menu_feedback)
        // Adds the child only on first creation. After a restore, the child fragment manager
        // brings the list back itself, and adding again would stack a second one.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().add(R.id.notifications_container, NotificationsFragment()).commit()
        }
    }
}
