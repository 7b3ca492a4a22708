/*
 * Groups the camera facing values, the recording callbacks that AbstractCameraRecorder forwards
 * recorder info and errors to, and a pair of zoom level accessors.
 */
package com.vk.camera;

import java.io.File;

public final class CameraObject {

    public enum CameraMode {
        FRONT,
        BACK
    }

    public interface CameraListener {
        void onStarted();

        void onProgress(long mills, long maxMills);

        void onFileReady(File file);

        void onStopped();

        void onInfo(int what, int extra);

        void onError(int what, int info);
    }

    public interface ZoomControl {
        float getZoomLevel();

        void setZoomLevel(float level);
    }
}
