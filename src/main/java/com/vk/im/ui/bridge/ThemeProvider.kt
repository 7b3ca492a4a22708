package com.vk.im.ui.bridge

import android.annotation.SuppressLint
import android.content.Context
import android.support.annotation.StyleRes

interface ThemeProvider {

    /**
     * Wrap context with given style resource
     */
    @SuppressLint("RestrictedApi")
    fun wrapWithStyle(context: Context, @StyleRes themeResId: Int): Context

    /**
     * @return true if night theme is enabled
     */
    fun isNightTheme(): Boolean

    /**
     * @return true if a chat opens in its own activity (ChatActivity) instead of the current one
     */
    fun isChatActivityEnabled(): Boolean
}
