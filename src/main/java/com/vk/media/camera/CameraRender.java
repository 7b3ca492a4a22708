package com.vk.media.camera;

import android.hardware.Camera;

import com.vk.dto.masks.Mask;

/**
 * The story camera's renderer as its callers see it from outside: whether this device can run the
 * camera (StoriesController.isCameraAvailable, MaskManager) and which mask engine version it runs.
 */
public class CameraRender {

    /** The device has a camera to render. */
    public static boolean isSupported() {
        return Camera.getNumberOfCameras() > 0;
    }

    /** The mask engine version the renderer runs: the newest a mask may need (Mask.getSupportedVersion). */
    public static int getVersion() {
        return Mask.getSupportedVersion();
    }
}
