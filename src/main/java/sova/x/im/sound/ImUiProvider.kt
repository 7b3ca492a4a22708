/*
 * Gives the IM UI's bridge the app's implementations. Each property getter returns one of this
 * package's singleton objects, except audioPlayer and audioMsgPlayer, which build a new instance
 * on every read, so callers who need one player across calls should keep the object they get back.
 */
package sova.x.im.sound

import com.vk.im.ui.bridge.AttachActions
import com.vk.im.ui.bridge.CallActions
import com.vk.im.ui.bridge.DialogActions
import com.vk.im.ui.bridge.DocActions
import com.vk.im.ui.bridge.ImBridge
import com.vk.im.ui.bridge.IntentActions
import com.vk.im.ui.bridge.MemberActions
import com.vk.im.ui.bridge.SelectionChecker
import com.vk.im.ui.bridge.StringActions
import com.vk.im.ui.bridge.ThemeProvider
import com.vk.im.ui.media.audio.AudioPlayer
import com.vk.im.ui.media.audiomsg.AudioMsgPlayer
import sova.im.AudioMsgPresenter
import sova.im.AudioPlayerProvider

object ImUiProvider : ImBridge {

    override val attachActions: AttachActions get() = DialogNavigator

    override val dialogActions: DialogActions get() = ChatNavigator

    override val memberActions: MemberActions get() = MemberNavigator

    /**
     * A new AudioPlayerProvider is created on every access, so two reads return different objects.
     */
    override val audioPlayer: AudioPlayer get() = AudioPlayerProvider()

    override val selectionChecker: SelectionChecker get() = AuthChecker

    override val audioMsgPlayer: AudioMsgPlayer get() = AudioMsgPresenter()

    override val stringActions: StringActions get() = ShareActionHandler

    override val callActions: CallActions get() = StickerHelper

    override val docActions: DocActions get() = AttachPreviewHelper

    override val intentActions: IntentActions get() = NotificationCanceller

    override val themeProvider: ThemeProvider get() = ThemedContextProvider
}
