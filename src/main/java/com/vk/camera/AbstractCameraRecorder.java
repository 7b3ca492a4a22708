/*
 * Keeps one RecorderBase and a camera proxy for subclasses, and forwards the recorder's
 * MediaRecorder errors and info to a CameraListener. setRecorder must come first: it releases any
 * previous recorder and pushes the stored max duration and this object's listeners into the new
 * one. attachCamera only succeeds once a recorder exists. Recording type and stream URL outlive
 * recorder swaps, so a live output can be reapplied to a new recorder.
 */
package com.vk.camera;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.vk.camera.CameraObject.CameraListener;
import com.vk.core.files.FileUtils;
import com.vk.media.camera.CameraManager;
import com.vk.media.camera.CameraUtils;
import com.vk.media.recorder.RecorderBase;
import com.vk.media.recorder.RecorderBase.RecordingType;

import java.io.File;

import sova.app.utils.L;

public abstract class AbstractCameraRecorder implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
    protected static final String TAG = "c";

    private CameraListener listener;
    /**
     * Held even when there is no recorder, so setRecorder can apply it to the next one.
     */
    protected int maxDuration = Integer.MAX_VALUE;
    protected CameraManager.CameraProxy cameraSource;
    protected RecorderBase recorder;
    protected RecordingType recordingType = RecordingType.ORIGINAL;
    protected String streamUrl;

    public final boolean hasRecorder(){
        return recorder != null;
    }

    /**
     * Pushes maxDuration without the positive check that setMaxDuration makes: after
     * setMaxDuration(0), the next recorder set here gets 0.
     */
    public final void setRecorder(RecorderBase recorder){
        releaseRecorder();
        if(recorder != null){
            recorder.setMaxDuration(maxDuration);
            recorder.setOnInfoListener((MediaRecorder.OnInfoListener)this);
            recorder.setOnErrorListener((MediaRecorder.OnErrorListener)this);
        }
        this.recorder = recorder;
        if(recordingType == RecordingType.LIVE && !TextUtils.isEmpty(streamUrl)){
            setStreamUrl(streamUrl);
        }
    }

    /**
     * Stores the camera even on failure, so takePicture can use it. Returns true only when a
     * recorder exists and the camera is non-null.
     */
    public final boolean attachCamera(final CameraManager.CameraProxy camera, int orientation){
        boolean ok = false;
        this.cameraSource = camera;
        if(recorder != null) {
            ok = camera != null;
            if(ok){
                recorder.setOrientation(orientation);
                recorder.setCamera(camera.getCamera());
            }
        }
        return ok;
    }

    public final void setListener(CameraListener listener){
        this.listener = listener;
    }

    public final CameraListener getListener(){
        return listener;
    }

    /**
     * True means the capture request was accepted, not that a picture exists. The callback later
     * gets a null bitmap and the raw bytes, and a RuntimeException from the camera yields false.
     */
    public boolean takePicture(final CameraUtils.BitmapCallback callback) {
        boolean ok = false;
        if(cameraSource != null && callback != null) {
            ok = true;
            try {
                cameraSource.takePicture(null, null, null, new Camera.PictureCallback() {
                    @Override
                    public final void onPictureTaken(byte[] data, Camera camera) {
                        callback.onFrameReady(null, data);
                    }
                });
            } catch (RuntimeException e) {
                // the camera refused: no picture will come
                ok = false;
            }
        }

        return ok;
    }

    public final long getDuration(){
        return recorder != null? recorder.getDuration(): 0;
    }

    /**
     * Always stored, but forwarded to the current recorder only when positive.
     */
    public final void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
        if(maxDuration > 0 && recorder != null){
            recorder.setMaxDuration(maxDuration);
        }
    }

    /**
     * Clears streamUrl, so isLiveStreaming is false until refreshStreamUrl runs again. An empty
     * output gets a fresh video path before prepare.
     */
    public boolean startRecording() {
        if (recorder != null) {
            streamUrl = null;
            if(TextUtils.isEmpty(recorder.getOutput())) {
                recorder.setOutput(FileUtils.createVideoPath());
            }
            recorder.prepare();
            return recorder.start();
        } else {
            return false;
        }
    }

    /**
     * Stop failures are only logged, so callers get no signal of them.
     */
    public final void stopRecording(){
        if(recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
                L.warn(TAG, "can't stop recording");
            }
        }
    }

    // Before the recorder has started, having a recorder counts as active.
    public final boolean isActive(){
        // Once started, active means still recording, so a stopped recorder reads false. With no
        // recorder the result is false.
        boolean ok = recorder != null && recorder.isStarted();
        if (!ok) {
            ok = recorder != null;
        }else{
            ok = recorder != null && recorder.isRecording();
        }
        return ok;
    }

    public final boolean isLiveStreaming(){
        return recordingType == RecordingType.LIVE && !TextUtils.isEmpty(streamUrl);
    }

    public final File getOutputFile(){
        return recorder != null? recorder.getOutputFile(): null;
    }

    public void reset() {
        releaseRecorder();
    }

    public void setRecordingType(RecordingType t) {
        recordingType = t;
    }

    public final RecordingType getRecordingType() {
        return recordingType;
    }

    public final void setStreamUrl(String u) {
        if (recorder != null) {
            recorder.setOutput(u);
        }
    }

    /**
     * Copies the recorder's output into streamUrl, or null when there is no recorder.
     * isLiveStreaming reads this value.
     */
    public final void refreshStreamUrl(boolean createNewMode) {
        if (recorder != null) {
            streamUrl = recorder.getOutput();
        } else {
           streamUrl = null;
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // Codes are dropped when no listener is set.
        if(listener != null){
            listener.onError(what, extra);
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if(listener != null){
            listener.onInfo(what, extra);
        }
    }

    /**
     * Nulling the field makes repeated calls do nothing.
     */
    private void releaseRecorder() {
        if(recorder != null){
            L.debug(TAG, "release recorder " + recorder);
            recorder.release();
            recorder = null;
        }
    }
}
