/*
 * Records the camera to a file or streams it to a URL through a surface-based streamer, and
 * exposes the encoder's input surface for frames. prepare builds the streamer and starts capture.
 * The capture state callbacks then drive the rest: they call startRecordingInternal once the
 * required captures are STARTED, and that method either opens the file or connection or marks the
 * recorder PREPARED. A resolution change resets the encoder and sets restartPending, so prepare
 * runs again once both video and audio capture report STOPPED. videoState, audioState, recording,
 * state and streamId are shared between the public calls and these callbacks.
 */
package com.vk.media.ext.streaming;

import android.content.Context;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.vk.media.camera.CameraUtils;
import com.vk.media.recorder.BaseRecorder;
import com.vk.media.recorder.RecorderBase;
import com.dorsara.libstream.AudioConfig;
import com.dorsara.libstream.ConnectionConfig;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.SurfaceStreamer;
import com.dorsara.libstream.SurfaceStreamerBuilder;
import com.dorsara.libstream.VideoConfig;

public class StreamingRecorder extends BaseRecorder {

    protected static final String TAG = "a";

    /**
     * Both capture states start as FAILED, so nothing starts until the streamer reports STARTED.
     */
    private Streamer.CAPTURE_STATE videoState = Streamer.CAPTURE_STATE.FAILED;
    private Streamer.CAPTURE_STATE audioState = Streamer.CAPTURE_STATE.FAILED;
    private Streamer.MODE mode = Streamer.MODE.AUDIO_VIDEO;
    /**
     * Set when the encoder must be rebuilt after a profile change; a successful prepare clears it.
     */
    private boolean restartPending = false;
    private SurfaceStreamer encoder;
    private boolean live;
    /**
     * -1 means no stream connection is open.
     */
    private int streamId = -1;
    private final Context context;
    private StreamerCallbacks callbacks = new StreamerCallbacks();

    public StreamingRecorder(Context context, boolean live) {
        this.context = context;
        this.live = live;
    }

    @Override
    public RecordingType getRecordingType() {
        if (live) {
            return RecordingType.LIVE;
        } else {
            return RecordingType.ORIGINAL;
        }
    }

    @Override
    public final boolean isLiveCapable() {
        return true;
    }

    @Override
    public final boolean prepare() {
        // If the base prepare succeeds, the streamer is not rebuilt.
        if(super.prepare()) {
            return true;
        }

        boolean result = false;
        // Clears any previous encoder before a new one is built.
        reset();

        if (profile == null) {
            Log.e(TAG, "can't create recorder on empty profile");
            return false;
        }

        // Makes up to two attempts. A failed start resets before the retry, and result stays false
        // if both attempts fail.
        for (int tries = 0; tries < 2; tries++) {
            result = true;

            // собираем стример с аудио- и видеоконфигом
            SurfaceStreamerBuilder surfaceStreamerBuilder = new SurfaceStreamerBuilder();
            surfaceStreamerBuilder.setContext(context);
            surfaceStreamerBuilder.setListener(callbacks);

            AudioConfig audioConfig = new AudioConfig();
            audioConfig.audioSource = MediaRecorder.AudioSource.CAMCORDER;
            audioConfig.channelCount = 1;
            audioConfig.sampleRate = profile.audioSampleRate;
            audioConfig.bitRate = profile.audioBitRate;

            surfaceStreamerBuilder.setAudioConfig(audioConfig);

            VideoConfig videoConfig = new VideoConfig();
            videoConfig.iFrameInterval = 1;
            videoConfig.bitrate = profile.videoBitRate;
            // Sizing receives the profile's height first, then its width.
            videoConfig.sizing = new Streamer.Sizing(profile.videoFrameHeight, profile.videoFrameWidth);

            surfaceStreamerBuilder.setVideoConfig(videoConfig);

            surfaceStreamerBuilder.setBufferSize(80);

            encoder = surfaceStreamerBuilder.buildStreamer(mode);
            try {
                encoder.startVideoCapture();
                // Audio capture starts only in AUDIO_VIDEO mode; VIDEO_ONLY runs without it.
                if (mode == Streamer.MODE.AUDIO_VIDEO) {
                    encoder.startAudioCapture();
                }
                break;
            } catch (Throwable e) {
                result = false;
                Log.e(TAG, "can't create video encoder: " + e + " attempt: " + tries);
                reset();
            }
        }

        if (result) {
            // The state is PREPARING, not PREPARED. startRecordingInternal moves it to PREPARED
            // once capture reports STARTED.
            state = State.PREPARING;
            restartPending = false;
        }

        return result;
    }

