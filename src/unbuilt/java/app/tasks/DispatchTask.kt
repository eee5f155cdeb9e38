/*
 * Runs one deferred action picked by an integer code, casting the untyped target and payload to
 * whatever that case needs. Several capture cases (5, 6 and 8) first check that the capture was
 * not aborted and that the image-captured stage has completed, mark the request finished, and then
 * post a second DispatchTask (kind 10 or 11) or a CallbackRunnable onto the callbacks' executor,
 * so one action hands work on to another on a different thread. The surface cases (18, 19, 22, 23)
 * create or wrap Surfaces tied to a GL renderer and record them on the session. Every code above
 * 28 falls through to the final VideoRecorder branch.
 */
package app.tasks

import actions.CancellationTask
import analytics.EventAction
import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.graphics.drawable.Drawable
import android.view.Surface
import app.dispatch.SurfaceCallback
import capture.CaptureResult
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.blob.BlobCollector
import com.facebook.react.modules.blob.BlobModule
import com.facebook.react.modules.devloading.DevLoadingModule
import com.google.android.gms.internal.mlkit_vision_barcode.L7_2
import com.google.android.gms.internal.mlkit_vision_barcode.g0_2
import consumers.ResultListener
import continuations.ResumableContinuation
import executors.ExecutorWrapper
import glutil.GlChecks
import handlers.PlayerHolder
import images.ImageData
import modules.ModuleTaskRunnable
import photo.PhotoInfo
import photocapture.CallbackRunnable
import photocapture.CaptureCallbacks
import photocapture.CaptureController
import photocapture.CaptureRequestState
import photocapture.CaptureSessionOwner
import platform.DeviceInfo
import preview.FrameListener
import preview.PreviewSession
import processing.CameraSession
import processing.OutputSurface
import processing.OutputSurfaceItem
import processing.SurfaceListener
import processing.TextureListener
import recording.VideoEvent
import recording.VideoListenerHolder
import recording.VideoRecorder
import referrer.InstallReferrerBridge
import referrer.ReferrerListener
import rendering.VideoSurfaceOutput
import validation.Preconditions
import video.VideoFrameSink
import views.IconTarget
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs one of several deferred actions, chosen by [kind], on [target] with [payload].
 */
