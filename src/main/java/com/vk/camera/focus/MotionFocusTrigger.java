/*
 * Drives repeated autofocus on a CameraView from the main thread, using the accelerometer to
 * decide when. start posts run after 750 ms and registers the sensor. run focuses when
 * focusPending is set, then reschedules itself. onSensorChanged sets focusPending when the
 * smoothed change in acceleration magnitude exceeds 0.3. stop cancels the posted run and
 * unregisters the sensor.
 */
package com.vk.camera.focus;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.vk.core.util.MainThread2;

/**
 * Class that makes focusing depending on the phone movement
 */
public final class MotionFocusTrigger implements SensorEventListener, Runnable {
    private CameraView host;

    /**
     * Starts true so the first run always focuses.
     */
    private boolean focusPending = true;
    private float magnitude;
    private float previousMagnitude;
    private float smoothedDelta;
    private SensorManager sensorManager;
    private Sensor accelerometer;

    public MotionFocusTrigger(final CameraView host) {
        this.host = host;
        sensorManager = (SensorManager) host.getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    /**
     * Start listening to sensors and trigger motion based autofocus
     */
    public final void start() {
        MainThread2.INSTANCE.postDelayed2(this, 750L);
        if (host.isPreviewActive() && accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Stop listening to sensors and stop motion based autofocus
     */
    public final void stop() {
        MainThread2.INSTANCE.cancel(this);
        if (accelerometer != null) {
            sensorManager.unregisterListener(this, accelerometer);
        }
    }

    @Override
    public final void run() {
        if (isReady()) {
            if (focusPending) host.startAutoFocus();
            int delay;
            if (accelerometer != null) {
                focusPending = false;
                // With a sensor, motion decides the next focus, so the flag is cleared and checks
                // run every 1.5 s.
                delay = 1500;
            } else {
                // Without a sensor, focusPending is never cleared, so every run focuses, spaced 3
                // s apart.
                delay = 3000;
            }
            MainThread2.INSTANCE.postDelayed2(this, delay);
        } else {
            // When the camera is not ready, this focuses once and does not reschedule; start must
            // be called again to resume.
            host.startAutoFocus();
        }
    }

    @Override
    public final void onSensorChanged(final SensorEvent event) {
        final Sensor sensor = accelerometer;
        if (sensor.getType() != Sensor.TYPE_ACCELEROMETER || !isReady()) return;
        final float x = event.values[0];
        final float y = event.values[1];
        final float z = event.values[2];
        previousMagnitude = magnitude;
        magnitude = (float) Math.sqrt(x * x + y * y + z * z);
        final float delta = magnitude - previousMagnitude;
        // Each new delta adds in full while the past sum decays by 0.9. A steady +0.1 per event
        // gives 0.1, 0.19, 0.271, 0.344, crossing 0.3 on the fourth event and converging to 1.0.
        smoothedDelta = smoothedDelta * 0.9f + delta;
        if (smoothedDelta > 0.3f) focusPending = true;
    }

    @Override
    public final void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    private boolean isReady() {
        return host.isCameraOpen() && host.isPreviewActive();
    }

}
