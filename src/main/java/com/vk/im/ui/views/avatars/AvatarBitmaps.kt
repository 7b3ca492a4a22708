/*
 * Renders an AvatarView off-screen into a square ARGB bitmap. render builds the view, runs the
 * caller's block inside a Runnable posted through MainThread2 to pick what it shows, then reports
 * the view as attached so its image request starts. When the view's invalidate callback sees a
 * FadeDrawable with one of two layers on, it draws the view into the bitmap's canvas and releases
 * the latch the caller is waiting on.
 */
package com.vk.im.ui.views.avatars

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import com.facebook.drawee.drawable.FadeDrawable
import com.facebook.drawee.generic.RootDrawable
import com.vk.core.util.AppContextHolder
import com.vk.core.util.MainThread2
import java.util.concurrent.CountDownLatch

public object AvatarBitmaps {

    public fun render(size: Int, block: (AvatarView) -> Unit): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val doneLatch = CountDownLatch(1)
        val canvas = Canvas(bitmap)
        // Clearing with a transparent color leaves every pixel fully transparent, so corners the
        // avatar does not cover stay see-through.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        val avatarView = InvalidateNotifyingAvatarView(AppContextHolder.appContext)
        // Every invalidate runs this check; the callback removes itself before drawing, so the
        // bitmap is drawn into only once.
        avatarView.setInvalidateCallback {
            val drawable = (avatarView.drawable as? RootDrawable)?.current
            if (drawable is FadeDrawable && drawable.isLayerOn(STATE_LOADED) || drawable is FadeDrawable && drawable.isLayerOn(STATE_DONE)) {
                avatarView.setInvalidateCallback(null)
                avatarView.draw(canvas)
                avatarView.controller?.onDetach()
                doneLatch.countDown()
            }
        }
        MainThread2.post(Runnable {
            avatarView.fadeDuration = 0
            avatarView.viewSize = size
            avatarView.measure(size, size)
            avatarView.layout(0, 0, size, size)
            block(avatarView)
            // The request set by block starts only after the view reports being attached, and,
            // the view being in no window, only when it takes its own visibility for its drawable's.
            avatarView.setLegacyVisibilityHandlingEnabled(true)
            avatarView.onAttachedToWindow()
        })
        // Blocks the calling thread, with no timeout, until the callback has drawn the view and
        // counted the latch down.
        doneLatch.await()
        return bitmap
    }

    private const val STATE_IDLE = 1
    /**
     * STATE_LOADED and STATE_DONE are used only as FadeDrawable layer indices passed to isLayerOn.
     */
    private const val STATE_LOADED = 2
    private const val STATE_PENDING = 3
    private const val STATE_ERROR = 4
    private const val STATE_DONE = 5
    private const val STATE_CANCELLED = 6
}
