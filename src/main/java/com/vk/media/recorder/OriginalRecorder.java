/*
 * Records straight from an android.hardware.Camera with the platform MediaRecorder, using the base
 * class's profile, output file, orientation hint and max duration. Each start releases any
 * previous MediaRecorder and builds a new one, and a failure at any step releases it and returns
 * false. isRecording reports whether an instance exists, so it stays true after stopRecording
 * until release.
 */
package com.vk.media.recorder;

import android.hardware.Camera;
import android.media.MediaRecorder;

public final class OriginalRecorder extends RecorderBase {

    private MediaRecorder mediaRecorder = null;
    private Camera camera;

    @Override
    public final RecordingType getRecordingType() {
        return RecordingType.ORIGINAL;
    }

    @Override
    public final void release() {
        if (mediaRecorder != null) {
            // Stops before releasing. Exceptions from release are ignored and the reference is
            // cleared anyway.
            stopRecording();
            try {
                mediaRecorder.release();
            } catch(Exception e) {

            }
        }
        mediaRecorder = null;
    }

    @Override
    public final boolean startRecording() {
        try {
            release();
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs this order: camera and sources before setProfile, output before
            // prepare, and prepare before start. Otherwise it throws, and the catch below turns
            // that into false.
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setProfile(profile);
            mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
            mediaRecorder.setOrientationHint(orientationHint);
            // Zero or negative leaves the platform default limit.
            if (maxDuration > 0) {
                mediaRecorder.setMaxDuration(maxDuration);
            }
            // One listener receives both info and error events.
            mediaRecorder.setOnInfoListener(recorderListener);
            mediaRecorder.setOnErrorListener(recorderListener);
            mediaRecorder.prepare();
            mediaRecorder.start();
            onRecordingStarted();
            return true;
        } catch (Exception e) {
            release();
            return false;
        }
    }

    @Override
    public final void stopRecording() {
        if (mediaRecorder != null) {
            try {
                // stop throws when called too soon after start or with no valid data, and that
                // exception is ignored here.
                mediaRecorder.stop();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final boolean isRecording() {
        return mediaRecorder != null;
    }

    @Override
    public final void setCamera(Camera camera) {
        // Stored only, and used at the next startRecording.
        this.camera = camera;
    }

}
