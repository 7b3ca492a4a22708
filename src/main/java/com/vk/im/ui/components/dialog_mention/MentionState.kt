/*
 * Mutable state of MentionComponent: dialog id, query and last suggestion, with empty defaults.
 */
package com.vk.im.ui.components.dialog_mention

import android.support.annotation.UiThread
import com.vk.im.engine.models.Suggestion

/**
 * Состояние компонента [MentionComponent]
 *
 */
@UiThread
internal class MentionState {
    var peerId = 0
    var query = ""
    var suggestion = Suggestion()
}
