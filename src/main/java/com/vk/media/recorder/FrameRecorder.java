package com.vk.media.recorder;

import android.media.CamcorderProfile;

import com.vk.media.MediaUtils;
import com.vk.media.frame.FrameData;
import com.vk.media.gles.EglBase;

/**
 * A recorder that takes the camera's frames one by one as the renderer draws them (its
 * RenderListener), at the renderer's recording size.
 */
public abstract class FrameRecorder extends BaseRecorder implements RecorderBase.RenderListener {
    private long frameIndex;

    /** A frame of the camera while the recorder is prepared; eglBase is the renderer's GL context, if it draws with one. */
    protected abstract void onFrame(FrameData frameData, EglBase eglBase, MediaUtils.FrameSize size);

    @Override
    public boolean prepare() {
        return state == State.PREPARED || state == State.RECORDING;
    }

    protected void onPrepared() {
        notifyPrepared();
    }

    @Override
    public void onProfileChanged(CamcorderProfile profile, boolean portrait) {
        setProfile(profile);
    }

    @Override
    public void onFrameRendered(FrameData frame, long index, MediaUtils.FrameSize size) {
        frameIndex = index;
        onFrame(frame, null, size);
    }

    /** How many frames the renderer has drawn so far. */
    public final long getFrameIndex() {
        return frameIndex;
    }
}
