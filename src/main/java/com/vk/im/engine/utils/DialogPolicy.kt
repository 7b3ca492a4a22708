package com.vk.im.engine.utils

import com.vk.im.engine.ImEngine
import com.vk.im.engine.models.PeerType
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.dialogs.Dialog

object DialogPolicy {
    /**
     * Проверяет принадлежит ли id диалога групповому чату
     * @param peerId id диалога
     */
    @JvmStatic
    fun isChatPeer(peerId: Int) = PeerIdUtils.peerTypeOf(peerId) == PeerType.CHAT

    /**
     * Проверяет, что текущий пользователь не состоит в диалоге, диалог с пользователем
     * и этот пользователь не сервисный
     * @param engine экземпляр [ImEngine]
     * @param dialog проверяемый диалог
     * @param profilesInfo профили и группы
     */
    @JvmStatic
    fun isEligibleForDialog(engine: ImEngine?, dialog: Dialog?, profilesInfo: ProfilesInfo?) = engine != null && dialog != null && profilesInfo != null
            && !dialog.isMember(engine.member)
            && dialog.hasPeerType(PeerType.USER)
            && !when (dialog.peerType!!) {
        // Only user peers are looked up. A user missing from profilesInfo counts as not a service
        // account, so the dialog stays eligible.
        PeerType.USER -> profilesInfo.users.getValue(dialog.peerId)?.isService ?: false
        else -> false
    }
}
