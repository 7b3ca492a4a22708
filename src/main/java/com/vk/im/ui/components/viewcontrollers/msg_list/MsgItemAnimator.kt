/*
 * Disables change animations and sets short add, move and remove durations, in milliseconds, for
 * message list items.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list

import android.support.annotation.UiThread
import android.support.v7.widget.DefaultItemAnimator

@UiThread
class MsgItemAnimator : DefaultItemAnimator() {
    init {
        supportsChangeAnimations = false
        addDuration = 50
        removeDuration = 120
        moveDuration = 50
        changeDuration = 0
    }

}
