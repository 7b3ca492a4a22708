// Stand-in for the streaming SDK's streamer core (com.dorsara.libstream.Streamer: audio and video capture, hardware
// encoders, file recording and RTMP connections; the SDK is not served anywhere). It captures nothing: a capture it is
// asked to start reports STARTED when an encoder config for it was built (a codec the device's MediaCodecList offers),
// FAILED otherwise; a recording or a connection is accepted and reported, but no media is written or sent.
package com.dorsara.libstream;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Each start, stop, record and connect call only posts a state to the listener's handler, which is
 * the main looper's until setListener replaces it. With no listener, nothing is reported.
 * createConnection still hands out ids 1, 2, 3 and so on.
 */
public abstract class Streamer {
    public enum MODE { AUDIO_VIDEO, VIDEO_ONLY, AUDIO_ONLY }

    public enum CAPTURE_STATE { STARTED, STOPPED, FAILED, ENCODER_FAIL }

    public enum CONNECTION_STATE { INITIALIZED, CONNECTED, SETUP, RECORD, DISCONNECTED }

    public enum STATUS { SUCCESS, CONN_FAIL, AUTH_FAIL, UNKNOWN_FAIL }

    public enum RECORD_STATE { INITIALIZED, STARTED, STOPPED, FAILED }

    /** A frame size (width, height) the video is encoded at. */
    public static final class Sizing {
        public final int width;
        public final int height;

        public Sizing(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public interface Listener {
        Handler getHandler();

        void onConnectionStateChanged(CONNECTION_STATE state, STATUS status);

        void onVideoCaptureStateChanged(CAPTURE_STATE state);

        void onAudioCaptureStateChanged(CAPTURE_STATE state);

        void onRecordStateChanged(RECORD_STATE state);
    }

    protected Context context;
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected Listener listener;
    protected VideoEncoderConfig videoEncoderConfig;
    protected AudioEncoderConfig audioEncoderConfig;
    protected VideoConfig videoConfig;
    protected AudioConfig audioConfig;
    protected SurfaceEncoder encoder;
    protected String userAgent;
    private int bufferSize;
    private int nextConnection = 1;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        if (listener != null) {
            handler = listener.getHandler();
        }
    }

    public void setVideoEncoderConfig(VideoEncoderConfig config) {
        videoEncoderConfig = config;
    }

    public void setAudioEncoderConfig(AudioEncoderConfig config) {
        audioEncoderConfig = config;
    }

    public void setVideoConfig(VideoConfig config) {
        videoConfig = config;
    }

    public void setAudioConfig(AudioConfig config) {
        audioConfig = config;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setBufferSize(int bufferDurationMs) {
        bufferSize = bufferDurationMs;
    }

    public void startVideoCapture() {
        if (this instanceof SurfaceStreamer) {
            ((SurfaceStreamer) this).prepareEncoder();
        }
        final boolean ok = videoEncoderConfig != null && videoEncoderConfig.codecInfo != null;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onVideoCaptureStateChanged(ok ? CAPTURE_STATE.STARTED : CAPTURE_STATE.FAILED);
            }
        });
    }

    public void startAudioCapture() {
        final boolean ok = audioEncoderConfig != null && audioEncoderConfig.codecInfo != null;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioCaptureStateChanged(ok ? CAPTURE_STATE.STARTED : CAPTURE_STATE.FAILED);
            }
        });
    }

    public void stopVideoCapture() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onVideoCaptureStateChanged(CAPTURE_STATE.STOPPED);
            }
        });
    }

    public void stopAudioCapture() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioCaptureStateChanged(CAPTURE_STATE.STOPPED);
            }
        });
    }

    public void startRecord(File file) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRecordStateChanged(RECORD_STATE.STARTED);
            }
        });
    }

    public void stopRecord() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRecordStateChanged(RECORD_STATE.STOPPED);
            }
        });
    }

    /** A connection to config's url; its id. No server is reached: it is reported lost at once. */
    public int createConnection(ConnectionConfig config) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionStateChanged(CONNECTION_STATE.DISCONNECTED, STATUS.CONN_FAIL);
            }
        });
        return nextConnection++;
    }

    public void releaseConnection(int connectionId) {
    }

    public void release() {
        if (videoEncoderConfig != null) {
            videoEncoderConfig.release();
        }
        if (audioEncoderConfig != null) {
            audioEncoderConfig.release();
        }
        encoder = null;
        context = null;
    }

    private void post(Runnable r) {
        if (listener != null) {
            handler.post(r);
        }
    }
}