class DispatchTask(
  @JvmField val target: Any?,
  @JvmField val kind: Int,
  @JvmField val payload: Any?,
) : Runnable {
  /**
   * The casts are unchecked until this point, so a target or payload that does not match its kind
   * fails with a ClassCastException here, not when the task is built.
   */
  override fun run() {
    when (kind) {
      0 ->
        (target as CaptureResult).run {
          (payload as androidx.camera.core.impl.j0_2).c(this)
        }
      // Teardown runs only when a handler exists. A ShutdownExecutor is stopped under its own lock
      // and only if it is not already shut down, so two racing teardowns do not both call
      // shutdown. The completer is completed with null in every case, even when there was no
      // handler.
      1 ->
        (target as LooperHolder).run {
          val completer = payload as androidx.concurrent.futures.j
          if (handler !=null) {
            val e =executor
            if (e is ShutdownExecutor) {
              val shutdown = e as ShutdownExecutor
              val lock = shutdown.lock
              synchronized(lock) {
                if (!shutdown.executorService.isShutdown) {
                  shutdown.executorService.shutdown()
                }
              }
            }
            handler!!.quit()
          }
          completer.b(null)
        }
      // The target is always released; the payload may be null, and then only the target is
      // released.
      2 ->
        (target as ReleasableResource).run {
          release()
          (payload as ReleasableResource?)?.release()
        }
      3 ->
        (target as ImageProxyResult).run {
          (payload as androidx.camera.core.impl.j0_2).c(this)
        }
      4 ->
        (target as ResultDispatcher).run {
          onSurfaceRequested(payload as OutputConfig)
        }
      // The capture image is forwarded as an ImageHandle. When the capture was aborted, no
      // callback will take the handle, so it is closed here to free it.
      5 ->
        (target as CaptureController).run {
          g0_2.a()
          val captureController = state
          val captureResult = payload as ImageHandle
          if (captureController.aborted) {
            captureResult.close()
            return@run
          }
          // Fails with the given message unless the captureSignal future is already done, which
          // makes the image-captured step a precondition of delivering the final result.
          Preconditions.checkState(
            captureController.captureSignal.future.isDone,
            "onImageCaptured() must be called before onFinalResult()",
          )
          // The request is marked finished before the callback is scheduled, so it is already
          // finished by the time the callback runs on its executor.
          captureController.markFinished()
          val captureCallback = captureController.callbacks
          captureCallback.executor.execute(
            CallbackRunnable(captureCallback, captureResult, 1),
          )
        }
      // Same abort and ordering gate as kind 5, but the ImageData is wrapped in a kind 11 task so
      // that resuming the caller happens on the callbacks' executor.
      6 ->
        (target as CaptureController).run {
          g0_2.a()
          val captureController = state
          if (captureController.aborted) {
            return@run
          }
          Preconditions.checkState(
            captureController.captureSignal.future.isDone,
            "onImageCaptured() must be called before onFinalResult()",
          )
          captureController.markFinished()
          val captureCallback = captureController.callbacks
          val imageResult = payload as ImageData
          val task = DispatchTask(captureCallback, 11, imageResult)
          captureCallback.executor.execute(task)
        }
      // Unlike kinds 5, 6 and 8, this path neither checks the capture signal nor marks the request
      // finished, so the Bitmap can be forwarded (CallbackRunnable mode 2) while the capture is
      // still open.
      7 ->
        (target as CaptureController).run {
          g0_2.a()
          val captureController = state
          if (captureController.aborted) {
            return@run
          }
          val captureCallback = captureController.callbacks
          val purpose = payload as Bitmap
          captureCallback.executor.execute(
            CallbackRunnable(captureCallback, purpose, 2),
          )
        }
      // Same gate as kind 6, but the ImageResult goes to a kind 10 task on the callbacks'
      // executor.
      8 ->
        (target as CaptureController).run {
          g0_2.a()
          val captureController = state
          if (captureController.aborted) {
            return@run
          }
          Preconditions.checkState(
            captureController.captureSignal.future.isDone,
            "onImageCaptured() must be called before onFinalResult()",
          )
          captureController.markFinished()
          val imageResult = payload as ImageResult
          g0_2.a()
          val captureCallback = captureController.callbacks
          val callbackRunnable = DispatchTask(captureCallback, 10, imageResult)
          captureCallback.executor.execute(callbackRunnable)
        }
      // Drops the finished or cancelled request from the owner's active set; removing a request
      // that is not present leaves the set unchanged.
      9 ->
        (target as CaptureSessionOwner).run {
          activeRequests.remove(payload as CaptureRequestState)
        }
      // With no photo callback this throws IllegalStateException. Otherwise the continuation is
      // resumed only while it is still active, so a cancelled or already resumed caller is left
      // alone.
      10 ->
        (target as CaptureCallbacks).run {
          photoCallback.let {
            if (it == null) {
              throw IllegalStateException("One and only one callback is allowed.")
            }
            val captureResult = payload as ImageResult
            val continuation = it.continuation as ResumableContinuation
            if (continuation.isActive()) {
              continuation.resumeWith(L7_2.a(captureResult))
            }
          }
        }
      11 ->
        (target as CaptureCallbacks).run {
          photoCallback.let {
            // Throws NullPointerException when there is no photo callback, instead of the explicit
            // error that kind 10 raises.
            val callback = it!!
            val imageData = payload as ImageData
            val continuation = callback.continuation as ResumableContinuation
            if (continuation.isActive()) {
              // The result is built from the output file's URI together with the PhotoInfo held in
              // the callback's CaptureOptions.
              val captureResultWrapper =
                com.mrousavy.camera.core.extensions.c_2(
                  (callback.outputFile as File).toURI(),
                  (callback.options as CaptureOptions).photoInfo as PhotoInfo,
                )
              continuation.resumeWith(captureResultWrapper)
            }
          }
        }
      // The sink is stored on the owner's player first and then passed on with the number 25, so
      // the stored field and the posted event refer to the same sink.
      12 ->
        (target as PlayerHolder).run {
          val apiLevel = DeviceInfo.apiLevel
          val executableOutput = owner.player
          val videoFrameSink = payload as VideoFrameSink
          executableOutput.j1 = videoFrameSink
          val event = androidx.media3.exoplayer.x_2(1, videoFrameSink)
          executableOutput.n0
            .f(25, event)
        }
      // Sends event number 1019 with the current event context, carrying the fallback codec name
      // from the payload.
      13 ->
        (target as PlayerHolder).run {
          val apiLevel = DeviceInfo.apiLevel
          val eventCallback = owner.player.s0
          val fallbackVideoCodec = payload as String
          val event =
            eventCallback.currentEventContext()
              .also {
                eventCallback.sendEvent(it, 1019, EventAction(it, fallbackVideoCodec, 1))
              }
        }
      // The new Surface is built, stored and pushed to every listener before the previous texture
      // and surface are released. Because of this order, no listener is left pointing at a
      // released surface. Both previous values are null on the first swap and are then skipped.
      14 ->
        (target as VideoSurfaceOutput).run {
          val previousSurfaceTexture = surfaceTexture
          val previousSurface = surface
          val newSurfaceTexture = payload as SurfaceTexture
          val newSurface = Surface(newSurfaceTexture)
          surfaceTexture = newSurfaceTexture
          surface = newSurface
          for (player in listeners as CopyOnWriteArrayList<androidx.media3.exoplayer.z>) {
            player.c
              .E0(newSurface)
          }
          previousSurfaceTexture?.release()
          previousSurface?.release()
        }
      // The latch is counted down in finally, so a thread waiting on it is released even when the
      // module task throws. The exception still propagates out of run.
      15 ->
        (target as ModuleTaskRunnable).run {
          val countDownLatch = payload as CountDownLatch
          try {
            run()
          } finally {
            countDownLatch.countDown()
          }
        }
      16 ->
        (target as androidx.concurrent.futures.j).run {
          b(null)
          (payload as androidx.concurrent.futures.m_2).cancel(true)
        }
      // Only adds the listener; duplicates are kept if the list allows them.
      17 ->
        (target as CameraSession).run {
          listeners.add(payload as SurfaceListener)
        }
      // Wraps the output surface with SurfaceCallback mode 2, registers the result with the
      // renderer and keeps the mapping. A second call with the same OutputSurface replaces the
      // earlier map entry.
      18 ->
        (target as CameraSession).run {
          val outputSurface = payload as OutputSurface
          val sessionConfig = executor
          val surfaceListener =
            SurfaceCallback(this, 2, outputSurface)
          val surfaceOutput =
            outputSurface.getSurface(
              sessionConfig,
              surfaceListener,
            )

          renderer.registerOutputSurface(surfaceOutput)
          outputSurfaces.put(outputSurface, surfaceOutput)
        }
      // textureCount goes up before the checks, so it is incremented even when a check fails. The
      // checks require that the renderer is initialized and that this is running on its GL thread.
      19 ->
        (target as CameraSession).run {
          textureCount++
          val glRenderer = renderer
          GlChecks.checkFlag(glRenderer.initialized as AtomicBoolean, true)
          GlChecks.checkThread(glRenderer.glThread as Thread)
          val outputConfig = payload as OutputConfig
          val bufferSize = outputConfig.size
          // The buffer takes the requested size. For example, a 1920x1080 request gives a 1920 by
          // 1080 default buffer on the renderer's texture.
          val surfaceTexture =
            SurfaceTexture(glRenderer.textureId).apply {
              setDefaultBufferSize(bufferSize.getWidth(), bufferSize.getHeight())
            }
          val surface = Surface(surfaceTexture)
          val previousFrameCallback =
            CancellationTask(
              this,
              8,
              outputConfig,
            )
          // The kind 8 CancellationTask is registered on the session executor, so cancelling the
          // request runs cleanup for this config.
          outputConfig.addCancellationListener(
            executor,
            previousFrameCallback,
          )
          outputConfig.provideSurface(
            surface,
            executor,
            TextureListener(
              this,
              outputConfig,
              surfaceTexture,
              surface,
            ),
          )
          // The frame listener is attached last, after the surface has been handed out, and frames
          // are delivered on frameHandler's thread.
          surfaceTexture.setOnFrameAvailableListener(this, frameHandler)
        }
      // The listener is read from the AtomicReference at run time, so whatever value is set when
      // this runs is the one that receives the result.
      20 ->
        (target as OutputSurface).run {
          ((payload as AtomicReference<*>)
            .get() as ResultListener)
            .accept(
              Callback(
                this,
              ),
            )
        }
      21 ->
        (target as ReactApplicationContext).run {
          BlobCollector.a(this, payload as BlobModule)
        }
      // The config's isPrimary flag picks which renderer texture backs the new SurfaceTexture and
      // which session field stores it.
      22 ->
        (target as PreviewSession).run {
          textureCount++
          val outputSurfaceTexture = payload as OutputConfig
          val previewRenderer = renderer
          GlChecks.checkFlag(previewRenderer.initialized as AtomicBoolean, true)
          GlChecks.checkThread(previewRenderer.glThread as Thread)
          val isPrimary = outputSurfaceTexture.isPrimary
          val textureId =
            if (isPrimary) {
              previewRenderer.primaryTextureId
            } else {
              previewRenderer.secondaryTextureId
            }
          val surfaceTexture =
            SurfaceTexture(textureId).apply {
              setDefaultBufferSize(
                outputSurfaceTexture.size.getWidth(),
                outputSurfaceTexture.size.getHeight(),
              )
            }
          val surface = Surface(surfaceTexture)
          val frameCallback =
            FrameListener(
              this,
              surfaceTexture,
              surface,
            )
          outputSurfaceTexture.provideSurface(
            surface,
            executor,
            frameCallback,
          )
          // Only the secondary texture gets a frame-available listener here; the primary one is
          // stored without one.
          if (isPrimary) {
            primaryTexture = surfaceTexture
          } else {
            secondaryTexture = surfaceTexture
            surfaceTexture.setOnFrameAvailableListener(this, frameHandler)
          }
        }
      // Same registration as kind 18, but with SurfaceCallback mode 3 and the preview session as
      // owner.
      23 ->
        (target as PreviewSession).run {
          val outputSurface = payload as OutputSurface
          val sessionConfig = executor
          val surfaceListener =
            SurfaceCallback(this, 3, outputSurface)
          val surfaceOutput =
            outputSurface.getSurface(
              sessionConfig,
              surfaceListener,
            )
          renderer.registerOutputSurface(surfaceOutput)
          outputSurfaces.put(outputSurface, surfaceOutput)
        }
      24 ->
        (target as IconTarget).run {
          setIcon(payload as Drawable)
        }
      25 ->
        DevLoadingModule.a(target as DevLoadingModule, payload as String)
      // Builds the install referrer client entirely through reflection over the classes held by
      // InstallReferrerBridge: newBuilder(context), then build(), then startConnection with a
      // dynamic proxy that implements the listener interface. Any failure along the way is caught
      // and printed to stderr, and nothing is rethrown.
      26 ->
        (target as InstallReferrerBridge).run {
          val context = payload as Context
          try {
            val clientBuilder =
              (
                InstallReferrerBridge
                  .clientClass
                  .getMethod("newBuilder", Context::class.java)
                  .invoke(null, context)
              )!!
            client = clientBuilder.javaClass.getMethod("build").invoke(clientBuilder)
            val referrerClientClass =
              InstallReferrerBridge
                .clientClass
            listenerProxy =
              Proxy.newProxyInstance(
                InstallReferrerBridge.listenerClass.classLoader,
                arrayOf<Class<*>>(InstallReferrerBridge.listenerClass),
                ReferrerListener(
                  this,
                ),
              )
            referrerClientClass
              .getMethod(
                "startConnection",
                InstallReferrerBridge.listenerClass,
              ).invoke(client, listenerProxy)
          } catch (e: Exception) {
            System.err.println("RNInstallReferrerClient exception. getInstallReferrer will be unavailable: ${e.message}")
            e.printStackTrace(System.err)
          }
        }
      // Only forwards the runnable; when and on which thread it runs is up to the wrapper.
      27 -> (target as ExecutorWrapper).execute(payload as Runnable)
      28 ->
        (target as VideoListenerHolder).run {
          eventListener.accept(payload as VideoEvent)
        }
      else ->
        (target as VideoRecorder).run {
          // The comparison is by identity, so only the exact stream object that is active triggers
          // a restart; an equal but distinct item is ignored.
          if ((payload as OutputSurfaceItem) === activeStream) {
            restartStream()
          }
        }
    }
  }
}
