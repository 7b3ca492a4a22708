package com.vk.core.extensions

import android.app.Dialog

/**
 * Checks on views and dialogs that may not exist yet.
 */
object NullChecks {

    /** True when the dialog exists and is on screen. */
    @JvmStatic
    fun isShowing(dialog: Dialog?): Boolean = dialog != null && dialog.isShowing
}

/** True when the dialog exists and is on screen. */
fun Dialog?.isShown(): Boolean = this != null && this.isShowing
