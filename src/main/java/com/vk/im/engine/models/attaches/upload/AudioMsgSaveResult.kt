package com.vk.im.engine.models.attaches.upload

/** A voice message as docs.save stored it: the document and its audio preview (duration, waveform, links). */
class AudioMsgSaveResult(
        val id: Int,
        val ownerId: Int,
        val title: String,
        val date: Long,
        val size: Int,
        val ext: String,
        val url: String,
        val type: Int,
        val duration: Int,
        val waveform: ByteArray,
        val urlMp3: String,
        val urlOgg: String
)
