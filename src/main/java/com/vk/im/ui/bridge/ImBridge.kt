package com.vk.im.ui.bridge

import com.vk.im.ui.media.audio.AudioPlayer
import com.vk.im.ui.media.audiomsg.AudioMsgPlayer

/**
 * The main bridge interface of this module
 */
interface ImBridge {

    /**
     * Every getter returns one host-supplied service. The module reaches the bridge through
     * ImBridgeHolder.imBridge.
     */
    fun getAudioPlayer(): AudioPlayer
    fun getAudioMsgPlayer(): AudioMsgPlayer

    fun getMemberActions(): MemberActions
    fun getDialogActions(): DialogActions
    fun getAttachActions(): AttachActions
    fun getDocActions(): DocActions
    fun getSelectionChecker(): SelectionChecker

    fun getStringActions(): StringActions
    fun getCallActions(): CallActions
    fun getIntentActions(): IntentActions

    fun getThemeProvider(): ThemeProvider

}
