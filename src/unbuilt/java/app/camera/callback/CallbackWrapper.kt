/*
 * Implements a single Kotlin function type whose behaviour is chosen by the integer kind given at
 * construction, with target and extra carrying the values each branch casts and reads. Kinds 0
 * through 5 filter a fragment wrapper, complete a Completer after a failure, hand a video view to
 * VideoManagerModule.b, react to camera state updates, emit scanned barcodes, and react to preview
 * stream state. Every other kind copies an input stream into a file. Kinds 3 and 5 keep a
 * BooleanRef in target across calls, so the same wrapper instance must receive every update for
 * their transition checks to work.
 */
package app.camera.callback

import android.util.Log
import app.barcode.ScannedBarcode
import app.camera.state.CameraStateTypes
import app.camera.state.CameraStateUpdate
import app.camera.types.CodeType
import app.completion.Completer
import app.events.SimpleCameraEvent
import app.frame.CodeScanFrame
import app.preview.StreamState
import app.video.VideoView
import com.brentvatne.react.VideoManagerModule
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.t_2
import com.facebook.soloader.p_2
import com.google.android.gms.internal.mlkit_vision_barcode.N6_2
import com.mrousavy.camera.core.H_2
import com.mrousavy.camera.core.m_2
import com.mrousavy.camera.core.n_2
import com.mrousavy.camera.core.s_2
import com.mrousavy.camera.react.i
import com.mrousavy.camera.react.v_2
import com.reactnativedocumentpicker.f_2
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.jvm.internal.Ref

/**
 * Single callback class whose behaviour is selected by [kind]; [target] and [extra] hold the captured values.
 */
class CallbackWrapper(val target: Any?, val kind: Int, val extra: Any?) : (Any?) -> Any? {

