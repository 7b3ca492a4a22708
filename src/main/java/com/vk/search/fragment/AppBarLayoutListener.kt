/*
 * On every global layout pass, makes the shadow view sync with the app bar; weak references let
 * either view be collected.
 */
package com.vk.search.fragment

import android.view.View
import android.view.ViewTreeObserver

import com.vk.core.view.AppBarShadowView

import java.lang.ref.WeakReference

internal class AppBarLayoutListener(private val shadowRef: WeakReference<AppBarShadowView>, private val appBarRef: WeakReference<View>) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        shadowRef.get()?.syncWithView(appBarRef.get())
    }
}
