package sova.x.im.sound

import com.vk.im.ui.bridge.SelectionChecker
import sova.x.auth.AuthSession

object AuthChecker : SelectionChecker {

    /**
     * The session is read on every call, so session changes apply at once.
     */
    override fun isSelectionEnabled(): Boolean =
        AuthSession.get().isMoneyTransfersEnabled

    /**
     * Money goes to users only (chat peer ids start at 2e9, group ids are negative).
     */
    override fun canSendMoney(id: Int): Boolean =
        isSelectionEnabled() && id > 0 && id < 2000000000
}
