/*
 * Takes raw preview frames from a camera callback, runs them through native processing in place,
 * and passes the result to an attached sink. onFrame fills its single slot and packs the mirror
 * flag, size, rotation and timestamp into nativeParams. It then calls MediaMasks.nativeProcessorDo
 * and reads the values back into the slot. Every access to the slot is synchronized on it, so the
 * sink is called while the lock is held. Frames are dropped until enable(true).
 */
package com.vk.media.camera;

import com.vk.medianative.MediaMasks;
import com.vk.media.frame.FrameData;
import com.vk.media.render.FrameTexture;

public class NativeFrameProcessor implements CameraFrames.FrameListener, CameraPreview.FrameCallback {
    private final FrameData.FrameSlot inputFrame = new FrameData.FrameSlot();
    /**
     * Layout: [0] mirror flag as 1 or 0, [1] width, [2] height, [3] rotation, [4] timestamp in
     * nanoseconds; index 5 is not set here.
     */
    private final long[] nativeParams = new long[6];
    private final FrameTexture renderer;
    private boolean mirrored = false, loggedFormat = false, enabled = false;
    private CameraFrames.FrameSink listener;

    public NativeFrameProcessor(int rotation, FrameTexture frameRenderer) {
        inputFrame.frame.setRotation(rotation);
        CameraInvoker2.isEnabled();
        // The slot starts inactive.
        inputFrame.frame.setActive(false);
        renderer = frameRenderer;
    }

    @Override
    public final void onFrame(byte[] data, int width, int height, int rotation) {
        if(data == null || !enabled) {
            return;
        }

        synchronized(inputFrame) {
            inputFrame.frame.setInputSize(width, height);
            inputFrame.frame.setData(data);

            long ts = renderer.getTimestamp();
            // Falls back to System.nanoTime when the renderer reports a timestamp of 0.
            if(ts == 0)
                ts = System.nanoTime();

            nativeParams[0] = mirrored ? 1 : 0;
            nativeParams[1] = width;
            nativeParams[2] = height;
            nativeParams[3] = rotation;
            nativeParams[4] = ts;

            // the native processor writes the resulting size, rotation and timestamp back
            final boolean the_same = MediaMasks.nativeProcessorDo(inputFrame.frame.getBuffer().array(), nativeParams);

            width = (int)nativeParams[1];
            height = (int)nativeParams[2];
            rotation = (int)nativeParams[3];
            ts = nativeParams[4];

            inputFrame.frame.setOutputSize(width, height);
            // Reduces to !mirrored || the_same. For example, a mirrored frame for which the native
            // call returns false stays unprocessed, and drawFrame skips it.
            inputFrame.frame.setProcessed(!mirrored || (mirrored && the_same));
            inputFrame.frame.setTimestamp(ts);
            inputFrame.frame.setRotation(rotation);

            if(!loggedFormat && mirrored && the_same) {
                loggedFormat = true;
            }

            if(listener != null)
                listener.onFrame(inputFrame);
        }
    }

    public final void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public final void enable(boolean enable) {
    	enabled = enable;
    }

    public final void setInputFrame(FrameData.FrameSlot frameInput) {
        synchronized(inputFrame) {
            // Copying under the lock keeps it from interleaving with onFrame.
            inputFrame.frame.copyFrom(frameInput.frame);
        }
    }

    @Override
    public final void start() {
        synchronized(inputFrame) {
            // Called from CameraFrameDrawable.reset through the FrameListener interface.
            inputFrame.frame.clear();
            loggedFormat = false;
        }
    }

    @Override
    public final void attach(CameraFrames.FrameSink sink) {
        listener = sink;
    }

    public final int getFrameCount() {
        synchronized(inputFrame) {
            return inputFrame.frame.getFrameCount();
        }
    }

    @Override
    public final boolean isActive() {
        // attachSource passes the negation of this value to the texture's configure call.
        return enabled;
    }
}
