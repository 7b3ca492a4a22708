/*
 * Builds recorders: createDefault returns an OriginalRecorder with no render attached, while
 * create picks a recorder by recording type and device API level, then attaches the camera render
 * to it.
 */
package com.vk.media

import android.content.Context
import android.os.Build
import com.vk.media.camera.CameraRender
import com.vk.media.ext.streaming.StreamingRecorder
import com.vk.media.recorder.BaseRecorder
import com.vk.media.recorder.CompatRecorder
import com.vk.media.recorder.LoopRecorder
import com.vk.media.recorder.NativeRecorder
import com.vk.media.recorder.OriginalRecorder
import com.vk.media.recorder.RecorderBase
import com.vk.media.recorder.RewindRecorder

object RecorderFactory {

    @JvmStatic
    fun createDefault(): RecorderBase {
        return OriginalRecorder()
    }

    @JvmStatic
    fun create(
        context: Context,
        render: CameraRender,
        type: RecorderBase.RecordingType,
        accurateRecording: Boolean
    ): RecorderBase {
        val recorder: BaseRecorder
        // Types are compared by identity; LOOP, REWIND and LIVE each get their own recorder, and
        // any other type falls through to the API check below.
        if (type === RecorderBase.RecordingType.LOOP) {
            recorder = LoopRecorder()
        } else if (type === RecorderBase.RecordingType.REWIND) {
            recorder = RewindRecorder(context)
        } else if (type === RecorderBase.RecordingType.LIVE) {
            recorder = StreamingRecorder(context, true)
        } else if (accurateRecording || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            recorder = CompatRecorder(context, false)
        } else {
            recorder = NativeRecorder()
        }

        recorder.setRender(render)
        return recorder
    }

}
