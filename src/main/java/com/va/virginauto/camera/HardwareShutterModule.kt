package com.va.virginauto.camera

import modalhost.DialogHostView

import shutter.ModalWindowCallback

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.modules.core.DeviceEventManagerModule

import kotlin.jvm.internal.Ref

/**
 * Surfaces the hardware shutter keys (KEYCODE_VOLUME_UP/DOWN and KEYCODE_CAMERA)
 * as an RN event while enabled.
 *
 * When a modal dialog window is showing, its [android.view.Window.Callback] is
 * wrapped with [ModalWindowCallback]; the original callback is restored on
 * disable/invalidate.
 *
 * JS API:
 *   setEnabled(boolean)   subscribe/unsubscribe the key stream
 * Event:
 *   hardwareShutter   (no params) fired on key DOWN
 *
 * Window work is marshalled to the UI thread. invalidate() restores the wrapped
 * Window callback.
 */
class HardwareShutterModule(
    private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {

    override fun getName(): String = NAME

    /** When false, shutter keys are neither consumed nor forwarded to JS. */
    @Volatile
    private var enabled = false

    /** The window we wrapped + the callback we replaced, so we can restore
     *  the original on disable/invalidate. Null when nothing is wrapped. */
    private var wrappedWindow: Window? = null
    private var originalCallback: Window.Callback? = null

    // ── Key handling ─────────────────────────────────────────────────────────

    /**
     * Handles a shutter key. Returns true if the event was a consumed shutter key,
     * false to let the default handling proceed. Only consumes keys when
     * [enabled] is true; fires JS on ACTION_DOWN (first press, no repeat).
     */
    fun handle(event: KeyEvent): Boolean {
        // Disabled state and non-shutter keys return false, so volume and camera keys keep their
        // default behaviour.
        if (!enabled || event.keyCode !in SHUTTER_KEYS) return false
        // Holding a key fires once, because repeats are skipped. ACTION_UP and repeats are still
        // consumed, so the system never sees any half of the press. Without an active instance the
        // key is consumed silently.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 && context.hasActiveReactInstance()) {
            context
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(EVENT, null)
        }
        // Any shutter key that gets this far is consumed, whether or not an event was sent.
        return true
    }

    // ── Modal window wrapping ────────────────────────────────────────────────

    /** Wraps the callback of the showing modal window. Retried with a delay
     *  while no such window is found, up to [WRAP_ATTEMPTS] times. */
    private fun wrapModal(attempt: Int) {
        // Disabling during the retry chain stops it here. An existing wrap is never stacked.
        if (!enabled || wrappedWindow != null) return
        val host = context.currentActivity
        val window = host?.let { findModalWindow(it) }
        if (window == null) {
            // Not found yet — retry, capped.
            if (attempt < WRAP_ATTEMPTS) {
                // Ten retries 100 ms apart, after the first attempt, give up after about 1 s.
                UiThreadUtil.runOnUiThread({ wrapModal(attempt + 1) }, WRAP_RETRY_MS)
            }
            return
        }
        // A window without a callback has nothing to delegate to, so it is left alone and not
        // retried.
        val original = window.callback ?: return
        originalCallback = original
        wrappedWindow = window
        window.callback = ModalWindowCallback(original)
    }

    /** Restores the original callback and drops the wrap. Idempotent. */
    private fun unwrap() {
        val window = wrappedWindow ?: return
        // Only restore if our wrapper is still installed.
        if (window.callback is ModalWindowCallback) {
            window.callback = originalCallback
        }
        wrappedWindow = null
        originalCallback = null
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    override fun initialize() {
        super.initialize()
        current = this
    }

    override fun invalidate() {
        // Clears the static only if no newer instance has already claimed it.
        if (current === this) current = null
        // Disabled first, so a pending wrap retry stops instead of wrapping after unwrap ran.
        enabled = false
        UiThreadUtil.runOnUiThread { unwrap() }
        super.invalidate()
    }

    @ReactMethod
    fun setEnabled(value: Boolean) {
        // This is set on the calling thread right away, so handle() reacts before the window wrap
        // finishes on the UI thread.
        enabled = value
        UiThreadUtil.runOnUiThread { if (value) wrapModal(0) else unwrap() }
    }

    /** Required by NativeEventEmitter (no-op). */
    @ReactMethod
    fun addListener(eventName: String) { /* no-op */ }

    /** Required by NativeEventEmitter (no-op). */
    @ReactMethod
    fun removeListeners(count: Int) { /* no-op */ }

    companion object {
        const val NAME = "VAHardwareShutter"
        const val EVENT = "hardwareShutter"

        /** Volume UP/DOWN + the CAMERA key. */
        private val SHUTTER_KEYS = setOf(
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_CAMERA,
        )

        private const val WRAP_RETRY_MS = 100L
        private const val WRAP_ATTEMPTS = 10

        /**
         * The live instance: set on [initialize], cleared on [invalidate].
         * `@Volatile` for cross-thread reads. `null` when no instance is alive.
         */
        @JvmField
        @Volatile
        var current: HardwareShutterModule? = null
    }
}

/**
 * Depth-first walk of the view tree for a [DialogHostView] whose dialog is
 * showing. A newly found dialog window replaces the current candidate unless the
 * current one has window focus.
 */
private fun walkForModalWindow(found: Ref.ObjectRef<Window?>, view: View) {
    if (view is DialogHostView) {
        // Dialogs that are not showing are ignored.
        val dialog = view.getDialog()?.takeIf { it.isShowing }
        val window = dialog?.window
        if (window != null) {
            val current = found.element
            // Never replace a candidate window that has focus.
            val keepCurrent = current?.decorView?.hasWindowFocus() == true
            if (!keepCurrent) found.element = window
        }
    }
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) walkForModalWindow(found, view.getChildAt(i))
    }
}

private fun HardwareShutterModule.findModalWindow(host: Activity): Window? {
    // A mutable holder lets the recursive walk report the candidate it picked.
    val found = Ref.ObjectRef<Window?>()
    walkForModalWindow(found, host.window.decorView)
    return found.element
}
