package sova.x.im.sound

import android.content.Context
import com.vk.im.ui.bridge.CallActions
import com.vk.stickers.StickerCache
import sova.im.ImNavigator

object StickerHelper : CallActions {

    /**
     * Loads the packs when none are loaded yet, so that canCall answers for them.
     */
    override fun init() = StickerCache.get().preload()

    /**
     * State is read from the sticker cache on every access. Nothing is cached here.
     */
    override fun isCallActive(): Boolean = StickerCache.get().isPlaying

    override fun canCall(id: Int): Boolean = StickerCache.get().isAvailable(id)

    override fun stopCall() = StickerCache.get().stopPlayback()

    override fun showCallOptions(context: Context, id: Int) = ImNavigator(context).showCallOptions(id)
}
