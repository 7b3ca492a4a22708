/*
 * Starts or rejoins a video upload for one message in one conversation. It first reuses a matching
 * task that is already running. Otherwise it saves the video through VideoSaver, which yields an
 * upload URL and a video with its own local id, and enqueues a MsgVideoUploadTask for it.
 */
package com.vk.im.engine.internal.bg_tasks.tasks.attach_upload

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.OnChangeListener
import com.vk.im.engine.internal.bg_tasks.tasks.videoupload.MsgVideoUploadTask
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachVideo

internal class  VideoUploader(
        private val env: EngineApi,
        private val convId: Int,
        private val msgId: Int) : AttachUploader {

    override fun canUpload(attach: Attach): Boolean = attach is AttachVideo

    override fun startUpload(attach: Attach, listener: OnChangeListener): UploadHandle {
        val videoAttach = if (attach is AttachVideo) attach else throw UnsupportedOperationException("Unsupported attach: $attach")


        // Checked before saving, so a repeat call does not save the same video twice.
        env.bgTaskManager.runMatching(VideoTaskFilter(attach))?.let { return UploadHandle(attach, it) } //then task already running

        val savedVideo = VideoSaver.save(env, videoAttach, listener)

        val task = MsgVideoUploadTask.VideoUploadTaskBuilder()
                .setDialogId(convId)
                .setMsgLocalId(msgId)
                .setAttachLocalId(savedVideo.video.localId)
                .setUploadUrl(savedVideo.uploadUrl)
                .build()

        // The handle carries the saved video, not the passed attach, and uses the queued task's
        // result as its future.
        return UploadHandle(savedVideo.video, env.bgTaskManager.enqueue(this, task))
    }
}
