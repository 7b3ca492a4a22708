/*
 * Click listener that consumes clicks without doing anything.
 */
package com.vk.im.ui.components.viewcontrollers.dialog_bar

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        // do nothing
    }
}
