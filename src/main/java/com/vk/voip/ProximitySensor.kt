/*
 * Wraps the device proximity sensor. start registers this listener and stop unregisters it and
 * clears the state. Each reading recomputes near and passes it to the current callback.
 */
package com.vk.voip

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Reports whether something (the user's ear) is near the screen, from the proximity sensor.
 */
class ProximitySensor(context: Context) : SensorEventListener {
    /**
     * The manager and sensor are nullable. Without them, start only stores the callback, which
     * never fires, and isNear stays false.
     */
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    private val sensor: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    private var listener: ((Boolean) -> Unit)? = null
    private var near = false

    fun isNear() = near

    fun start(listener: (Boolean) -> Unit) {
        // Stopping first prevents a second registration and resets near before the new callback is
        // set.
        stop()
        this.listener = listener
        if (sensor != null) {
            sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    /**
     * This is the same as start, so it also re-registers with the sensor.
     */
    fun setListener(listener: (Boolean) -> Unit) = start(listener)

    fun stop() {
        sensorManager?.unregisterListener(this)
        listener = null
        near = false
    }

    override fun onSensorChanged(event: SensorEvent) {
        val distance = event.values[0]
        // The threshold is the smaller of the sensor's maximum range and 5. For a near/far-only
        // sensor with range 1, only a reading of 0 counts as near. With range 8, a reading of 3 is
        // near.
        near = distance < Math.min(event.sensor.maximumRange, 5f)
        listener?.invoke(near)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
