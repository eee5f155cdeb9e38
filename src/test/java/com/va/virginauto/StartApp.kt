/*
 * Runs the whole app once under Robolectric and prints what JavaScript would receive: MainActivity
 * starts from the launcher intent, the tilt, thermal and shutter features are switched on and fed
 * one input each, and a photo is then stamped. Each enable call is followed by idling the main
 * looper, so any work it posted there runs before the input arrives. The stamp answers through a
 * promise, so the result is collected in a future and read with a timeout.
 */
package com.va.virginauto

import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.PowerManager
import android.view.KeyEvent

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.va.virginauto.camera.CameraSensorsModule
import com.va.virginauto.camera.HardwareShutterModule
import com.va.virginauto.media.WatermarkModule

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * The app's start under Robolectric (not part of the test run): launches MainActivity through the
 * manifest and plays the JavaScript side once, printing each event and the stamp's result.
 * `mvn -q test -Dtest=StartApp [-Dphoto=path/to/photo.jpg]`
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // The sensor is added before tilt is enabled; CameraSensorsModuleTest shows that enabling
        // with no sensor present registers nothing.
        val gravity = SensorBuilder.newBuilder().setType(Sensor.TYPE_GRAVITY).build().also { sensors.addSensor(it) }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val react = activity.currentReactContext
        val mainLooper = shadowOf(Looper.getMainLooper())

        react.getNativeModule(CameraSensorsModule::class.java)!!.apply {
            setTiltEnabled(true)
            mainLooper.idle()
            // About 4.9 and 8.5 m/s² on y and z, a vector some 30 degrees off vertical; the module
            // reports it divided by standard gravity, roughly y=0.50 and z=0.87.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, floatArrayOf(0f, 4.9f, 8.5f)).build())
            setThermalEnabled(true)
            mainLooper.idle()
            // Raised after thermal is enabled, so it comes as a change event;
            // CameraSensorsModuleTest shows severe maps to the state serious.
            shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        }
        react.getNativeModule(HardwareShutterModule::class.java)!!.setEnabled(true)
        mainLooper.idle()
        // One press, down then up; HardwareShutterModuleTest shows a press gives a single
        // hardwareShutter event.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        // An event with null params prints as just its name, since trimEnd drops the trailing
        // space.
        react.jsEvents.forEach { println("event ${it.key} ${it.value ?: ""}".trimEnd()) }

        // With -Dphoto the given file is stamped; otherwise a 1920x1080 plain blue-grey JPEG is
        // written to the cache directory and used.
        val photo = System.getProperty("photo")?.let { File(it).absolutePath } ?: File(app.cacheDir, "photo.jpg").apply {
            val bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(120, 160, 200)) }
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }.path
        val answer = CompletableFuture<String>()
        // Empty options carry no style map, so every StyleConfig value keeps its default.
        react.getNativeModule(WatermarkModule::class.java)!!.stamp(photo, JavaOnlyMap(), object : Promise {
            override fun resolve(value: Any?) { answer.complete("resolved $value") }
            override fun reject(code: String?, message: String?, throwable: Throwable?) { answer.complete("rejected $code $message") }
        })
        // get throws a TimeoutException if neither resolve nor reject is called within 60 seconds.
        println("stamp $photo: ${answer.get(60, TimeUnit.SECONDS)}")
    }
}
