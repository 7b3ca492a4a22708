package com.vk.analytics.timing

import android.app.Fragment

/**
 * Screen timing of the app's fragments (com.vk.common.fragment.BaseFragment reports to it): a
 * fragment that goes out of sight starts a timer that FragmentTimer reports when it is shown again.
 */
object PinnedMessageMigration {
    @JvmField
    val getAnchorMsgVkId = VisibilityListener()

    class VisibilityListener {
        fun onFragmentShown(fragment: Fragment) = FragmentTimer.markShown(fragment)

        fun onFragmentHidden(fragment: Fragment) = FragmentTimer.markStart(fragment)
    }
}
