/*
 * Runs a camera preview that feeds each frame to a QR decoder and reports decoded text to a
 * listener on the main thread. The constructor registers this object as the preview callback,
 * supplies one frame-sized buffer, sets the preview size, starts, and then sends the decoder as a
 * frame callback. onFrame decodes on the caller's thread and only then hands the same buffer back
 * to the camera, so with a single buffer the next frame can arrive only after the previous decode
 * ends.
 */
package com.vk.media.camera.qrcode;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vk.media.MediaUtils;
import com.vk.media.camera.CameraManager;
import com.vk.media.camera.CameraSource;
import com.vk.media.camera.CameraUtils;

public final class QrScannerPreview extends CameraSource.PreviewCallbackBase{

    /**
     * Decodes frames synchronously and posts non-empty results to the main looper.
     */
    public static class QrFrameDecoder implements CameraSource.FrameCallback {

        private final Handler mainHandler;
        private QrUtils.ResultListener listener;

        public QrFrameDecoder() {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void onFrame(final byte[] frameData, int frameWidth, int frameHeight, int rotation) {
            final String text = QrUtils.decodeFrame(frameData, frameWidth, frameHeight);
            if (!TextUtils.isEmpty(text) && listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is read again because clearListener may run between posting
                        // and running, and in that case the pending result is dropped.
                        if (listener != null) {
                            listener.onResult(text);
                        }
                    }
                });
            }
        }

        public final void setListener(QrUtils.ResultListener listener) {
            this.listener = listener;
        }

        public final void clearListener() {
            this.listener = null;
        }
    }

    private final CameraManager.CameraProxy source;
    private final QrFrameDecoder decoder;

    public QrScannerPreview(CameraManager.CameraProxy source, QrUtils.ResultListener listener) {
        this.source = source;
        this.decoder = new QrFrameDecoder();
        this.decoder.setListener(listener);

        final MediaUtils.FrameSize size = new MediaUtils.FrameSize(source.getParameters().getPreviewSize());
        this.source.setPreviewCallback(this);
        // The buffer size comes from the preview size, so it holds exactly one preview frame.
        this.source.addCallbackBuffer(CameraSource.createBuffer(CameraUtils.getFrameBytes(size)));
        this.setPreviewSize(size);
        this.start();
        this.sendAddCallback(decoder);
    }

    /** После базовой обработки отключаем слушателя декодера */
    @Override
    public final void waitUntilStarted() {
        super.waitUntilStarted();
        decoder.clearListener();
    }

    @Override
    public final void onFrame(byte[] data, int width, int height, int rotation) {
        decoder.onFrame(data, width, height, rotation);
        // Returning the buffer after decoding lets the camera fill it with the next frame.
        source.addCallbackBuffer(data);
    }
}
