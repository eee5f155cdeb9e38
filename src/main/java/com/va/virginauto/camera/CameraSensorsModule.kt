package com.va.virginauto.camera

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.PowerManager

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Native module streaming device TILT (gravity sensor, falling back to the
 * accelerometer) and THERMAL state to JS.
 *
 * JS API:
 *   setTiltEnabled(boolean)    start/stop the tilt stream
 *   setThermalEnabled(boolean) start/stop the thermal stream
 * Events:
 *   tilt     { x, y, z }   sensor values in units of g
 *   thermal  { state }     "nominal" | "fair" | "serious" | "critical"
 *
 * Listeners are registered on the UI thread; invalidate() removes both.
 */
class CameraSensorsModule(
    private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context), SensorEventListener {

    /**
     * Resolved on first use, which is on the UI thread via startTilt. Null if the service is not a
     * SensorManager, and then tilt never starts.
     */
    private val sensorManager: SensorManager? by lazy { lookUpSensorManager() }

    private var tiltSensor: Sensor? = null
    private var thermalListener: PowerManager.OnThermalStatusChangedListener? = null
    /**
     * Starts at 0 and is not reset by stopTilt, so the first event after enabling normally passes
     * the throttle.
     */
    private var lastTiltAt = 0L

    override fun getName(): String = NAME

    private fun emit(eventName: String, params: WritableMap) {
        // Events are dropped rather than queued while no React instance is active.
        if (!context.hasActiveReactInstance()) return
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    @ReactMethod
    fun addListener(eventName: String) {
        /* no-op — required by NativeEventEmitter */
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        /* no-op — required by NativeEventEmitter */
    }

    // ── Tilt ─────────────────────────────────────────────────────────────────

    @ReactMethod
    fun setTiltEnabled(enabled: Boolean) {
        // UI thread: sensor registration + manager lookup off the JS path.
        UiThreadUtil.runOnUiThread { applyTiltEnabled(enabled) }
    }

    private fun applyTiltEnabled(enabled: Boolean) {
        if (enabled) startTilt() else stopTilt()
    }

    private fun lookUpSensorManager(): SensorManager? =
        context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

    private fun startTilt() {
        // Enabling twice keeps a single registration. A null sensor here also means a failed start
        // can be retried by enabling again.
        if (tiltSensor != null) return
        val sm = sensorManager ?: return
        // Gravity is preferred. The accelerometer fallback also carries the device's own
        // acceleration, so its values move with shaking. With neither sensor, nothing is
        // registered.
        val sensor = sm.getDefaultSensor(Sensor.TYPE_GRAVITY)
            ?: sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            ?: return
        tiltSensor = sensor
        sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
    }

    private fun stopTilt() {
        if (tiltSensor == null) return
        // This removes every sensor registered with this listener, not only tiltSensor.
        sensorManager?.unregisterListener(this)
        tiltSensor = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        val now = android.os.SystemClock.elapsedRealtime()
        // SENSOR_DELAY_GAME can deliver faster than the throttle allows. With events 20 ms apart,
        // after an emit at t the event at t+20 is dropped and the one at t+40 is sent.
        if (now - lastTiltAt < TILT_INTERVAL_MS) return
        lastTiltAt = now
        // Dividing by standard gravity gives units of g. A device lying flat reports z ≈ 1.0.
        val g = SensorManager.GRAVITY_EARTH
        val map: WritableMap = Arguments.createMap().apply {
            putDouble("x", (event.values[0] / g).toDouble())
            putDouble("y", (event.values[1] / g).toDouble())
            putDouble("z", (event.values[2] / g).toDouble())
        }
        emit(TILT_EVENT, map)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        /* no-op — required by SensorEventListener but irrelevant */
    }

    // ── Thermal ──────────────────────────────────────────────────────────────

    @ReactMethod
    fun setThermalEnabled(enabled: Boolean) {
        // UI thread: PowerManager.OnThermalStatusChangedListener registration off
        // the JS path.
        UiThreadUtil.runOnUiThread { applyThermalEnabled(enabled) }
    }

    private fun applyThermalEnabled(enabled: Boolean) {
        if (enabled) startThermal() else stopThermal()
    }

    private fun thermalName(status: Int): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // CRITICAL and the statuses above it all map to "critical". NONE and LIGHT become
            // "nominal".
            when {
                status >= PowerManager.THERMAL_STATUS_CRITICAL -> "critical"
                status == PowerManager.THERMAL_STATUS_SEVERE -> "serious"
                status == PowerManager.THERMAL_STATUS_MODERATE -> "fair"
                else -> "nominal"
            }
        } else "nominal"

    private fun startThermal() {
        // Repeated enables register one listener only.
        if (thermalListener != null) return
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // Below Q there is no thermal listener API. A single "nominal" is sent and thermalListener
        // stays null, so every later enable sends it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && pm != null) {
            val listener = PowerManager.OnThermalStatusChangedListener { status ->
                emitThermal(thermalName(status))
            }
            thermalListener = listener
            pm.addThermalStatusListener(listener)
            // emit the current state immediately
            emitThermal(thermalName(pm.currentThermalStatus))
        } else {
            emitThermal("nominal")
        }
    }

    private fun stopThermal() {
        val listener = thermalListener ?: return
        // A listener is only ever stored on Q and above, so this check only guards the API call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            pm?.removeThermalStatusListener(listener)
        }
        thermalListener = null
    }

    private fun emitThermal(state: String) {
        val map: WritableMap = Arguments.createMap()
        map.putString("state", state)
        emit(THERMAL_EVENT, map)
    }

    // ── Teardown ─────────────────────────────────────────────────────────────

    override fun invalidate() {
        // Release runs on the UI thread, where the listeners were registered.
        UiThreadUtil.runOnUiThread { releaseSensors() }
        super.invalidate()
    }

    private fun releaseSensors() {
        stopTilt()
        stopThermal()
    }

    companion object {
        const val NAME = "VACameraSensors"
        private const val TILT_EVENT = "tilt"
        private const val THERMAL_EVENT = "thermal"

        // Minimum interval between tilt events (~30 Hz)
        private const val TILT_INTERVAL_MS = 33L
    }
}
