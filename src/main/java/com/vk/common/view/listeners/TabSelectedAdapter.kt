package com.vk.common.view.listeners

import android.support.design.widget.TabLayout

/**
 * A tab listener with empty hooks: subclasses override the ones they need.
 */
abstract class TabSelectedAdapter : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab?) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }
}
