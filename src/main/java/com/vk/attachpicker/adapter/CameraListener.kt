/*
 * Callbacks for the three camera header buttons, wired by CameraHolder2.bindListener.
 */
package com.vk.attachpicker.adapter

interface CameraListener {
    fun onPhotoClick()

    fun onVideoClick()

    fun onStoryClick()
}
