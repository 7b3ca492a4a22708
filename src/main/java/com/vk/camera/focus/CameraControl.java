package com.vk.camera.focus;

import android.content.Context;

import com.vk.media.recorder.RecorderBase;

/**
 * What the camera's debug mode button (RecordingModeButton) switches on the camera: the kind of
 * recording, and a live stream to a url.
 */
public interface CameraControl {
    Context getContext();

    void setRecordingType(RecorderBase.RecordingType type);

    boolean isLive();

    void stopLive();

    void setStreamingUrl(String url);
}