    @Override
    protected final boolean onStopRequested() {
        if(encoder != null) {
            // Lets the encoder flush its pending output. The stop always goes ahead.
            encoder.drainEncoder();
        }
        return true;
    }

    @Override
    protected final boolean onTick(long duration) {
        // When the base tick reports the limit, a file recording stops and reports it. A live
        // stream keeps going, and the tick still returns true.
        if (!super.onTick(duration)) {
            if (!live) {
                stopRecording();
                onRecordingLimitReached();
                return false;
            }
        }

        return true;
    }

    @Override
    public final Surface getSurface() {
        return encoder != null ? encoder.getInputSurface() : null;
    }

    @Override
    public final boolean startRecording() {
        // Needs an encoder and a target, either an output file or a non-empty URL. The real start
        // may wait for capture callbacks, so true only means the request was accepted. The flag
        // turns false if a file start fails right away.
        if(encoder != null && (outputFile != null || !TextUtils.isEmpty(url))) {
            recording = true;
            startRecordingInternal();
        }
        return recording;
    }

    @Override
    public void stopRecording() {
        // The duration is read before the base stop runs.
        long totalDuration = getRecordingDuration();
        super.stopRecording();
        // Returns when there is no encoder or no active recording, after the base stop has already
        // run.
        if(encoder == null || !recording) {
            return;
        }

        recording = false;
        // A file target takes precedence over a URL when both are set.
        if(outputFile != null) {
            try {
                encoder.stopRecord();
            } catch(Throwable e) {
                // ошибку остановки записи игнорируем
            }
        } else if(!TextUtils.isEmpty(url)) {
            if(streamId != -1) {
                try {
                    encoder.releaseConnection(streamId);
                } catch(Throwable e) {
                    // ошибку остановки трансляции игнорируем
                }
                streamId = -1;
            }
        }
        state = RecorderBase.State.PREPARED;

        // A recording longer than one second that left no file, or an empty one, reports error
        // 1002.
        if(totalDuration > 1000L && outputFile != null) {
            if (!outputFile.exists() || outputFile.length() <= 0) {
                Log.e(TAG, "error: duration=" + totalDuration + " sec, file length=" + outputFile.length());
                notifyError(1002, true);
            }
        }
    }

