/*
 * Hosts a DialogContent inside a platform Dialog. The content supplies the layout, gravity and
 * theme. The dialog inflates the layout, sets its window up as a full-width overlay and hands the
 * inflated view back to the content. It also forwards start and stop, so the content can run
 * timers tied to being on screen.
 */
package com.vk.music

import android.app.Dialog
import android.content.Context
import android.support.annotation.StyleRes
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

class ContentDialog(context: Context, private val content: DialogContent, @StyleRes themeRes: Int) : Dialog(context, themeRes) {

    init {
        // Inflating into a throwaway FrameLayout gives the layout root its LayoutParams; because a
        // root is passed, inflate attaches to it and returns that FrameLayout, which then becomes
        // the dialog's content view.
        val contentView = LayoutInflater.from(context).inflate(content.getLayoutRes(), FrameLayout(context))
        setContentView(contentView)
        // Non-focusable, non-modal and without dimming, so the screen behind stays usable
        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes.gravity = content.getGravity()
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        content.attachView(contentView)
    }

    fun getContent() = content

    override fun onStart() {
        super.onStart()
        content.onStart()
    }

    override fun onStop() {
        super.onStop()
        content.onStop()
    }
}
