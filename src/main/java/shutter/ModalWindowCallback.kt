package shutter

import android.view.KeyEvent
import android.view.KeyboardShortcutGroup
import android.view.Menu
import android.view.Window

import com.va.virginauto.camera.HardwareShutterModule

/**
 * Wraps a modal window's callback so that its shutter keys reach [HardwareShutterModule]:
 * each key event is offered to the live module first, and everything else goes to [original].
 */
class ModalWindowCallback(private val original: Window.Callback) : Window.Callback by original {

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        HardwareShutterModule.current?.handle(event) == true || original.dispatchKeyEvent(event)

    // Kotlin's delegation leaves out the interface's default methods, so these two are passed on here.
    override fun onProvideKeyboardShortcuts(data: MutableList<KeyboardShortcutGroup>?, menu: Menu?, deviceId: Int) =
        original.onProvideKeyboardShortcuts(data, menu, deviceId)

    override fun onPointerCaptureChanged(hasCapture: Boolean) = original.onPointerCaptureChanged(hasCapture)
}
