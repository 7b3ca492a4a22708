/*
 * An avatar view that calls an optional callback after each invalidate and drawable invalidation,
 * so an owner learns when this view needs redrawing.
 */
package com.vk.im.ui.views.avatars

import android.content.Context
import android.graphics.drawable.Drawable

internal class InvalidateNotifyingAvatarView(context: Context) : AvatarView(context) {
    /**
     * Volatile, so a callback set on one thread is seen by invalidations on another.
     */
    @Volatile private var invalidateCallback: (() -> Unit)? = null

    fun setInvalidateCallback(callback: (() -> Unit)?) {
        invalidateCallback = callback
    }

    override fun invalidate() {
        super.invalidate()
        invalidateCallback?.invoke()
    }

    override fun invalidateDrawable(drawable: Drawable?) {
        super.invalidateDrawable(drawable)
        invalidateCallback?.invoke()
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }
}
