/*
 * Inflates the camera header layout chosen by headerStyle, or the default one when styling is
 * disabled, then wraps it in a CameraHolder2 already wired to the given listener.
 */
package com.vk.attachpicker.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import sova.x.R

class CameraHeaderFactory(
    private val headerStyle: Int,
    private val styleEnabled: Boolean
) {
    fun createHolder(context: Context, listener: CameraListener): CameraHolder2 {
        // 0 is the default header, 1-4 select one of the three-button layouts
        val layout: Int = if (styleEnabled) headerStyle else 0
        val inflater = LayoutInflater.from(context)
        // Values outside 0–4 fall back to the default layout as well. With a null parent, the
        // inflated root's XML layout params are not applied.
        val layoutView: View = when (layout) {
            1 -> inflater.inflate(R.layout.picker_layout_camera_header_three_buttons_big, null)
            2 -> inflater.inflate(R.layout.picker_layout_camera_header_three_buttons_big_inv, null)
            3 -> inflater.inflate(R.layout.picker_layout_camera_header_three_buttons_small, null)
            4 -> inflater.inflate(R.layout.picker_layout_camera_header_three_buttons_small_inv, null)
            0 -> inflater.inflate(R.layout.picker_layout_camera_header_default, null)
            else -> inflater.inflate(R.layout.picker_layout_camera_header_default, null)
        }
        val holder = CameraHolder2(layoutView)
        // Binding here means callers get a holder whose buttons already report clicks.
        holder.bindListener(listener)
        return holder
    }
}
