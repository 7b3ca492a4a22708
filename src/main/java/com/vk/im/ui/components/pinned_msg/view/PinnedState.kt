package com.vk.im.ui.components.pinned_msg.view

import android.support.annotation.UiThread

/**
 * Unpinning works only by replacing the instance, since isPinned cannot return to false.
 */
@UiThread
class PinnedState {

    // Any assignment marks the state as pinned, whatever value is passed.
    var isPinned: Boolean = false
        set(value) {
            field = true
        }

    var msgId = 0
}
