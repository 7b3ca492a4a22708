package sova.x.im.sound

import com.vk.auth.AuthUtils
import com.vk.im.ui.bridge.SelectionChecker
import sova.x.auth.AuthSession

object AuthChecker : SelectionChecker {

    /**
     * The session is read on every call, so session changes apply at once.
     */
    override fun isSelectionEnabled(): Boolean =
        AuthSession.get().isAllowed

    override fun isSelected(id: Int): Boolean =
        AuthUtils.isSelectable(id)
}
