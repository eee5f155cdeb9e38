/*
 * Supplies the app's native modules to React Native: the host asks for them with its context, and
 * each of the three modules is built around that same context.
 */
package com.va.virginauto

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.va.virginauto.camera.CameraSensorsModule
import com.va.virginauto.camera.HardwareShutterModule
import com.va.virginauto.media.WatermarkModule

/** The app's native modules, as React Native loads them. */
class AppPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(
            CameraSensorsModule(reactContext),
            HardwareShutterModule(reactContext),
            WatermarkModule(reactContext),
        )
}
