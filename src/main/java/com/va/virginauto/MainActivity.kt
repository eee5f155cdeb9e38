package com.va.virginauto

import android.view.KeyEvent

import com.facebook.react.ReactActivity
import com.va.virginauto.camera.HardwareShutterModule

class MainActivity : ReactActivity() {
    /** Shutter keys go to the live HardwareShutterModule first; what it leaves takes the normal path. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        HardwareShutterModule.current?.handle(event) == true || super.dispatchKeyEvent(event)
}
