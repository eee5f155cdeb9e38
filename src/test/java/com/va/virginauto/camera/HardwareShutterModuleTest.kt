/*
 * Checks that volume and camera keys become hardwareShutter events only while the module is
 * enabled, both in MainActivity's window and in a modal dialog's window. For a dialog the module
 * puts a ModalWindowCallback in place of the window's callback while enabled and sets the dialog
 * back when disabled. A dialog that appears shortly after enabling is wrapped by a later retry,
 * which invalidate cancels.
 */
package com.va.virginauto.camera

import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup

import com.va.virginauto.MainActivity

import modalhost.DialogHostView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import shutter.ModalWindowCallback

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HardwareShutterModuleTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val react = activity.currentReactContext
    private val module = react.getNativeModule(HardwareShutterModule::class.java)!!

    private fun shutterEvents() = react.jsEvents.count { it.key == "hardwareShutter" }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Adds a DialogHostView to the activity and idles, so its dialog exists before the test reads
     * it.
     */
    private fun showModal() = DialogHostView(activity).also {
        activity.addContentView(it, ViewGroup.LayoutParams(0, 0))
        idle()
    }

    @Test
    fun volumeKeyInTheMainWindowFiresOncePerPressWhileEnabled() {
        module.setEnabled(true)
        idle()
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)
        assertTrue(activity.dispatchKeyEvent(down))
        // A repeat 500 ms later and the release are consumed too, yet only the first down counts:
        // one event per press.
        assertTrue(activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.eventTime + 500, 1)))
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)))
        assertEquals(1, shutterEvents())
        // Keys other than the shutter keys are not consumed and go on through normal dispatch.
        assertFalse(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))

        module.setEnabled(false)
        idle()
        // Once disabled, the same volume key is no longer consumed and adds no event.
        assertFalse(activity.dispatchKeyEvent(down))
        assertEquals(1, shutterEvents())
    }

    @Test
    fun showingModalIsWrappedWhileEnabledAndRestoredAfter() {
        val dialog = showModal().dialog!!
        val window = dialog.window!!
        module.setEnabled(true)
        idle()
        assertTrue(window.callback is ModalWindowCallback)

        assertTrue(window.callback.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)))
        assertEquals(1, shutterEvents())

        module.setEnabled(false)
        idle()
        // The dialog itself is the window's callback by default, so restoring means putting it
        // back there.
        assertSame(dialog, window.callback)
    }

    @Test
    fun modalShownSoonAfterEnablingIsWrappedOnRetry() {
        module.setEnabled(true)
        idle()
        val window = showModal().dialog!!.window!!
        // The dialog appears after enabling, so only a delayed retry within these 100 ms can wrap
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(window.callback is ModalWindowCallback)
    }

    @Test
    fun invalidateStopsAPendingRetryFromWrapping() {
        module.setEnabled(true)
        idle()
        // invalidate runs while the retry is pending; the dialog shown afterwards must keep its
        // own callback.
        module.invalidate()
        val dialog = showModal().dialog!!
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertSame(dialog, dialog.window!!.callback)
    }
}
