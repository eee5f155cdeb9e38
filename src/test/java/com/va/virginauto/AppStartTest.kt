/*
 * Checks the app's start and stop under Robolectric: the manifest's launcher intent must open
 * MainActivity, whose setup builds the React context with the three modules under their JavaScript
 * names, makes the shutter module the live one and runs the instance. Destroying the activity must
 * clear the live shutter module and stop the instance.
 */
package com.va.virginauto

import com.va.virginauto.camera.CameraSensorsModule
import com.va.virginauto.camera.HardwareShutterModule
import com.va.virginauto.media.WatermarkModule

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherStartsTheThreeModulesAndDestroyStopsThem() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MainApplication)
        // If no activity is declared as the launcher this is null and the !! throws.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val react = controller.get().currentReactContext
        val names = listOf(CameraSensorsModule::class.java, HardwareShutterModule::class.java, WatermarkModule::class.java)
            .map { react.getNativeModule(it)!!.name }
        assertEquals(listOf("VACameraSensors", "VAHardwareShutter", "VAWatermark"), names)
        // current must be the very instance the context holds, not another one of the same class.
        assertSame(react.getNativeModule(HardwareShutterModule::class.java), HardwareShutterModule.current)
        assertSame(controller.get(), react.currentActivity)
        assertTrue(react.hasActiveReactInstance())

        controller.destroy()
        assertNull(HardwareShutterModule.current)
        assertFalse(react.hasActiveReactInstance())
    }
}
