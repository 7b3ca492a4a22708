package com.vk.im.engine.internal.bg_tasks.tasks.attach_upload

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.OnChangeListener
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachAudioMsg
import com.vk.im.engine.models.attaches.AttachDoc
import com.vk.im.engine.models.attaches.AttachGraffiti
import com.vk.im.engine.models.attaches.AttachImage
import com.vk.im.engine.models.attaches.AttachStory

/**
 * Picks the upload task for an attach by its runtime type and runs it at once, returning its
 * handle. A new task object is made for each call, so progress state is never shared between
 * uploads.
 */
internal class UploadTaskSelector(private val env: EngineApi) : AttachUploader {

    /**
     * Lists the same five types that startUpload dispatches on; adding a type needs both places
     * changed.
     */
    override fun canUpload(attach: Attach): Boolean
            = attach is AttachImage
            || attach is AttachDoc
            || attach is AttachAudioMsg
            || attach is AttachGraffiti
            || attach is AttachStory


    override fun startUpload(attach: Attach, listener: OnChangeListener): UploadHandle {
        when (attach) {
            is AttachImage -> return PhotoUploadTask2(env, attach).startUpload(attach, listener)
            is AttachDoc -> return DocUploadTask(env, attach).startUpload(attach, listener)
            is AttachAudioMsg -> return AudioMsgUploadTask(env, attach).startUpload(attach, listener)
            is AttachGraffiti -> return GraffitiUploadTask2(env, attach).startUpload(attach, listener)
            is AttachStory -> return StoryUploader(env, attach).startUpload(attach, listener)
        }

        // Reached for any attach outside the five types.
        throw UnsupportedOperationException("Unsupported attach: $attach")
    }
}
