package com.vk.im.ui.bridge

import com.vk.im.ui.media.audio.AudioPlayer
import com.vk.im.ui.media.audiomsg.AudioMsgPlayer

/**
 * The main bridge interface of this module
 */
interface ImBridge {

    /**
     * Every getter returns one host-supplied service. The module reaches the bridge through
     * ImBridgeHolder.bridge.
     */
    val audioPlayer: AudioPlayer
    val audioMsgPlayer: AudioMsgPlayer

    val memberActions: MemberActions
    val dialogActions: DialogActions
    val attachActions: AttachActions
    val docActions: DocActions
    val selectionChecker: SelectionChecker

    val stringActions: StringActions
    val callActions: CallActions
    val intentActions: IntentActions

    val themeProvider: ThemeProvider

}
