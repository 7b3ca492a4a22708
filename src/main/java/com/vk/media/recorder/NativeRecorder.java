package com.vk.media.recorder;

import com.vk.core.util.AppContextHolder;
import com.vk.media.ext.streaming.StreamingRecorder;

/**
 * The recorder of a plain clip drawn by the camera's renderer (RecorderFactory's default on current
 * systems): the renderer draws into the platform encoder's input surface (getSurface), which
 * records to the file.
 */
public final class NativeRecorder extends StreamingRecorder {
    public NativeRecorder() {
        super(AppContextHolder.appContext, false);
    }
}
