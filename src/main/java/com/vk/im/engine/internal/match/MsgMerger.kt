/*
 * Merges a received message into its stored counterpart so that locally held data survives a
 * server refresh. First, every attachment in the message and in its nested forwards is marked
 * synced. Then each received media attachment is paired with a stored one by class and id, and the
 * merged result replaces it. A link to a story is swapped for the stored story, updated with the
 * link's data. The sender is always taken from the stored message.
 */
package com.vk.im.engine.internal.match

import com.vk.core.extensions.parseIntOrNull
import com.vk.im.engine.EngineApi
import com.vk.im.engine.models.HasSender
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachAudioMsg
import com.vk.im.engine.models.attaches.AttachDoc
import com.vk.im.engine.models.attaches.AttachGraffiti
import com.vk.im.engine.models.attaches.AttachImage
import com.vk.im.engine.models.attaches.AttachLink
import com.vk.im.engine.models.attaches.AttachStory
import com.vk.im.engine.models.attaches.AttachSyncState
import com.vk.im.engine.models.attaches.AttachVideo
import com.vk.im.engine.models.attaches.AttachWithId
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.MessageAttachments

internal object MsgMerger {
    fun mergeMessage(engine: EngineApi, receivedMsg: HasSender, storedMsg: HasSender) {
        // The sender is overwritten even when attachment merging is skipped.
        receivedMsg.from = storedMsg.from

        // Both messages must carry attachments. Otherwise only the sender is merged.
        if (receivedMsg is MessageAttachments && storedMsg is MessageAttachments) {

            mergeAttaches(engine, receivedMsg.attaches)
            mergeFwdMsgs(engine, receivedMsg.forwards)

            val storedMsgAttaches = storedMsg.attaches

            // index follows the loop position, so a merged attachment can be written back into the
            // same slot.
            var index = 0
            for (attach in receivedMsg.attaches) {
                if (attach is AttachImage) {
                    val storedAttach = findMatchingAttach(storedMsgAttaches, attach)
                    if (null != storedAttach) {
                        // copyFrom writes the merged data into the existing object, so the list
                        // entry is unchanged while its fields are updated.
                        attach.copyFrom(AttachMerger.mergeImage(storedAttach, attach))
                    }
                } else if (attach is AttachVideo) {
                    val storedAttach = findMatchingAttach(storedMsgAttaches, attach)
                    if (null != storedAttach) {
                        attach.copyFrom(AttachMerger.mergeVideo(storedAttach, attach))
                    }
                } else if (attach is AttachDoc) {
                    val storedAttach = findMatchingAttach(storedMsgAttaches, attach)
                    if (null != storedAttach) {
                        // Docs are replaced in the list instead. This writes to the index being
                        // iterated, but does not add to or remove from the list.
                        receivedMsg.attaches[index] = AttachMerger.mergeDoc(storedAttach, attach)
                    }
                } else if (attach is AttachAudioMsg) {
                    val storedAttach = findMatchingAttach(storedMsgAttaches, attach)
                    if (null != storedAttach) {
                        attach.copyFrom(AttachMerger.mergeAudioMsg(storedAttach, attach))
                    }
                } else if (attach is AttachGraffiti) {
                    val storedAttach = findMatchingAttach(storedMsgAttaches, attach)
                    if (null != storedAttach) {
                        attach.copyFrom(AttachMerger.mergeGraffiti(storedAttach, attach))
                    }
                } else if (attach is AttachLink) {
                    // Only links whose URL fully matches the story pattern are merged. Group 2 is
                    // read as the story id and group 3 as the access key.
                    val matcher = AttachStory.LINK_PATTERN.matcher(attach.url)
                    if (matcher.matches()) {
                        val storyId = parseIntOrNull(matcher.group(2))
                        val accessKey = matcher.group(3)

                        // If the id does not parse to an int, nothing matches and the link stays
                        // as it was.
                        val storedStory = storedMsgAttaches.filterIsInstance<AttachStory>().firstOrNull { (storyId != null) && (it.id == storyId) }
                        if (null != storedStory) {
                            val mergedAttach = AttachMerger.mergeStory(storedStory, attach, accessKey)
                            // The link is replaced by a story. For example, a link for story 5
                            // becomes the stored story 5 with the link's images and texts.
                            receivedMsg.attaches[index] = mergedAttach
                        }
                    }
                }
                index++
            }
        }
    }

    @JvmStatic
    private fun <T : AttachWithId> findMatchingAttach(list: List<Attach>, attach: T): T? {
        if (list.isEmpty()) {
            return null
        }

        return list
                .asSequence()
                .filter { attach::class.java.isInstance(it) }
                .firstOrNull { (it as AttachWithId).id == attach.id } as T?
    }

    /**
     * Recurses through forwards of forwards, one level per nesting depth, marking the attachments
     * at every level.
     */
    fun mergeFwdMsgs(engine: EngineApi, forwards: List<FwdMsg>) {
        if (forwards.isEmpty()) {
            return
        }

        for (fwd in forwards) {
            mergeAttaches(engine, fwd.attaches)
            mergeFwdMsgs(engine, fwd.forwards)
        }
    }

    @JvmStatic
    fun mergeAttaches(engine: EngineApi, attaches: Collection<Attach>) {
        if (attaches.isEmpty()) {
            return
        }

        for (attach in attaches) {
            attach.syncState = AttachSyncState.DONE
        }
    }
}
