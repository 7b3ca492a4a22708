/*
 * ViewHolder for the picker's camera header: it finds the button area and the empty-state view
 * once, hooks whichever camera buttons the inflated layout contains to a CameraListener, and
 * switches the two areas on or off.
 */
package com.vk.attachpicker.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import com.vk.extensions.setGuardedClick
import sova.x.R

class CameraHolder2(view: View) : RecyclerView.ViewHolder(view) {
    private val cameraLayout: View
    private val emptyView: View

    init {
        // The buttons are searched inside cameraLayout below, so they must be nested in it.
        cameraLayout = itemView.findViewById(R.id.ll_camera)
        emptyView = itemView.findViewById(R.id.tv_empty)
    }

    fun bindListener(listener: CameraListener) {
        // A layout that lacks a button is skipped, so each header layout may carry any subset of
        // the three buttons.
        val photoCamera = cameraLayout.findViewById<View>(R.id.fl_photo_camera)
        if (photoCamera != null) {
            photoCamera.setGuardedClick {
                listener.onPhotoClick()
            }
        }
        val videoCamera = cameraLayout.findViewById<View>(R.id.fl_video_camera)
        if (videoCamera != null) {
            videoCamera.setGuardedClick {
                listener.onVideoClick()
            }
        }
        val storyCamera = cameraLayout.findViewById<View>(R.id.fl_story_camera)
        if (storyCamera != null) {
            storyCamera.setGuardedClick {
                listener.onStoryClick()
            }
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden area takes up no space.
     */
    fun setButtonsVisible(cameraVisible: Boolean, emptyVisible: Boolean) {
        cameraLayout.visibility = if (cameraVisible) View.VISIBLE else View.GONE
        emptyView.visibility = if (emptyVisible) View.VISIBLE else View.GONE
    }
}