    @Override
    public final void setProfile(CamcorderProfile newProfile) {
        // Both flags must be computed before the base call replaces the current profile.
        final boolean firstInit = profile == null;
        final boolean sameProfile = CameraUtils.sameResolution(profile, newProfile);

        super.setProfile(newProfile);

        if(!sameProfile || firstInit) {
            // Runs on the recorder's handler, the same one the streamer callbacks are given.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reset();

                    // After a change, prepare is left to the capture callbacks, which call it once
                    // both captures report STOPPED. Only the first profile prepares at once, and
                    // if that fails the restart flag is set so that a later pair of STOPPED
                    // reports retries.
                    restartPending = !firstInit;
                    if(firstInit) {
                        if(!prepare()) {
                            reset();
                            restartPending = true;
                        }
                    }
                }
            });
        }
    }

    @Override
    public final void release() {
        if (encoder != null) {
            stopRecording();

            // Recording is stopped first, while the encoder still exists; then capture stops and
            // the encoder is released.
            state = RecorderBase.State.IDLE;
            encoder.stopAudioCapture();
            encoder.stopVideoCapture();
            encoder.release();
            encoder = null;

            // Capture states are set to STOPPED directly, without waiting for callbacks.
            audioState = Streamer.CAPTURE_STATE.STOPPED;
            videoState = Streamer.CAPTURE_STATE.STOPPED;
        }
    }

    private void startRecordingInternal() {
        // Called from startRecording and from each capture STARTED callback, so it proceeds only
        // once every capture the mode needs has started. The first call that finds them ready does
        // the work.
        boolean start = false;
        if(mode == Streamer.MODE.AUDIO_VIDEO) {
            if (videoState == Streamer.CAPTURE_STATE.STARTED && audioState == Streamer.CAPTURE_STATE.STARTED) {
                start = true;
            }
        } else if(mode == Streamer.MODE.VIDEO_ONLY) {
            if (videoState == Streamer.CAPTURE_STATE.STARTED) {
                start = true;
            }
        } else {
            // Any other mode ends the recording and then returns, because start stays false.
            stopRecording();  // other modes not supported
        }

        if (!start) {
            return;
        }

        // If a recording was requested and has not begun yet, this opens the file or the
        // connection. Without a request the recorder becomes PREPARED and notifies only on the
        // first change to that state.
        if(recording && state != RecorderBase.State.RECORDING) {
            if(outputFile != null) {
                try {
                    encoder.startRecord(outputFile);
                } catch(Throwable e) {
                    recording = false;
                    Log.e(TAG, "can't start file recording: " + e);
                    // On a file failure the recorder falls back to PREPARED, and announces it only
                    // if it was not there already.
                    if(state != RecorderBase.State.PREPARED) {
                        state = RecorderBase.State.PREPARED;
                        notifyPrepared();
                    }
                    return;
                }
            } else if(!TextUtils.isEmpty(url)) {
                ConnectionConfig streamRequest = new ConnectionConfig();
                streamRequest.uri = url;
                streamRequest.mode = mode;
                // The returned id is kept so that stopRecording can release this connection.
                streamId = encoder.createConnection(streamRequest);
            }

            state = RecorderBase.State.RECORDING;
        } else if(state != RecorderBase.State.PREPARED) {
            state = RecorderBase.State.PREPARED;
            notifyPrepared();
        }
    }

    private final class StreamerCallbacks implements Streamer.Listener {

        @Override
        public Handler getHandler() {
            // Gives the streamer this recorder's handler.
            return handler;
        }

        // смена состояния соединения
        @Override
        public void onConnectionStateChanged(Streamer.CONNECTION_STATE connectionState, Streamer.STATUS status) {
            // Other connection states are ignored.
            if(connectionState == Streamer.CONNECTION_STATE.RECORD) {
                notifyConnectionRecord();
            } else if(connectionState == Streamer.CONNECTION_STATE.CONNECTED) {
                notifyConnection(true);
            } else if(connectionState == Streamer.CONNECTION_STATE.DISCONNECTED) {
                notifyConnection(false);
            }
        }

        // смена состояния видеозахвата
        @Override
        public void onVideoCaptureStateChanged(Streamer.CAPTURE_STATE captureState) {
            // Stored before handling, so startRecordingInternal and the STOPPED check see the new
            // value.
            videoState = captureState;

            if(captureState == Streamer.CAPTURE_STATE.STARTED) {
                startRecordingInternal();
            } else if(captureState == Streamer.CAPTURE_STATE.FAILED || captureState == Streamer.CAPTURE_STATE.ENCODER_FAIL) {
                // An encoder failure resets the recorder, while a plain capture failure only stops
                // recording. Either way the state becomes IDLE and an error is sent: 1000 for
                // FAILED, 1001 for ENCODER_FAIL. Video passes true here and audio passes false.
                if(captureState == Streamer.CAPTURE_STATE.ENCODER_FAIL) {
                    reset();
                } else {
                    stopRecording();
                }
                state = State.IDLE;
                notifyError(captureState == Streamer.CAPTURE_STATE.FAILED ? 1000 : 1001, true);
            } else if(captureState == Streamer.CAPTURE_STATE.STOPPED) {
                // A restart waits for both captures; whichever callback sees the second STOPPED
                // calls prepare.
                if(restartPending && videoState == Streamer.CAPTURE_STATE.STOPPED && audioState == Streamer.CAPTURE_STATE.STOPPED) {
                    prepare();
                }
            }
        }

        // смена состояния аудиозахвата
        @Override
        public void onAudioCaptureStateChanged(Streamer.CAPTURE_STATE captureState) {
            audioState = captureState;

            if(captureState == Streamer.CAPTURE_STATE.STARTED) {
                startRecordingInternal();
            } else if(captureState == Streamer.CAPTURE_STATE.FAILED || captureState == Streamer.CAPTURE_STATE.ENCODER_FAIL) {
                if(captureState == Streamer.CAPTURE_STATE.ENCODER_FAIL) {
                    reset();
                } else {
                    stopRecording();
                }
                state = State.IDLE;
                // Handled the same way as video, except that the error is sent with false.
                notifyError(captureState == Streamer.CAPTURE_STATE.FAILED ? 1000 : 1001, false);
            } else if(captureState == Streamer.CAPTURE_STATE.STOPPED) {
                if(restartPending && videoState == Streamer.CAPTURE_STATE.STOPPED && audioState == Streamer.CAPTURE_STATE.STOPPED) {
                    prepare();
                }
            }
        }

        // смена состояния записи
        @Override
        public void onRecordStateChanged(Streamer.RECORD_STATE recordState) {
            // The record start is announced only while the recorder is in RECORDING, so a late
            // event after a stop is dropped.
            if(recordState == Streamer.RECORD_STATE.STARTED && state == RecorderBase.State.RECORDING) {
                notifyRecordingStarted();
            }
        }
    }
}
