package com.vk.core.util

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager

/** The window of a screen: its keyboard and its insets. */
object WindowUtils {

    @JvmStatic
    fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Lays the window's content out again for the screen now shown (its status bar offset). */
    @JvmStatic
    fun updateWindow(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            activity.window?.decorView?.requestApplyInsets()
        }
    }
}
