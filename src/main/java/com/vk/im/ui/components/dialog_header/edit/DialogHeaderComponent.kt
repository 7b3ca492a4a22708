/*
 * Builds the header edit view and forwards its back click to an optional listener as a header
 * click.
 */
package com.vk.im.ui.components.dialog_header.edit

import android.content.Context
import android.support.annotation.UiThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.im.engine.ImEngine
import com.vk.im.ui.components.LifecycleComponent
import com.vk.im.ui.components.viewcontrollers.dialog_header.edit.HeaderEditCallback
import com.vk.im.ui.components.viewcontrollers.dialog_header.edit.HeaderEditVc

@UiThread
class DialogHeaderComponent(private val context: Context, private val engine: ImEngine) : LifecycleComponent() {

    var listener: DialogHeaderListener? = null
    /**
     * Holds the view controller only between onCreateView and onDestroyView.
     */
    private var viewController: HeaderEditVc? = null

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup): View {
        // The local copy keeps the controller non-null for the wiring steps below.
        val viewController = HeaderEditVc(inflater, parent)
        this.viewController = viewController
        viewController.callback = ViewControllerListener()
        return viewController.rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewController = null
    }

    /**
     * As an inner class it reads listener at click time, so the listener may be set after the view
     * exists; if none is set, the click is dropped.
     */
    inner class ViewControllerListener : HeaderEditCallback {

        override fun onBackClick() {
            listener?.onHeaderClick()
        }
    }
}
