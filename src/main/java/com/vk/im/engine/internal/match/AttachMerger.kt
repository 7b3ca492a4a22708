/*
 * Merges a freshly received attachment with the version already in storage. Each merge starts from
 * a copy of the received attachment, so server data wins. It then carries over the locally held
 * fields from the stored one: local id, downloaded file and local images. mergeStory is the
 * exception: it builds a story from a stored story plus a link's data.
 */
package com.vk.im.engine.internal.match

import com.vk.im.engine.models.ImageList
import com.vk.im.engine.models.attaches.AttachAudioMsg
import com.vk.im.engine.models.attaches.AttachDoc
import com.vk.im.engine.models.attaches.AttachGraffiti
import com.vk.im.engine.models.attaches.AttachImage
import com.vk.im.engine.models.attaches.AttachLink
import com.vk.im.engine.models.attaches.AttachStory
import com.vk.im.engine.models.attaches.AttachVideo

internal object AttachMerger {
    @JvmStatic
    fun mergeImage(storedAttach: AttachImage, receivedAttach: AttachImage): AttachImage {
        // Working on a copy leaves both arguments untouched. Callers then decide whether to copy
        // the result into the received object or replace it.
        val result = receivedAttach.copy()
        result.localId = storedAttach.localId
        result.localImageList = storedAttach.localImageList
        return result
    }

    @JvmStatic
    fun mergeVideo(storedAttach: AttachVideo, receivedAttach: AttachVideo): AttachVideo {
        // Video is copied through its copy constructor rather than copy(), but the pattern is the
        // same.
        val result = AttachVideo(receivedAttach)
        result.localId = storedAttach.localId
        result.localImages = storedAttach.localImages
        result.localFile = storedAttach.localFile
        return result
    }

    @JvmStatic
    fun mergeDoc(storedAttach: AttachDoc, receivedAttach: AttachDoc): AttachDoc {
        val result = receivedAttach.copy()
        result.localId = storedAttach.localId
        result.localFile = storedAttach.localFile
        result.localImageList = storedAttach.localImageList
        return result
    }

    @JvmStatic
    fun mergeAudioMsg(storedAttach: AttachAudioMsg, receivedAttach: AttachAudioMsg): AttachAudioMsg {
        val result = receivedAttach.copy()
        result.localId = storedAttach.localId
        result.localFile = storedAttach.localFile

        return result
    }

    @JvmStatic
    fun mergeGraffiti(storedAttach: AttachGraffiti, receivedAttach: AttachGraffiti): AttachGraffiti {
        val result = receivedAttach.copy()
        result.localId = storedAttach.localId
        result.localImageList = storedAttach.localImageList

        return result
    }

    @JvmStatic
    fun mergeStory(story: AttachStory, link: AttachLink, accessKey: String): AttachStory {
        val result = story.copy()
        // The link's image list is copied into a new list, so the story and the link do not share
        // one list.
        result.remoteImages = ImageList(link.imageList.toMutableList())
        result.accessKey = accessKey
        result.buttonText = link.buttonText
        result.titleText = link.title

        return result
    }
}
