/*
 * Builds a fixed-height white bar with a back and forward pair at its start and a reply view at
 * its end. The two buttons act only through a NavigationHelper given later by setNavigationHelper.
 * Their enabled state is recomputed from the helper's isEnabled, canGoBack and canGoForward when
 * the helper is set and each time it reports a navigation change.
 */
package com.vk.webapp.views

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.vk.webapp.helpers.NavigationHelper
import sova.x.R

/**
 * The bar under a web screen: back and forward through the page's history, and a share button.
 */
class BottomPanelView(context: Context) : FrameLayout(context) {
    private val back = Button(context).apply { text = context.getString(R.string.vk_apps_back) }
    private val forward = Button(context).apply { text = context.getString(R.string.vk_apps_forward) }
    private val navigation = LinearLayout(context).apply {
        addView(back)
        addView(forward)
    }
    /**
     * Exposed with no click listener set here, so whatever reply does must be attached from
     * outside.
     */
    val reply: View = Button(context).apply { text = context.getString(R.string.vk_apps_share) }
    private var helper: NavigationHelper? = null

    init {
        setBackgroundColor(Color.WHITE)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.ui_kit_bottom_panel))
        addView(navigation, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START))
        addView(reply, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END))
        // The safe call makes clicks do nothing until setNavigationHelper has run.
        back.setOnClickListener { helper?.goBack() }
        forward.setOnClickListener { helper?.goForward() }
    }

    fun setNavigationHelper(navigationHelper: NavigationHelper) {
        helper = navigationHelper
        // Change notices are routed through the helper's post before updateButtons runs, rather
        // than updating the buttons inside the callback itself.
        navigationHelper.setOnNavigationChanged { navigationHelper.post { updateButtons() } }
        // Sets the state at once instead of waiting for the first change notice.
        updateButtons()
    }

    private fun updateButtons() {
        val h = helper ?: return
        // Both must hold: a helper with history but isEnabled false still leaves back disabled.
        back.isEnabled = h.isEnabled && h.canGoBack
        forward.isEnabled = h.isEnabled && h.canGoForward
    }

    fun setBottomNavigationVisible(visible: Boolean) {
        // GONE frees the space, where INVISIBLE would keep the buttons' width empty at the start.
        navigation.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setShareButtonVisible(visible: Boolean) {
        reply.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
