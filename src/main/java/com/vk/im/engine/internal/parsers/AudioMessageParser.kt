/*
 * Turns a saved voice-message response into an AudioMsgSaveResult by reading the first element of
 * the "response" array for file fields and its nested preview.audio_msg object for playback
 * fields, then filling the waveform byte by byte. Any JSONException from a missing or mistyped
 * required key is rethrown as VKApiIllegalResponseException.
 */
package com.vk.im.engine.internal.parsers

import com.vk.im.api.ResponseParser
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import com.vk.im.engine.models.attaches.upload.AudioMsgSaveResult
import org.json.JSONException
import org.json.JSONObject

object AudioMessageParser : ResponseParser<AudioMsgSaveResult> {

    override fun parse(response: String): AudioMsgSaveResult {
        return parseAudioMessage(response)
    }

    private fun parseAudioMessage(response: String): AudioMsgSaveResult {
        try {
            // Only index 0 is read; an empty array throws JSONException, which ends up as the API
            // exception.
            val jsonAudio = JSONObject(response).getJSONArray("response").getJSONObject(0)
            val jsonPreview = jsonAudio.getJSONObject("preview").getJSONObject("audio_msg")
            val jsonWaveform = jsonPreview.getJSONArray("waveform")

            val audioId = jsonAudio.getInt("id")
            val ownerId = jsonAudio.getInt("owner_id")
            // Title is the one optional field and becomes empty when absent.
            val title = jsonAudio.optString("title", "")
            // seconds to milliseconds
            val date = jsonAudio.getLong("date") * 1000L
            val size = jsonAudio.getInt("size")
            val fileExt = jsonAudio.getString("ext")
            val url = jsonAudio.getString("url")
            val type = jsonAudio.getInt("type")

            val duration = jsonPreview.getInt("duration")
            val urlOgg = jsonPreview.getString("link_ogg")
            val urlMp3 = jsonPreview.getString("link_mp3")
            // Allocated zero-filled at the waveform's length; values are written into
            // audioMessage.waveform after construction.
            val waveform = ByteArray(jsonWaveform.length())

            val audioMessage = AudioMsgSaveResult(
                    audioId,
                    ownerId,
                    title,
                    date,
                    size,
                    fileExt,
                    url,
                    type,
                    duration,
                    waveform,
                    urlMp3,
                    urlOgg)
            for (i in 0 until jsonWaveform.length())
                // Masking keeps the low 8 bits, so 200 is stored as byte -56 and 300 as 44.
                audioMessage.waveform[i] = ((jsonWaveform.getInt(i) and 0xff).toByte())
            return audioMessage
        } catch (e: JSONException) {
            throw VKApiIllegalResponseException(e)
        }
    }
}
