/*
 * Inflates the pinned-message header layout and forwards taps on its toolbar navigation button to
 * an optional listener. The listener is read on every click, so it can be set or replaced at any
 * time.
 */
package com.vk.im.ui.components.viewcontrollers.pinnedheader

import android.support.annotation.UiThread
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.im.ui.ResourceIds

/**
 * Контроллер хедера закрепленных сообщений
 */
@UiThread
class PinnedMsgHeader(inflater: LayoutInflater, parent: ViewGroup) {
    private val context = parent.context!!
    /**
     * With attachToRoot false, parent only supplies layout params, so the caller must add view to
     * the hierarchy itself.
     */
    private val headerView = inflater.inflate(ResourceIds.LayoutIds.vkim_pinned_msg_header, parent, false)!!
    private val toolbar = headerView.findViewById<Toolbar>(ResourceIds.IdRes2.toolbar)

    /**
     * Слушатель
     */
    var listener: PinnedMsgHeaderListener? = null

    /**
     * Вью с хедером
     */
    val view: View
        get() = headerView

    init {
        toolbar.setNavigationOnClickListener { listener?.onNavigationClick() }
    }
}
