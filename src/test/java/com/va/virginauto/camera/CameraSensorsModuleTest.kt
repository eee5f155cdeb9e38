/*
 * Drives CameraSensorsModule through the React context that MainActivity builds, with
 * Robolectric's sensor and power services in place of hardware, and reads what it emitted to
 * JavaScript from the context's jsEvents. Tilt readings arrive as gravity vectors in m/s² and
 * leave as multiples of standard gravity, thinned by time; thermal status leaves as a named state.
 * Every enable or disable is followed by idling the main looper, so posted work has run before the
 * test checks listeners or sends input.
 */
package com.va.virginauto.camera

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.PowerManager

import com.facebook.react.bridge.ReactContext
import com.va.virginauto.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSystemClock
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CameraSensorsModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    /**
     * JUnit makes a new test object for each test, so each test gets its own activity, context and
     * event list.
     */
    private val react: ReactContext = Robolectric.buildActivity(MainActivity::class.java).setup().get().currentReactContext
    private val module = react.getNativeModule(CameraSensorsModule::class.java)!!

    private fun sensor(type: Int) = SensorBuilder.newBuilder().setType(type).build().also { sensors.addSensor(it) }

    /**
     * Each event's params as their map text, in emitted order, so expectations are plain strings.
     */
    private fun events(name: String) = react.jsEvents.filter { it.key == name }.map { it.value.toString() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun gravityReadingsBecomeTiltEventsInGAtMostOncePer33Ms() {
        val gravity = sensor(Sensor.TYPE_GRAVITY)
        // An accelerometer is present too, yet the check below expects the listener on the gravity
        // sensor.
        sensor(Sensor.TYPE_ACCELEROMETER)
        module.setTiltEnabled(true)
        idle()
        assertTrue(sensors.hasListener(module, gravity))

        // The flat reading 0,0,g becomes z=1.0; the next one, 20 ms later, falls inside the 33 ms
        // window and is dropped; the third, 40 ms after the first, passes with g/2 as 0.5 and -g
        // as -1.0.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, floatArrayOf(0f, 0f, SensorManager.GRAVITY_EARTH)).build())
        ShadowSystemClock.advanceBy(20, TimeUnit.MILLISECONDS)
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, floatArrayOf(1f, 1f, 1f)).build())
        ShadowSystemClock.advanceBy(20, TimeUnit.MILLISECONDS)
        sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(gravity, floatArrayOf(SensorManager.GRAVITY_EARTH / 2, -SensorManager.GRAVITY_EARTH, 0f)).build())
        assertEquals(listOf("{x=0.0, y=0.0, z=1.0}", "{x=0.5, y=-1.0, z=0.0}"), events("tilt"))

        module.setTiltEnabled(false)
        idle()
        // Disabling must unregister the module from every sensor, not just stop emitting.
        assertFalse(sensors.hasListener(module))
    }

    @Test
    fun tiltNeedsASensorAndFallsBackToTheAccelerometer() {
        // With no sensors at all, enabling tilt must not throw and leaves no listener.
        module.setTiltEnabled(true)
        idle()
        assertFalse(sensors.hasListener(module))

        val accelerometer = sensor(Sensor.TYPE_ACCELEROMETER)
        // Enabling again once a sensor exists succeeds, so the failed attempt left nothing that
        // blocks a retry.
        module.setTiltEnabled(true)
        idle()
        assertTrue(sensors.hasListener(module, accelerometer))
    }

    @Test
    fun thermalSendsTheStateAtOnceThenEachChangeUntilDisabled() {
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // Set before enabling, so the first event is this current state: moderate, sent as fair.
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE)
        module.setThermalEnabled(true)
        idle()
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_LIGHT)
        // Three changes give three events: light as nominal, severe as serious, shutdown as
        // critical.
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SHUTDOWN)
        idle()
        // After disabling, the final NONE status must add no event, and the power service must
        // hold no listener.
        module.setThermalEnabled(false)
        idle()
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_NONE)
        idle()
        assertEquals(
            listOf("{state=fair}", "{state=nominal}", "{state=serious}", "{state=critical}"),
            events("thermal"))
        assertTrue(power.thermalStatusListeners.isEmpty())
    }
}
