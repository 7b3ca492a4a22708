/*
 * Builds the newsfeed create-post row from a fixed layout. The constructor arguments fill the
 * avatar and title once, and the root and camera listeners are attached only when they are
 * supplied. The live button either sends taps to this holder's onClick, which calls
 * InstallHelper.launch, or is hidden and the camera icon gets a 10 dp end margin. bind only
 * toggles the pointer view from a Boolean item. setAvatar and setTitle refresh the header after
 * construction.
 */
package com.vk.newsfeed.holders

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.vk.core.util.Screen
import com.vk.extensions.isVisible
import com.vk.extensions.setGuardedClickListener
import com.vk.imageloader.view.VKImageView
import sova.app.utils.InstallHelper
import sova.ui.holder.BaseHolder
import sova.x.R

class CreatePostHolder(context: Context, title: String?, avatar: String?, rootListener: View.OnClickListener?,
                       cameraListener: View.OnClickListener?, liveEnabled: Boolean)
    : BaseHolder<Any>(R.layout.holder_newsfeed_create_post, context), View.OnClickListener {

    private val pointerView: View = itemView.findViewById(R.id.create_post_triangle_pointer)
    private val avatarImage: VKImageView = itemView.findViewById(R.id.create_post_avatar_image)
    private val titleText: TextView = itemView.findViewById(R.id.create_post_title_text)

    init {
        avatarImage.load(avatar)
        titleText.text = title
        if (rootListener != null) {
            val rootLayout: View = itemView.findViewById(R.id.create_post_root_layout)
            rootLayout.setGuardedClickListener(rootListener)
        }
        val cameraImage = itemView.findViewById<View>(R.id.create_post_camera_image)
        if (cameraListener != null) {
            cameraImage.setGuardedClickListener(cameraListener)
        }
        val liveImage = itemView.findViewById<View>(R.id.create_post_live_image)
        if (liveEnabled) {
            liveImage.setGuardedClickListener(this)
        } else {
            // With the live button hidden, the camera icon's end margin becomes 10 dp. The cast
            // requires the camera view's layout params to be FrameLayout.LayoutParams, or it
            // throws ClassCastException.
            liveImage.isVisible = false
            (cameraImage.layoutParams as FrameLayout.LayoutParams).marginEnd = Screen.dp(10)
        }
    }

    override fun bind(item: Any) {
        // The item must be a Boolean, or the cast throws ClassCastException; true shows the
        // pointer and false hides it.
        setPointerVisible(item as Boolean)
    }

    fun setPointerVisible(isVisible: Boolean) {
        pointerView.isVisible = isVisible
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.create_post_live_image -> {
                InstallHelper.launch(v.context)
            }
        }
    }

    fun setAvatar(avatar: String?) {
        avatarImage.load(avatar)
    }

    fun setTitle(title: String?) {
        titleText.text = title
    }
}
