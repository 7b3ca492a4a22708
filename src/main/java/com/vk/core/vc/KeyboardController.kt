package com.vk.core.vc

import android.graphics.Rect
import com.vk.core.util.Screen

/**
 * The soft keyboard's state, fed by the window's bottom inset (WindowLayoutListeners): whether it
 * is shown and the height it had when last shown.
 */
object KeyboardController {
    /** Insets above this are taken for a keyboard rather than a navigation bar. */
    private val threshold = Screen.dp(100)

    @JvmStatic
    var keyboardHeight: Int = Screen.dp(260)
        private set

    private var visible = false

    @JvmStatic
    fun isKeyboardVisible(): Boolean = visible

    fun onInsetsChanged(insets: Rect) {
        visible = insets.bottom > threshold
        if (visible) {
            keyboardHeight = insets.bottom
        }
    }
}
