/*
 * Receives each loaded mention suggestion and the user picked from the list.
 */
package com.vk.im.ui.components.dialog_mention

import com.vk.im.engine.models.Suggestion
import com.vk.im.engine.models.users.User

interface MentionListener {
    fun onSuggestionLoaded(suggestion: Suggestion)
    fun onUserSelected(user: User)
}
