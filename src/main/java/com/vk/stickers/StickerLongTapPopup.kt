/*
 * Shows a sticker preview in a full-width popup window anchored to the top of the host activity's
 * decor view, and tints the status bar while it is visible. show opens the window only once and
 * saves the current status bar colour, but it rebinds the wrapped StickerLongTapView on every
 * call, so repeated calls while open only swap the sticker. dismiss and the window's own dismiss
 * listener both restore the saved colour, and the statusBarChanged flag turns the second restore
 * into a no-op. While the preview's menu is open, dismiss leaves the window up unless forced.
 */
package com.vk.stickers

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.support.v4.widget.PopupWindowCompat
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import com.vk.analytics.eventtracking.Event
import com.vk.analytics.eventtracking.VkTracker
import com.vk.core.util.ContextUtils
import com.vk.core.util.Screen
import com.vk.dto.stickers.StickerItem

class StickerLongTapPopup(private val context: Context) {
    private val preview: StickerLongTapView = StickerLongTapView(context)
    private val popupWindow: PopupWindow = PopupWindow(preview, ViewGroup.LayoutParams.MATCH_PARENT, getPopupHeight(context), false)

    /**
     * True only between a status bar tint in show and the matching restoreStatusBar, so the saved
     * colour is written back at most once per show.
     */
    private var statusBarChanged = false
    private var originalStatusBarColor = 0

    fun show(item: StickerItem, isFavorite: Boolean, showFavoritesButton: Boolean) {
        // Opening the window, tinting the status bar and tracking the show event happen only when
        // the window is not yet showing; the bind below runs on every call.
        if (!popupWindow.isShowing) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val activity = ContextUtils.findActivityOrNull(context)
                activity?.let {
                    activity.window?.let {
                        originalStatusBarColor = it.statusBarColor
                        it.statusBarColor = Color.parseColor("#9FB3C9")
                        statusBarChanged = true
                    }
                }
            }
            val activity = ContextUtils.findActivityOrNull(context)
            val window = activity?.window
            val root = window?.decorView
            // Recomputed on each show because on API 21 getPopupHeight reads the current display
            // size.
            popupWindow.height = getPopupHeight(context)
            popupWindow.showAtLocation(root, Gravity.TOP, 0, 0)
            VkTracker.track(Event.Builder().name("UI.STICKERS.LONG_TAP_PREVIEW_SHOW").build())
        }
        preview.bind(item, isFavorite, showFavoritesButton)
    }

    fun hideMenu() {
        preview.onPreviewClick()
    }

    fun setMenuListener(listener: StickerLongTapView.MenuListener) {
        preview.setMenuListener(listener)
    }

    /**
     * Without force, a call while the preview menu is open or pending does nothing, so the popup
     * stays up for the menu.
     */
    fun dismiss(force: Boolean = false) {
        if (!preview.menuOpen || force) {
            restoreStatusBar()
            popupWindow.dismiss()
        }
    }

    init {
        popupWindow.setAnimationStyle(-1)
        popupWindow.setBackgroundDrawable(ColorDrawable(0))
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
        PopupWindowCompat.setWindowLayoutType(popupWindow, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL)
        // Also covers dismissals that do not go through dismiss(), such as outside touches; reset
        // hides the menu and clears menuOpen for the next show.
        popupWindow.setOnDismissListener {
            preview.reset()
            restoreStatusBar()
        }
    }

    private fun restoreStatusBar() {
        if (statusBarChanged && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val activity = ContextUtils.findActivityOrNull(context)
            activity?.let {
                it.window?.let {
                    it.statusBarColor = originalStatusBarColor
                }
            }
            statusBarChanged = false
        }
    }

    private fun getPopupHeight(context: Context): Int {
        // Only API 21 gets an explicit pixel height from the display size; every other version
        // uses MATCH_PARENT.
        return if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            Screen.displaySize(context).y
        } else {
            ViewGroup.LayoutParams.MATCH_PARENT
        }
    }
}
