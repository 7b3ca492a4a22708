/*
 * Host hooks that show a document, a preview of one, or an image gallery opened at a given
 * position, all within an Activity.
 */
package com.vk.im.ui.bridge

import android.app.Activity
import android.view.View
import com.vk.im.engine.models.attaches.AttachDoc
import com.vk.im.engine.models.attaches.AttachImage

interface DocActions {
    fun showDoc(doc: AttachDoc, activity: Activity, callback: AttachCallback)
    fun showImages(position: Int, images: List<AttachImage>, activity: Activity, attachCallback: AttachCallback)
    fun showDocPreview(doc: AttachDoc, activity: Activity, callback: AttachCallback)

    /**
     * Lets the host reach the caller's views and tells the caller when the shown content appears
     * and disappears.
     */
    interface AttachCallback {
        fun getRootView(): View
        fun getViewById(id: Int): View
        fun onShow()
        fun onHide()
    }
}
