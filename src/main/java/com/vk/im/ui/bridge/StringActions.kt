/*
 * A single host callback that opens something identified by a name, from a Context.
 */
package com.vk.im.ui.bridge

import android.content.Context

interface StringActions {
    fun openByName(context: Context, name: String)
}
