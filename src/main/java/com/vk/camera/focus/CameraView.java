/*
 * Drives one device camera through the view's window lifecycle. Attaching calls onResume, which
 * opens the selected side through CameraHolder, applies flash and zoom, binds the preview texture
 * and starts MotionFocusTrigger; detaching calls onPause, which undoes this. A non-null camera
 * means it is open. startRecording and startPreview meet through autoRecording, so a recording
 * asked for before the camera opens starts once it does. Every preview frame is cached for photos,
 * a main-thread tick reports recording progress, and after each stop a fresh RecorderFactory
 * recorder is attached to the same camera.
 */
package com.vk.camera.focus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.vk.camera.AbstractCameraRecorder;
import com.vk.camera.CameraObject;
import com.vk.media.RecorderFactory;
import com.vk.media.camera.CameraHolder;
import com.vk.media.camera.CameraManager;
import com.vk.media.camera.CameraUtils;
import com.vk.media.frame.FrameData;
import com.vk.media.frame.FrameToBitmap;
import com.vk.media.recorder.RecorderBase;

import java.io.File;

/**
 * The story camera's view: the device camera's preview (CameraHolder; it opens while the view is
 * shown), its photo and its clip recorder (a RecorderBase through AbstractCameraRecorder). A photo is the latest preview frame
 * (FrameToBitmap), or the camera's own picture when no frame has come yet; a recording runs until
 * it is stopped or reaches the maximum length, and its clip goes to the recording callback when
 * the recorder wrote one. Taps focus the camera (and the phone's movement refocuses it,
 * MotionFocusTrigger); a double tap goes to its listener.
 */
public class CameraView extends FrameLayout implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {
    /**
     * The interval between progress callbacks while recording: a 100 ms tick gives ten onProgress
     * calls per second.
     */
    private static final long PROGRESS_MS = 100;

    /**
     * The handler is bound to the main looper, so progress ticks and posted photo deliveries run
     * on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextureView preview;
    private final CameraRecorder recorder = new CameraRecorder();
    private final MotionFocusTrigger motionFocus;
    private final GestureDetector gestures;
    private CameraObject.CameraMode mode = CameraObject.CameraMode.BACK;
    private CameraManager.CameraProxy camera;
    private CamcorderProfile profile;
    /**
     * Replaced by every onPreviewFrame and cleared by stopPreview, so a photo never uses a frame
     * from a closed camera.
     */
    private FrameData lastFrame;
    private CameraObject.CameraListener recordingCallback;
    private CameraUtils.CompletionCallback captureStartedListener;
    private CameraUtils.BitmapCallback resultListener;
    private View.OnTouchListener externalTouchListener;
    private View.OnClickListener doubleClickListener;
    private int flashMode;
    private float zoomLevel;
    private long maxRecordingLengthMs;
    private String maskFile;
    private boolean previewing;
    /**
     * Set when a recording is asked for with no open camera; startPreview consumes it once the
     * camera is up.
     */
    private boolean autoRecording;
    /**
     * Keeps autoFocus requests from overlapping; only the focus callback clears it.
     */
    private boolean focusing;

