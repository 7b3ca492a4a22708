/*
 * Turns one or more messages into a single formatted string with MsgListFormatter. formatText does
 * the work synchronously: it loads the messages from cache, orders them as requested, fetches
 * profile info for their peers from cache, and formats them for the engine's current member. The
 * createText variants wrap that blocking call in an RxJava Single. The Single emits the text, or
 * the thrown exception, on subscription, so the work runs on whatever scheduler the subscriber
 * picks.
 */
package com.vk.im.ui.msgtext

import android.content.Context
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.etc.MembersInfoGetArgs
import com.vk.im.engine.commands.etc.MembersInfoGetCmd
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.utils.collection.IntArrayList
import com.vk.im.engine.utils.peers.MessagePeers
import com.vk.im.ui.formatters.MsgListFormatter
import io.reactivex.Single

object MsgTextFormatter {

    @JvmStatic
    fun createText(context: Context, imEngine: ImEngine, msgLocalId: Int): Single<String> {
        // Any Exception from loading or formatting goes to onError instead of escaping the create
        // block.
        return Single.create<String> { emitter ->
            try {
                val text = formatText(context, imEngine, msgLocalId)
                emitter.onSuccess(text)
            } catch (ex: Exception) {
                emitter.onError(ex)
            }
        }
    }

    @JvmStatic
    fun createText(context: Context, imEngine: ImEngine, ids: IntArrayList): Single<String> {
        return Single.create<String> { emitter ->
            try {
                val text = formatText(context, imEngine, ids)
                emitter.onSuccess(text)
            } catch (ex: Exception) {
                emitter.onError(ex)
            }
        }
    }

    fun formatText(context: Context, imEngine: ImEngine, msgLocalId: Int): String {
        return formatText(context, imEngine, IntArrayList.of(msgLocalId))
    }

    fun formatText(context: Context, imEngine: ImEngine, ids: IntArrayList): String {
        val loader = MessageLoader()
        val msgResult = loader.loadMessage(imEngine, ids, Source.CACHE)
        val cached = msgResult.msg.cached
        // Messages in the order of the requested ids
        val msgWithAttaches = ArrayList<Msg>(ids.size())
        // Walking ids instead of the map keeps the output in request order; for example, ids [7,
        // 3] yield message 7, then message 3.
        ids.forEach { msgWithAttaches.add(cached.get(it)) }
        val membersResult = imEngine.executeBlocking(this, MembersInfoGetCmd(
                MembersInfoGetArgs.Builder()
                        .mergeIds(MessagePeers.collectPeerIds(msgWithAttaches))
                        .setSource(Source.CACHE)
                        .setAwaitNetwork(true)
                        .setPayload(null)
                        .build()
        )) as ProfilesInfo
        val member = imEngine.member
        val formatter = MsgListFormatter(context)
        // The formatter joins all the listed messages into one string.
        return formatter.formatMessages(msgWithAttaches, membersResult, member)
    }
}