    /**
     * Each branch casts input, target and extra to the types it expects, so a wrapper built with
     * values that do not match its kind fails with ClassCastException on its first call.
     */
    override fun invoke(input: Any?): Any? {
        when(kind){
            0 -> {
                // Whether the given fragment wrapper should be dropped
                val leaf = input as FragmentWrapper
                // Returns true when the wrapper is neither the object held in target nor listed in
                // extra's keptWrappers, or when its screen is INACTIVE; the ScreenFragment cast is
                // reached only when the first operand is false.
                return (leaf !== (target as Ref.ObjectRef<*>).element && leaf !in (extra as ScreenHost).keptWrappers) || (leaf as ScreenFragment).screen.activityState == ActivityState.INACTIVE
            }
            1 -> {
                // The throwable itself is ignored; the cast only requires input to be one, and the
                // Completer receives null whatever the error was.
                input as Throwable
                (target as Completer).complete(null)
                return Unit
            }
            2 ->{
                val view = input as VideoView
                // Passes the map from target, the module from extra and the view straight to
                // VideoManagerModule.b and returns its result unchanged.
                return VideoManagerModule.b(target as ReadableMap, extra as VideoManagerModule, view)
            }
            3 ->{
                // Camera state changes
                val update = input as CameraStateUpdate
                val updateType = update.type
                val error = update.error
                val hasError = error != null
                Log.i("CameraSession", "Camera State: ${CameraStateTypes.typeName(updateType)} (has error: $hasError)")

                // Only update type 3 counts as streaming; every other type, including one carrying
                // an error, counts as stopped.
                val isStreaming = update.type == 3
                val lastIsStreaming = target as Ref.BooleanRef
                val cameraView = (extra as s_2).x
                // target keeps the last seen streaming flag, so events fire only on a change:
                // updates of type 3, 3, 1 send one event 22 and then one event 23.
                if (isStreaming != lastIsStreaming.element) {
                    if (isStreaming) {
                        Log.i("CameraView", "invokeOnStarted()")
                        val surfaceId = N6_2.e(cameraView)
                        v_2.e(cameraView, SimpleCameraEvent(surfaceId, cameraView.id, 22))
                    } else {
                        Log.i("CameraView", "invokeOnStopped()")
                        val surfaceId = N6_2.e(cameraView)
                        v_2.e(cameraView, SimpleCameraEvent(surfaceId, cameraView.id, 23))
                    }
                    lastIsStreaming.element = isStreaming
                }

                if (error != null) {
                    val cause = error.cause
                    // Error codes 1 through 7 map to fixed domain, id and message triples that
                    // keep the original cause; code 3 builds an H_2 rather than an n_2, and any
                    // unlisted code falls back to H_2 built from the cause alone. Any streaming
                    // event is sent before the exception reaches cameraView.a.
                    val exception: m_2 = when (error.code) {
                        1 -> n_2("system", "max-cameras-in-use",
                            "The maximum amount of Cameras available for simultaneous use has been reached!", cause)
                        2 -> n_2("device", "camera-already-in-use",
                            "The given Camera Device is already in use!", cause)
                        3 -> H_2("session", "recoverable-error",
                            "An unknown error occurred while creating the Camera Session, but the Camera can recover from it.", cause)
                        4 -> n_2("session", "invalid-output-configuration",
                            "Failed to configure the Camera Session because the output/stream configurations are invalid!", cause)
                        5 -> n_2("system", "camera-is-restricted",
                            "Camera functionality is not available because it has been restricted by the operating system, possibly due to a device policy.", cause)
                        6 -> n_2("device", "fatal-error",
                            "An unknown fatal error occurred in the Camera HAL! Try restarting the phone.", cause)
                        7 -> n_2("system", "do-not-disturb-bug",
                            "The Camera Device could not be opened because of a bug in Android 9 (API 28) when do-not-disturb mode is enabled! Either update your Android version, or disable do-not-disturb.", cause)
                        else -> H_2(cause)
                    }

                    cameraView.a(exception)
                }
                return Unit
            }
            4 -> {
                // Scanned codes
                val barcodes = input as List<ScannedBarcode>
                // An empty list sends nothing, so listeners never receive an event whose codes
                // array is empty.
                if (barcodes.isNotEmpty()) {
                    val view = (target as p_2).x as i
                    val frame = extra as CodeScanFrame

                    val array = Arguments.createArray()
                    for (barcode in barcodes) {
                        val map = Arguments.createMap()
                        // format() is matched against single bit values, so a value with several
                        // bits set, or one not listed, becomes UNKNOWN: 256 gives QR, while 3
                        // gives UNKNOWN.
                        val barcodeType = when (barcode.barcode.format()) {
                            1 -> CodeType.CODE_128
                            2 -> CodeType.CODE_39
                            4 -> CodeType.CODE_93
                            8 -> CodeType.CODABAR
                            16 -> CodeType.DATA_MATRIX
                            32 -> CodeType.EAN_13
                            64 -> CodeType.EAN_8
                            128 -> CodeType.ITF
                            256 -> CodeType.QR
                            512 -> CodeType.UPC_A
                            1024 -> CodeType.UPC_E
                            2048 -> CodeType.PDF_417
                            4096 -> CodeType.AZTEC
                            else -> CodeType.UNKNOWN
                        }
                        map.putString("type", barcodeType.unionValue)
                        map.putString("value", barcode.barcode.value())
                        // The bounding box and the corners are optional; when either is null, its
                        // key is left out of that code's map instead of being written as null.
                        barcode.boundingBox?.let {
                            val frameBinding = Arguments.createMap()
                            frameBinding.putInt("x", it.left)
                            frameBinding.putInt("y", it.top)
                            // Size is taken from the box edges: left 10, right 110, top 20 and
                            // bottom 70 give x 10, y 20, width 100 and height 50.
                            frameBinding.putInt("width", it.right - it.left)
                            frameBinding.putInt("height", it.bottom - it.top)
                            map.putMap("frame", frameBinding)
                        }
                        barcode.cornerPoints?.let {
                            val cornerPoints = Arguments.createArray()
                            for (point in it) {
                                val pointBinding = Arguments.createMap()
                                pointBinding.putInt("x", point.x)
                                pointBinding.putInt("y", point.y)
                                cornerPoints.pushMap(pointBinding)
                            }
                            map.putArray("corners", cornerPoints)
                        }
                        array.pushMap(map)
                    }
                    // Each event carries the whole codes array plus the width and height of the
                    // CodeScanFrame held in extra.
                    val event = Arguments.createMap()
                    event.putArray("codes", array)
                    val frameMap = Arguments.createMap()
                    frameMap.putInt("width", frame.width)
                    frameMap.putInt("height", frame.height)
                    event.putMap("frame", frameMap)
                    val surfaceId = N6_2.e(view)
                    // Sent through v_2.e with N6_2.e's result and the view id, in the same way as
                    // the SimpleCameraEvent calls in kinds 3 and 5.
                    v_2.e(view, t_2(surfaceId, view.id, event, 2))

                }

                return Unit
            }
            5 -> {
                // Preview stream state changes
                val state = input as StreamState
                Log.i("CameraView", "PreviewView Stream State changed to $state")
                // Only STREAMING counts as started; every other StreamState is treated as stopped.
                val isStreaming = state == StreamState.STREAMING
                val lastIsStreaming = target as Ref.BooleanRef
                // As in kind 3, target remembers the previous flag, so events 20 and 21 fire only
                // on transitions; if the ref starts false, a first non-streaming state sends
                // nothing.
                if (isStreaming != lastIsStreaming.element) {
                    val view = extra as i
                    if (isStreaming) {
                        Log.i("CameraView", "invokeOnPreviewStarted()")
                        v_2.e(view, SimpleCameraEvent(N6_2.e(view), view.id, 20))
                    } else {
                        Log.i("CameraView", "invokeOnPreviewStopped()")
                        v_2.e(view, SimpleCameraEvent(N6_2.e(view), view.id, 21))
                    }
                    lastIsStreaming.element = isStreaming
                }
                return Unit
            }
            else ->{
                // Copies the input stream into the destination file
                val inputStream = input as InputStream? ?: throw FileNotFoundException("No input stream was found for the source file")
                // A null input stream has already raised FileNotFoundException. target's b is then
                // called as a copy function with the stream and a FileOutputStream on extra's
                // File. Opening that stream creates or truncates the file before any copying, and
                // a returned count of zero raises IOException.
                val copy = (target as f_2).b as (InputStream, FileOutputStream) -> Any?
                if ((copy(inputStream, FileOutputStream(extra as File)) as Number).toLong() == 0L) throw IOException("No data was copied to the destination file")

                return Unit
            }
        }
    }

}