    /**
     * Reschedules itself every PROGRESS_MS while a recording runs and a callback is set. Once
     * either is false the chain ends, and stopRecording also removes any pending tick.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (isRecording() && recordingCallback != null) {
                recordingCallback.onProgress(recorder.getDuration(), maxRecordingLengthMs);
                handler.postDelayed(this, PROGRESS_MS);
            }
        }
    };

    public CameraView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        preview = new TextureView(context);
        preview.setSurfaceTextureListener(this);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        motionFocus = new MotionFocusTrigger(this);
        recorder.setRecorder(RecorderFactory.createDefault());
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                startAutoFocus();
                return true;
            }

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
        // Returns true for every event, so the view keeps receiving a gesture after ACTION_DOWN;
        // otherwise the detector would never see taps or double taps.
        gestures.onTouchEvent(event);
        if (externalTouchListener != null) {
            externalTouchListener.onTouch(this, event);
        }
        return true;
    }

    /** Shown: the camera opens (and opens again after the screen comes back, onResume). */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onResume();
    }

    @Override
    protected void onDetachedFromWindow() {
        onPause();
        super.onDetachedFromWindow();
    }

    public void onResume() {
        startPreview();
        motionFocus.start();
    }

    public void onPause() {
        motionFocus.stop();
        // The recording stops before the preview, so the recorder finishes and its clip is handed
        // over while the camera is still open.
        stopRecording();
        stopPreview();
    }

    /** Opens the camera of the current side and shows its preview; a pending automatic recording starts then. */
    public void startPreview() {
        // Opens a camera only when none is held; on an open camera the call just rebinds the
        // texture and restarts the preview.
        if (camera == null) {
            CameraHolder holder = CameraHolder.getInstance();
            int id = mode == CameraObject.CameraMode.FRONT ? holder.getFrontCameraId() : holder.getBackCameraId();
            // A negative id means the device has no camera on that side. With no camera the method
            // returns with previewing still false and any pending auto recording kept.
            camera = id >= 0 ? holder.open(id) : null;
            if (camera == null) {
                return;
            }
            profile = new CameraUtils.CameraSettings(getContext(), getWidth(), getHeight()).getProfile(id);
            applyParameters();
            camera.setDisplayOrientation(com.vk.camera.focus.CameraUtils.getDisplayOrientation(CameraUtils.getDisplayRotation(), id));
            recorder.attachCamera(camera, com.vk.camera.focus.CameraUtils.getPictureOrientation(CameraUtils.getDisplayRotation(), id));
        }
        // The texture may not exist yet. onSurfaceTextureAvailable binds it later, so either order
        // of camera and surface ends with the preview bound.
        if (preview.getSurfaceTexture() != null) {
            camera.setPreviewTexture(preview.getSurfaceTexture());
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
        previewing = true;
        if (autoRecording) {
            // Cleared before starting, so a pending request runs only once.
            autoRecording = false;
            startRecording();
        }
    }

    public void stopPreview() {
        previewing = false;
        lastFrame = null;
        // Releases through CameraHolder only when a camera was open, and nulls the proxy so the
        // next startPreview opens a fresh one.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera = null;
            CameraHolder.getInstance().release();
        }
    }

    public void switchCamera() {
        mode = mode == CameraObject.CameraMode.BACK ? CameraObject.CameraMode.FRONT : CameraObject.CameraMode.BACK;
        // While the preview is stopped only the side changes; the next startPreview opens the new
        // side.
        if (previewing) {
            stopPreview();
            startPreview();
        }
    }

    public CameraObject.CameraMode getCurrentMode() {
        return mode;
    }

    public boolean isFrontCamera() {
        return mode == CameraObject.CameraMode.FRONT;
    }

    public boolean isCameraOpen() {
        return camera != null;
    }

    public boolean isPreviewActive() {
        return previewing;
    }

    public void startAutoFocus() {
        if (camera == null || focusing) {
            return;
        }
        focusing = true;
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera c) {
                focusing = false;
            }
        });
    }

    /** The latest preview frame as the photo, else the camera's own picture; the result listener gets it on this thread. */
    public void takePicture() {
        // Fires before anything is captured, including when the result later comes from the
        // camera's own picture.
        if (captureStartedListener != null) {
            captureStartedListener.onComplete();
        }
        final Bitmap frame = lastFrame != null ? FrameToBitmap.toBitmap(lastFrame) : null;
        // Short-circuit: with a cached frame the camera is not asked for a picture. Without one,
        // recorder.takePicture is tried, and if it returns false the listener still gets a call,
        // with a null bitmap and no JPEG.
        if (frame != null || !recorder.takePicture(new CameraUtils.BitmapCallback() {
            @Override
            public void onFrameReady(Bitmap bitmap, byte[] jpeg) {
                deliverPicture(bitmap, jpeg);
            }
        })) {
            // Posted rather than called directly, so the listener runs on the main thread after
            // takePicture has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliverPicture(frame, null);
                }
            });
        }
    }

    private void deliverPicture(Bitmap bitmap, byte[] jpeg) {
        if (resultListener != null) {
            resultListener.onFrameReady(bitmap, jpeg);
        }
    }

    public void startRecording() {
        if (isRecording()) {
            return;
        }
        // With no camera yet the request is remembered, and startPreview starts the recording
        // after opening.
        if (camera == null) {
            autoRecording = true;
            return;
        }
        // Maximum length and profile are pushed on each start because stopRecording replaces the
        // recorder with a fresh one that has neither.
        recorder.setMaxDuration((int) maxRecordingLengthMs);
        recorder.setProfile(profile);
        // onStarted and the progress ticks follow only a start that the recorder reports as
        // successful.
        if (recorder.startRecording()) {
            if (recordingCallback != null) {
                recordingCallback.onStarted();
            }
            handler.postDelayed(progress, PROGRESS_MS);
        }
    }

    /** Ends the recording; its clip goes to the recording callback when the recorder wrote one. */
    public void stopRecording() {
        if (!isRecording()) {
            return;
        }
        // The tick is removed first, so no onProgress arrives after onStopped.
        handler.removeCallbacks(progress);
        recorder.stopRecording();
        if (recordingCallback != null) {
            recordingCallback.onStopped();
            File clip = getOutputFile();
            // A missing or empty file means nothing was written; in that case only onStopped is
            // sent.
            if (clip != null && clip.length() > 0) {
                recordingCallback.onFileReady(clip);
            }
        }
        // the next recording writes a new file
        recorder.setRecorder(RecorderFactory.createDefault());
        // The new recorder needs the open camera and its picture orientation, the same setup
        // startPreview does.
        if (camera != null) {
            recorder.attachCamera(camera, com.vk.camera.focus.CameraUtils.getPictureOrientation(CameraUtils.getDisplayRotation(), camera.getId()));
        }
    }

    /** A recorder that failed (or lost its connection) is set up anew. */
    public void restartRecorder() {
        // While recording, stopRecording already swaps in a fresh recorder, so returning here
        // avoids replacing it twice.
        if (isRecording()) {
            stopRecording();
            return;
        }
        recorder.setRecorder(RecorderFactory.createDefault());
        if (camera != null) {
            recorder.attachCamera(camera, com.vk.camera.focus.CameraUtils.getPictureOrientation(CameraUtils.getDisplayRotation(), camera.getId()));
        }
    }

    public void enableAutoRecording() {
        autoRecording = true;
    }

    public boolean isRecording() {
        // Needs a recorder that is both started and recording; see CameraRecorder.isRecordingNow.
        return recorder.hasRecorder() && recorder.isRecordingNow();
    }

    public boolean isRecordPending() {
        return autoRecording;
    }

    public File getOutputFile() {
        return recorder.getOutputFile();
    }

    public boolean hasRecordingType(RecorderBase.RecordingType type) {
        return recorder.getRecordingType() == type;
    }

    public void setMaxRecordingLengthMs(long ms) {
        maxRecordingLengthMs = ms;
        recorder.setMaxDuration((int) ms);
    }

    public long getMaxRecordingLengthMs() {
        return maxRecordingLengthMs;
    }

    /** 0 off, 1 on, 2 torch. */
    public void setFlashMode(int mode) {
        flashMode = mode;
        applyParameters();
    }

    public int getFlashMode() {
        return flashMode;
    }

    /** 0 (none) to 1 (the camera's largest zoom). */
    public void setZoomLevel(float level) {
        // Out-of-range levels are clamped, e.g. 1.4 becomes 1 and -0.2 becomes 0.
        zoomLevel = Math.max(0f, Math.min(1f, level));
        applyParameters();
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    /** The mask the renderer draws over the faces (a file of the mask storage); no renderer draws here. */
    public void setMaskFile(String maskFile) {
        this.maskFile = maskFile;
    }

    public void prepareForMask() {
    }

    public void setRecordingCallback(CameraObject.CameraListener callback) {
        this.recordingCallback = callback;
        // The same callback is also handed to the recorder, so it can receive events from both
        // this view and the recorder.
        recorder.setListener(callback);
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

    private void applyParameters() {
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        if (params == null) {
            return;
        }
        java.util.List<String> flash = params.getSupportedFlashModes();
        // Any value other than 1 or 2 maps to off.
        String flashValue = flashMode == 2 ? Camera.Parameters.FLASH_MODE_TORCH : flashMode == 1 ? Camera.Parameters.FLASH_MODE_ON
                : Camera.Parameters.FLASH_MODE_OFF;
        // A mode the camera does not list is skipped, and the camera keeps its current flash mode.
        if (flash != null && flash.contains(flashValue)) {
            params.setFlashMode(flashValue);
        }
        if (params.isZoomSupported()) {
            // Maps 0..1 onto the camera's zoom index, e.g. 0.5 with getMaxZoom 30 gives
            // setZoom(15).
            params.setZoom(Math.round(zoomLevel * params.getMaxZoom()));
        }
        try {
            camera.setParameters(params);
        } catch (RuntimeException e) {
            // the camera refused these settings: it keeps its current ones
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera c) {
        // Reads the preview size with each frame so FrameData can interpret the buffer; a frame
        // without data or size is dropped and the previous frame stays.
        Camera.Size size = c != null && c.getParameters() != null ? c.getParameters().getPreviewSize() : null;
        if (data != null && size != null) {
            lastFrame = new FrameData(data, size.width, size.height);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (camera != null) {
            camera.setPreviewTexture(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the surface texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /** The camera's recorder: the recorder the factory makes, on the opened camera. */
    private static final class CameraRecorder extends AbstractCameraRecorder {
        /**
         * Both the recorder's started flag and its recording flag must be set.
         */
        boolean isRecordingNow() {
            return recorder.isStarted() && recorder.isRecording();
        }

        void setProfile(CamcorderProfile profile) {
            recorder.setProfile(profile);
        }
    }
}
