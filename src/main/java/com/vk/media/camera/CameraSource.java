/*
 * Delivers camera preview frames from android.hardware.Camera to registered callbacks on a worker
 * thread. open configures the camera with NV21 format and the supported FPS range closest to the
 * target. It then queues three reusable buffers, starts a PreviewCallbackBase worker and registers
 * the first callback. The camera passes each filled buffer to onPreviewFrame, which posts it to
 * PreviewHandler. The handler calls BufferCallback.onFrame, which hands the bytes to every
 * callback and returns the buffer to the camera. The callback list changes only through handler
 * messages, so adds and the MSG_STOP clear both run on the worker thread.
 */
package com.vk.media.camera;

import android.hardware.Camera;
import android.os.Message;
import android.util.Log;

import com.vk.media.MediaUtils;
import com.vk.media.frame.Workers;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class CameraSource
{
    private static final String TAG = "e";
    private float targetFps;

    private Camera.CameraInfo cameraInfo;
    /**
     * One worker serves this source for its whole life; open and stop reuse it.
     */
    private PreviewCallbackBase previewCallback = new BufferCallback();
    /**
     * Byte length expected of a preview buffer. Frames of any other length are not dispatched.
     */
    private int previewBufferSize = 0;
    private Camera camera;

    public final class BufferCallback extends PreviewCallbackBase
    {
        @Override
        protected final void clearCallbacks()
        {
            super.clearCallbacks();
            try
            {
                // A failure while unregistering is ignored, so the list is still cleared and
                // camera is still nulled. With camera null, onFrame stops returning buffers and
                // isOpen reports false.
                camera.setPreviewCallbackWithBuffer(null);
            } catch (Throwable ignored)
            {
            }

            camera = null;
        }

        @Override
        public final void onFrame(byte[] data, int width, int height, int displayRotation)
        {
            // Buffers whose length differs from previewBufferSize are skipped but still returned
            // to the camera below.
            if(!callbacks.isEmpty() && data.length == previewBufferSize)
            {
                // The displayRotation argument is not used. Rotation is recomputed for each frame
                // from the current display rotation and the camera info, so it follows device
                // rotation.
                int rotation = CameraUtils.getRotation2(CameraUtils.getDisplayRotation(), cameraInfo);
                for(FrameCallback callback : callbacks)
                {
                    callback.onFrame(data, width, height, rotation);
                }
            }

            if(camera != null)
            {
                // Returning the buffer puts it back in the camera's queue. Without this, the three
                // buffers queued in open are used up and no more frames arrive.
                camera.addCallbackBuffer(data);
            }
        }
    };

    public interface FrameCallback
    {
        void onFrame(byte[] data, int width, int height, int displayRotation);
    }

    public static byte[] createBuffer(int frameSize)
    {
        byte[] buffer = new byte[frameSize];
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        // Checks that the ByteBuffer is backed by the very same array. Otherwise it throws instead
        // of returning a buffer.
        if(byteBuffer.hasArray() && byteBuffer.array() == buffer)
        {
            return buffer;

        } else
        {
            throw new IllegalStateException("Failed to create valid buffer for camera source.");
        }
    }

    public final boolean open(Camera camera, int requestedCameraId, FrameCallback callback)
    {
        // A null camera returns false and leaves all state untouched.
        if(camera != null)
        {
            if(this.camera != null)
            {
                // Reopening first quits the previous session's handler, before the new camera is
                // configured.
                previewCallback.waitUntilStarted();
            }

            try
            {
                this.camera = camera;
                this.cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(requestedCameraId, this.cameraInfo);

                Camera.Parameters parameters = this.camera.getParameters();
                int previewFormat = CameraUtils.getPreviewFormat();
                parameters.setPreviewFormat(previewFormat);

                // The preview size is read from the parameters, not set here. It drives both the
                // buffer size and the frame dimensions.
                MediaUtils.FrameSize previewSize = new MediaUtils.FrameSize(parameters.getPreviewSize());

                int[] range = chooseFpsRange(parameters, targetFps);
                // An empty list of supported ranges leaves null here. The exception is caught
                // below and open returns false.
                if (range == null) {
                    throw new RuntimeException("Could not find suitable preview frames per second range.");
                }

                parameters.setPreviewFpsRange(range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                        range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);

                this.camera.setParameters(parameters);
                this.camera.setPreviewCallbackWithBuffer(previewCallback);

                // For 640×360 NV21 this gives 345600 bytes per buffer.
                previewBufferSize = CameraUtils.getFrameBytes(previewSize);

                // Three preview buffers are queued to the camera.
                final int bufferCount = 3;
                for (int i = 0; i < bufferCount; ++i)
                {
                    byte[] buffer = createBuffer(previewBufferSize);
                    this.camera.addCallbackBuffer(buffer);
                }

                // Start the preview display thread.
                previewCallback.setPreviewSize(previewSize);
                // start must follow setPreviewSize, because the handler reads that size for every
                // frame. The callback is sent only after start, since sendAddCallback needs a
                // handler.
                previewCallback.start();

                // Attach frame callback.
                previewCallback.sendAddCallback(callback);

                return true;

            } catch (Throwable e)
            {
                Log.e(TAG, "can't setup camera " + e);
                return false;
            }
        }

        return false;
    }

    public final void stop()
    {
        // Only quits the worker's handler. The camera itself is not stopped or released here.
        previewCallback.waitUntilStarted();
    }

    public final void addFrameCallback(FrameCallback callback)
    {
        previewCallback.sendAddCallback(callback);
    }

    public final boolean isOpen()
    {
        return camera != null;
    }

    private static int[] chooseFpsRange(Camera.Parameters parameters, float fps) {

        // FPS ranges are in thousandths of a frame per second. For a target of 25 the desired
        // value is 25000. A range of [15000, 30000] scores 10000 + 5000 = 15000, while [25000,
        // 25000] scores 0 and wins. On a tie the earlier range is kept.
        int desiredPreviewFps = (int) (fps * 1000.0f);
        // Selects a range with minimal absolute deviation from the requested FPS.
        int[] selectedFpsRange = null;
        int minDiff = Integer.MAX_VALUE;
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        for (int[] range : ranges) {
            int deltaMin = desiredPreviewFps - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
            int deltaMax = desiredPreviewFps - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            int diff = Math.abs(deltaMin) + Math.abs(deltaMax);
            if (diff < minDiff) {
                selectedFpsRange = range;
                minDiff = diff;
            }
        }
        return selectedFpsRange;
    }

    public CameraSource(float targetFps)
    {
        this.targetFps = targetFps;
    }

    public static abstract class PreviewCallbackBase extends Workers.WorkerThread2 implements Camera.PreviewCallback, FrameCallback
    {
        /**
         * Must be set before the worker gets a frame, because the handler reads it for every
         * preview message.
         */
        private MediaUtils.FrameSize previewSize = null;
        protected LinkedList<FrameCallback> callbacks = new LinkedList<FrameCallback>();

        public final void setPreviewSize(MediaUtils.FrameSize previewSize)
        {
            this.previewSize = previewSize;
        }

        /**
         * Quits the worker's handler if one exists. It does not wait or block.
         */
        public void waitUntilStarted()
        {
            PreviewHandler handler = (PreviewHandler) this.handler;
            if(handler != null)
            {
                handler.quit();
            }
        }

        /**
         * Adds go through the handler so the list is touched only on the worker thread. With no
         * handler yet, the add is only logged. When the worker is not alive, it is dropped
         * silently.
         */
        protected final void sendAddCallback(FrameCallback callback)
        {
            PreviewHandler handler = (PreviewHandler) this.handler;
            if(handler != null)
            {
                if(handler.isWorkerAlive())
                {
                    handler.sendMessage(handler.obtainMessage(MSG_ADD_CALLBACK, callback));
                }

            } else
            {
                Log.e(TAG, "call decoder.start() before");
            }
        }

        protected void clearCallbacks()
        {
            callbacks.clear();
        }

        protected final void addCallback(FrameCallback callback)
        {
            // Duplicates are ignored, as judged by equals.
            if(!callbacks.contains(callback))
            {
                callbacks.add(callback);
            }
        }

        @Override
        protected final Workers.WorkerHandler createHandler()
        {
            return new PreviewHandler(this);
        }


        @Override
        public void onPreviewFrame(byte[] data, Camera camera)
        {
            PreviewHandler handler = (PreviewHandler) this.handler;
            if(handler != null)
            {
                if(handler.isWorkerAlive())
                {
                    handler.sendMessage(handler.obtainMessage(MSG_ONPREVIEW, data));
                }
            }
        }
    }

    private static final int MSG_STOP = -2;
    private static final int MSG_ONPREVIEW = 1;
    private static final int MSG_ADD_CALLBACK = 2;

    public static final class PreviewHandler extends Workers.WorkerHandler
    {
        PreviewHandler(PreviewCallbackBase codec)
        {
            super(codec);
        }

        @Override
        public final void handleMessage(Message inputMessage)
        {
            // Messages that arrive after the owner is gone or stopped are dropped, including
            // MSG_STOP.
            PreviewCallbackBase decoder = (PreviewCallbackBase) owner.get();
            if (decoder == null || !decoder.isRunning())
            {
                return;
            }

            switch (inputMessage.what) {
                case MSG_ONPREVIEW:
                    byte[] data = (byte[])inputMessage.obj;
                    // Dimensions come from the size set before start. Rotation is passed as 0
                    // because BufferCallback computes its own.
                    decoder.onFrame(data, decoder.previewSize.getWidth(), decoder.previewSize.getHeight(), 0);
                    return;

                case MSG_ADD_CALLBACK:
                    FrameCallback callback = (FrameCallback)inputMessage.obj;
                    decoder.addCallback(callback);
                    return;

                case MSG_STOP:
                    // MSG_STOP clears the callbacks and then reaches the base handler. Frame and
                    // add messages return without reaching it.
                    decoder.clearCallbacks();
                    break;

                default:
                    break;
            }

            super.handleMessage(inputMessage);
        }
    }
}
