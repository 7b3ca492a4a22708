/*
 * Callback for a click on a bound action row, on the UI thread.
 */
package com.vk.actionslist

import android.support.annotation.UiThread

@UiThread
interface ActionClickListener {
	fun onActionClicked(action: ActionItem)
}
