// Stand-in for the story camera (com.vk.camera.focus.CameraView: the device camera's preview, photo
// capture and clip recorder over GL; no device here). A plain black view: a photo is a black frame of
// the view's size, a recording starts and stops but yields no clip. Flash, zoom, masks and the camera
// side are kept as state only.
package com.vk.camera.focus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.vk.camera.CameraObject;
import com.vk.media.camera.CameraUtils;
import com.vk.media.recorder.RecorderBase;

import java.io.File;

public class CameraView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraObject.CameraMode mode = CameraObject.CameraMode.BACK;
    private CameraObject.CameraListener recordingCallback;
    private CameraUtils.CompletionCallback captureStartedListener;
    private CameraUtils.BitmapCallback resultListener;
    private View.OnTouchListener externalTouchListener;
    private View.OnClickListener doubleClickListener;
    private final GestureDetector gestures;
    private int flashMode;
    private float zoomLevel;
    private long maxRecordingLengthMs;
    private String maskFile;
    private boolean previewing;
    private boolean recording;
    private boolean autoRecording;

    public CameraView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleClickListener != null) {
                    doubleClickListener.onClick(CameraView.this);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestures.onTouchEvent(event);
        if (externalTouchListener != null) {
            externalTouchListener.onTouch(this, event);
        }
        return true;
    }

    public void onResume() {
        startPreview();
    }

    public void onPause() {
        stopRecording();
        stopPreview();
    }

    public void startPreview() {
        previewing = true;
        if (autoRecording) {
            autoRecording = false;
            startRecording();
        }
    }

    public void stopPreview() {
        previewing = false;
    }

    public void switchCamera() {
        mode = mode == CameraObject.CameraMode.BACK ? CameraObject.CameraMode.FRONT : CameraObject.CameraMode.BACK;
    }

    public CameraObject.CameraMode getCurrentMode() {
        return mode;
    }

    public boolean isFrontCamera() {
        return mode == CameraObject.CameraMode.FRONT;
    }

    /** A black frame of the view's size goes to the result listener, as a capture would. */
    public void takePicture() {
        if (captureStartedListener != null) {
            captureStartedListener.onComplete();
        }
        final Bitmap frame = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (resultListener != null) {
                    resultListener.onFrameReady(frame, null);
                }
            }
        });
    }

    public void startRecording() {
        if (recording) {
            return;
        }
        recording = true;
        if (recordingCallback != null) {
            recordingCallback.onStarted();
        }
    }

    public void stopRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        if (recordingCallback != null) {
            recordingCallback.onStopped();
        }
    }

    public void restartRecorder() {
        stopRecording();
    }

    public void enableAutoRecording() {
        autoRecording = true;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isRecordPending() {
        return autoRecording;
    }

    /** No clip is ever written. */
    public File getOutputFile() {
        return null;
    }

    public boolean hasRecordingType(RecorderBase.RecordingType type) {
        return type == RecorderBase.RecordingType.ORIGINAL;
    }

    public void setMaxRecordingLengthMs(long ms) {
        maxRecordingLengthMs = ms;
    }

    public long getMaxRecordingLengthMs() {
        return maxRecordingLengthMs;
    }

    public void setFlashMode(int mode) {
        flashMode = mode;
    }

    public int getFlashMode() {
        return flashMode;
    }

    public void setZoomLevel(float level) {
        zoomLevel = Math.max(0f, Math.min(1f, level));
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public void setMaskFile(String maskFile) {
        this.maskFile = maskFile;
    }

    public void prepareForMask() {
    }

    public void setRecordingCallback(CameraObject.CameraListener callback) {
        this.recordingCallback = callback;
    }

    public void setOnPhotoCaptureStartedListener(CameraUtils.CompletionCallback listener) {
        this.captureStartedListener = listener;
    }

    public void setOnCameraResultListener(CameraUtils.BitmapCallback listener) {
        this.resultListener = listener;
    }

    public void setExternalTouchListener(View.OnTouchListener listener) {
        this.externalTouchListener = listener;
    }

    public void setOnDoubleClickListener(View.OnClickListener listener) {
        this.doubleClickListener = listener;
    }
}
