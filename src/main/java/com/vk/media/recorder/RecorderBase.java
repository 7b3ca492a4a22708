package com.vk.media.recorder;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;

import com.vk.media.MediaUtils;
import com.vk.media.frame.FrameData;

import java.io.File;

/**
 * A recorder of the story camera (AbstractCameraRecorder drives it): records the camera's video to
 * a file (or streams it to a url) until it is stopped or its maximum duration passes. Its events go
 * to the listeners set, in MediaRecorder's terms: info 800 when the maximum duration is reached,
 * -1000 once prepared, -1001 when the connection is lost, -1002 and -1003 when the recorded clip's
 * processing starts and ends; errors with the recorder's own codes.
 */
public abstract class RecorderBase {

    /** How a clip is recorded: as it is, as a loop, reversed, or streamed live. */
    public enum RecordingType {
        ORIGINAL,
        LOOP,
        REWIND,
        LIVE
    }

    public enum State {
        IDLE,
        PREPARING,
        PREPARED,
        RECORDING
    }

    /** What the camera's renderer tells the recorder: the recording size, and each frame drawn. */
    public interface RenderListener {
        void onProfileChanged(CamcorderProfile profile, boolean portrait);

        void onFrameRendered(FrameData frame, long index, MediaUtils.FrameSize size);
    }

    protected final Handler handler = new Handler(Looper.getMainLooper());
    /** Passes MediaRecorder's own events (and the recorder's) on to the listeners set. */
    protected final RecorderListener recorderListener = new RecorderListener();
    protected State state = State.IDLE;
    protected volatile boolean recording;
    protected CamcorderProfile profile;
    protected File outputFile;
    protected String url;
    protected int orientationHint;
    protected int maxDuration;
    private MediaRecorder.OnInfoListener infoListener;
    private MediaRecorder.OnErrorListener errorListener;
    private boolean started;
    private long startTime;

    public abstract RecordingType getRecordingType();

    public abstract boolean startRecording();

    public abstract void stopRecording();

    public abstract boolean isRecording();

    public abstract void release();

    public void setCamera(Camera camera) {
    }

    /** The surface the camera's frames are drawn into for recording; null when the recorder takes frames otherwise. */
    public Surface getSurface() {
        return null;
    }

    public boolean isLiveCapable() {
        return false;
    }

    public boolean isLooping() {
        return false;
    }

    public boolean prepare() {
        return state == State.PREPARED;
    }

    public final boolean start() {
        started = startRecording();
        return started;
    }

    public final void stop() {
        started = false;
        stopRecording();
    }

    public final boolean isStarted() {
        return started;
    }

    public void setProfile(CamcorderProfile profile) {
        this.profile = profile;
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    public final void setOrientation(int orientation) {
        orientationHint = orientation;
    }

    public final void setOnInfoListener(MediaRecorder.OnInfoListener listener) {
        infoListener = listener;
    }

    public final void setOnErrorListener(MediaRecorder.OnErrorListener listener) {
        errorListener = listener;
    }

    /** A file path, or a stream's url (rtmp://...). */
    public final void setOutput(String output) {
        boolean stream = output != null && output.contains("://");
        url = stream ? output : null;
        outputFile = stream || TextUtils.isEmpty(output) ? null : new File(output);
    }

    public final String getOutput() {
        return url != null ? url : outputFile != null ? outputFile.getAbsolutePath() : null;
    }

    public final File getOutputFile() {
        return outputFile;
    }

    /** How long the running recording has taken (ms); 0 when none runs. */
    public final long getDuration() {
        return getRecordingDuration();
    }

    protected final long getRecordingDuration() {
        return startTime == 0 ? 0 : (System.nanoTime() - startTime) / 1000000L;
    }

    /** A recorded frame at time (ns) of System.nanoTime: false once the maximum duration has passed. */
    protected boolean onTick(long time) {
        if (startTime == 0) {
            startTime = time;
        }
        return maxDuration <= 0 || (time - startTime) / 1000000L < maxDuration;
    }

    protected void onRecordingStarted() {
        startTime = System.nanoTime();
    }

    protected void onRecordingFrame() {
        if (startTime == 0) {
            startTime = System.nanoTime();
        }
    }

    /** Ends the running recording's clock; subclasses stop their own output after this. */
    protected boolean onStopRequested() {
        return true;
    }

    protected void notifyInfo(final int what, final int extra) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                recorderListener.onInfo(null, what, extra);
            }
        });
    }

    protected void notifyError(final int what, boolean video) {
        final int extra = video ? 1 : 0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                recorderListener.onError(null, what, extra);
            }
        });
    }

    protected final void onMaxDurationReached() {
        notifyInfo(MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, maxDuration);
    }

    final void resetClock() {
        startTime = 0;
    }

    /** MediaRecorder's listener that hands its events (and the recorder's) to the listeners set. */
    protected final class RecorderListener implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            if (infoListener != null) {
                infoListener.onInfo(mr, what, extra);
            }
        }

        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            if (errorListener != null) {
                errorListener.onError(mr, what, extra);
            }
        }
    }
}
