/*
 * A single host callback that opens something identified by an integer id, from a Context.
 */
package com.vk.im.ui.bridge

import android.content.Context

interface IntentActions {
    fun openWithId(context: Context, id: Int)
}
