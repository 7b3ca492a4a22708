/*
 * Carries camera frames from a frame source to a GL drawable through a lock-guarded double buffer,
 * and draws them onto an external texture. The source pushes each frame into the nested holder's
 * pending slot. The render side calls getCurrentFrame, which moves the newest pending frame into
 * the read slot, and then passes it to drawFrame. acceptFrame gates drawing on the started state,
 * a size match, validity and a short warm-up. attachSource must run before any frame is returned;
 * passing null resets the buffers and stops output.
 */
package com.vk.media.camera;

import com.vk.media.MediaUtils;
import com.vk.media.frame.FrameData;
import com.vk.media.gles.EglDrawable;
import com.vk.media.gles.EglTexture;
import com.vk.media.gles.ExternalTexture;

public abstract class CameraFrameDrawable extends EglDrawable {
    private static final String TAG = "a";

    /**
     * Two slots under one lock. Frames move by swapping slot contents rather than copying, so the
     * producer fills the pending slot while the render side reads its own slot.
     */
    private final static class FrameHolder implements CameraFrames.FrameSink {
        private final Object lock = new Object();
        private final FrameData.FrameSlot pendingFrame = new FrameData.FrameSlot();
        private final FrameData.FrameSlot readFrame = new FrameData.FrameSlot();
        /**
         * Set by the producer and cleared by the consumer. While it is false, takeFrame keeps
         * returning the frame it returned last time.
         */
        private boolean hasNewFrame = false;

        public final FrameData takeFrame() {
            synchronized (lock) {
                if (hasNewFrame) {
                    pendingFrame.swap(readFrame);
                    hasNewFrame = false;
                }
            }

            // Only takeFrame and clear touch readFrame, so reading it after the lock is released
            // depends on one consumer thread calling these.
            return readFrame.frame;
        }

        public final void clear() {
            synchronized (lock) {
                pendingFrame.frame.clear();
                readFrame.frame.clear();
            }
        }

        @Override
        public final void onFrame(FrameData.FrameSlot slot) {
            synchronized (lock) {
                hasNewFrame = true;
                // The caller's slot receives the old pending contents, so no buffer is dropped or
                // shared between the two sides.
                pendingFrame.swap(slot);
            }
        }
    }

    private final FrameHolder frameHolder = new FrameHolder();

    /**
     * warmupFrames counts frames held back after a reset, and 24 means the warm-up is over.
     * frameIndex is passed to draw as is.
     */
    protected int frameIndex = 0, warmupFrames = 0;
    protected boolean started = false;
    protected MediaUtils.FrameSize parameters = new MediaUtils.FrameSize();
    protected CameraFrames.FrameListener frameSource;
    protected long lastTimestamp = 0;

    public CameraFrameDrawable(EglTexture texture) {
        super(texture);
    }

    public final void setParameters(MediaUtils.FrameSize parameters) {
        this.parameters = parameters;
    }

    /**
     * Warm-up example: the first frame has ts 100, so it is stored and rejected. A second frame
     * with ts 100 is rejected because the timestamp has not moved. A third frame with ts 133
     * differs, so warm-up ends and that frame is accepted. If timestamps never change, 24 frames
     * are rejected and frames after that pass.
     */
    protected final boolean acceptFrame(FrameData frame) {
        if(!started || frameSource == null || frame == null || (!frame.isSizeIndependent() && !frame.matches(parameters)))
            return false;

        if(!frame.isValid())
            return false;

        // hold back the first 24 frames unless the timestamps already move on
        if(warmupFrames < 24) {
            warmupFrames++;
            if(lastTimestamp > 0 && lastTimestamp != frame.getTimestamp()) {
                warmupFrames = 24;
                return true;
            }
            lastTimestamp = frame.getTimestamp();
            return false;
        }
        return true;
    }

    public final void attachSource(CameraFrames.FrameListener listener, boolean isCamera) {
        if(listener == null) {
            reset();
            started = false;
            return;
        }

        started = true;

        getTexture().configure(isCamera, !listener.isActive());
        // A first attach skips warm-up entirely. Replacing an existing source keeps the current
        // counter, and only reset sets it back to 0.
        if(frameSource == null)
            warmupFrames = 24;

        frameSource = listener;
        frameSource.attach(frameHolder);
    }

    public final FrameData getCurrentFrame() {
        return started ? frameHolder.takeFrame() : null;
    }

    /**
     * Restarts the source, empties both holder slots and rearms the warm-up by zeroing the counter
     * and the last timestamp.
     */
    public final void reset() {
        if(frameSource != null)
            frameSource.start();

        frameHolder.clear();
        warmupFrames = 0;
        lastTimestamp = 0;
    }

    public abstract long drawFrame(FrameData frame, float[] stmatrix, Flip flip);

    public static final class TextureFrameDrawable extends CameraFrameDrawable {
        public TextureFrameDrawable() {
            super(new ExternalTexture());
        }

        @Override
        public final long drawFrame(FrameData frame, float[] stmatrix, Flip flip) {
            // A return of 0 means nothing was drawn; otherwise the drawn frame's timestamp is
            // returned.
            if(!acceptFrame(frame))
                return 0;

            // Frames that the processor did not mark as processed are skipped, even after they
            // pass acceptFrame.
            if(!frame.isProcessed()) {
                return 0;
            }

            draw(frameIndex, stmatrix, flip, frame.getBuffer(), frame.getWidth(), frame.getHeight());

            return frame.getTimestamp();
        }
    }
}
