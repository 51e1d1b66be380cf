/*
 * Turns accelerometer readings into a coarse device orientation and a matching rotation angle,
 * both exposed as Compose state so the UI recomposes when they change. Readings are sampled at
 * most every 500 ms between startListening and stopListening. The state only changes when a
 * different orientation is detected.
 */
package com.fendaro.photographer.services

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

class DefaultRotationService(context: Context) {

    private val sensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    private val _orientationState = mutableStateOf(DeviceOrientation.PORTRAIT)
    val orientationState: State<DeviceOrientation> = _orientationState

    private val _rotationValue = mutableStateOf(0f)
    val rotationValue: State<Float> = _rotationValue


    fun startListening() {
        stopListening() // ensure no duplicate registrations
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI)
    }

    fun stopListening() {
        sensorManager.unregisterListener(sensorListener)
    }

    private var lastUpdateTime = 0L
    private val updateIntervalMs = 500L // 500ms interval

    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val currentTime = System.currentTimeMillis()
            // The timestamp is updated before the sensor type check, so any event that gets past
            // the throttle restarts the 500 ms window.
            if (currentTime - lastUpdateTime < updateIntervalMs) return

            lastUpdateTime = currentTime

            if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return

            val (x, y, z) = event.values

            // Values are in m/s², so 6 means most of gravity lies along that axis. y is tested
            // first and wins when both axes pass. For example, x = 7 and y = 3 give LANDSCAPE_LEFT
            // and rotation 90, while x = 4 and y = 4 keep the previous orientation.
            val newOrientation = when {
                y > 6 -> DeviceOrientation.PORTRAIT
                y < -6 -> DeviceOrientation.UPSIDE_DOWN
                x > 6 -> DeviceOrientation.LANDSCAPE_LEFT
                x < -6 -> DeviceOrientation.LANDSCAPE_RIGHT
                else -> _orientationState.value
            }

            if (newOrientation != _orientationState.value) {
                _orientationState.value = newOrientation
                _rotationValue.value = when (newOrientation) {
                    DeviceOrientation.PORTRAIT -> 0f
                    DeviceOrientation.UPSIDE_DOWN -> 180f
                    DeviceOrientation.LANDSCAPE_LEFT -> 90f
                    DeviceOrientation.LANDSCAPE_RIGHT -> -90f
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }


}

@Composable
fun rememberOrientationManager(): DefaultRotationService {
    val context = LocalContext.current
    return remember { DefaultRotationService(context) }
}
