/*
 * Inflates the edit header layout and forwards its toolbar's navigation click to the nullable
 * HeaderEditCallback; clicks are dropped while no callback is set.
 */
package com.vk.im.ui.components.viewcontrollers.dialog_header.edit

import android.support.annotation.UiThread
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.im.ui.R

@UiThread
class HeaderEditVc(inflater: LayoutInflater, parent: ViewGroup) {
    var callback: HeaderEditCallback? = null

    private val context = parent.context

    val rootView: View = inflater.inflate(R.layout.vkim_dialog_header_edit, parent, false)

    private val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)

    init {
        toolbar.setNavigationOnClickListener {
            callback?.onBackClick()
        }
    }

}
