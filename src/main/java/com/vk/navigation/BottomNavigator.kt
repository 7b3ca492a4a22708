package com.vk.navigation

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.vk.menu.MenuFragment
import sova.x.R
import sova.x.ui.bottomnavigation.BottomNavigationView

/**
 * The bottom-tabs navigator: news, search, messages, notifications and the menu. A tab swaps the
 * fragment in place when the drawer is allowed (MainActivity); other activities show no tabs.
 */
class BottomNavigator(activity: NavigationDelegateActivity, private val enableDrawer: Boolean, val config: NavigationDelegateBottomConfig) : BaseNavigator(activity, enableDrawer) {

    private var tabs: BottomNavigationView? = null

    override fun setContent(v: View) {
        if (!enableDrawer) {
            activity.setContentView(v)
            return
        }
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        root.addView(v, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        val tabs = LayoutInflater.from(activity).inflate(R.layout.bottom_navigation, root, false) as BottomNavigationView
        tabs.setOnNavigationItemSelectedListener { item ->
            if (item.itemId == R.id.tab_menu) {
                navigateTo(MenuFragment::class.java, Bundle(), false)
            } else {
                MenuFragment.navigateTo(this, item.itemId, false)
            }
            true
        }
        root.addView(tabs, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        this.tabs = tabs
        activity.setContentView(root)
    }

    override fun currentTab(): Int = tabs?.activeMenuId ?: 0

    /** Hides the tabs (a screen that leads nowhere else, such as a banned account's). */
    fun hideNavigation() {
        tabs?.visibility = View.GONE
    }

    override fun openFragment(f: Class<out Fragment>, args: Bundle, keepBackStack: Boolean) {
        navigateTo(f, args, false)
    }
}
