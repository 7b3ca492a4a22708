/*
 * Uploads a voice-message attach in the three server steps the base task drives. It asks
 * docs.getUploadServer for an audio_message upload URL, posts the local file and its waveform to
 * that URL, and registers the result through docs.save. The saved id, duration, waveform and owner
 * are then set on the result of copy(). No conversion is used, so the base task goes straight from
 * the local file to the upload.
 */
package com.vk.im.engine.internal.bg_tasks.tasks.attach_upload

import android.net.Uri
import com.vk.im.api.CacheableRequest
import com.vk.im.api.CachedRequest
import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.parsers.AudioMessageParser
import com.vk.im.engine.internal.parsers.UploadFileParser
import com.vk.im.engine.internal.parsers.UploadUrlParser
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachAudioMsg
import com.vk.im.engine.models.attaches.upload.AudioMsgSaveResult

internal class AudioMsgUploadTask(env: EngineApi,
                                  msg: AttachAudioMsg
) : BaseUploadTask<Attach, String, String, AudioMsgSaveResult>(env, msg) {

    override fun canUpload(attach: Attach): Boolean = attach is AttachAudioMsg

    override fun requestUploadServer(): String {
        val getServerRequest = CachedRequest.Builder()
                .withPath("docs.getUploadServer")
                .withParam("type", "audio_message")
                .setCacheable(true)
                .withBaseUrl("5.83")
                .build()

        return env.apiConfig.execute(getServerRequest, UploadUrlParser)
    }

    /**
     * The cast holds because the constructor only accepts an AttachAudioMsg.
     */
    override fun getLocalFile(): Uri = Uri.parse((attach as AttachAudioMsg).localFile)

    override fun needsConversion(): Boolean = false

    /**
     * Only reached when needsConversion returns true, which it never does here.
     */
    override fun convert(): Uri = throw NotImplementedError()

    override fun uploadFile(uploadServer: String, file: Uri): String {
        // The waveform is sent as text with spaces stripped: an array 1, 5, 9 renders as [1, 5, 9]
        // and goes out as [1,5,9].
        val uploadRequest = CacheableRequest.Builder()
                .setUrl(uploadServer)
                .addParam("file", getLocalFile())
                .addParam("waveform", (attach as AttachAudioMsg).waveForm.contentToString().replace(" ", ""))
                .setCacheable(true)
                .setRetries(env.imConfig.maxRetryCount)
                .build()
        // Passing this routes the request's byte progress to the base task's onProgress, inside
        // the upload stage.
        return env.apiConfig.execute(uploadRequest, this, UploadFileParser)
    }

    override fun save(uploadedFile: String): AudioMsgSaveResult {
        val saveRequest = CachedRequest.Builder()
                .withPath("docs.save")
                .withParam("file", uploadedFile)
                .setCacheable(true)
                .withBaseUrl("5.83")
                .build()

        return env.apiConfig.execute(saveRequest, AudioMessageParser)
    }

    override fun buildAttach(saveInfo: AudioMsgSaveResult)
            = (attach as AttachAudioMsg).copy().apply {
        id = saveInfo.id
        duration = saveInfo.duration
        waveForm  = saveInfo.waveform
        ownerId = saveInfo.ownerId
    }
}
