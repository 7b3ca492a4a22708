package com.vk.media.recorder;

import android.content.Context;

import com.vk.media.ext.streaming.StreamingRecorder;

/**
 * The recorder of a plain clip where it must be exact (RecorderFactory: accurate recording, or an
 * old system): the streamer's encoder records the camera's frames to the file, not live.
 */
public final class CompatRecorder extends StreamingRecorder {
    public CompatRecorder(Context context, boolean live) {
        super(context, live);
    }
}
