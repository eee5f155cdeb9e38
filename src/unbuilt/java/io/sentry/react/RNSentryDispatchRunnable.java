/*
 * Bundles a target, an int mode and an argument into one Runnable, so many unrelated deferred
 * actions can be posted to handlers, executors or queue threads with a single class. run switches
 * on mode and casts target and argument to the types that branch expects, so whoever builds an
 * instance must pair the mode with matching objects or a ClassCastException follows. The branches
 * range from releasing a Surface to building a React context and choosing status-bar content. Mode
 * 20 posts a new instance with mode 21, so creating a context and setting up its modules form one
 * sequence.
 */
package io.sentry.react;

import D1.G_2;

import android.app.job.JobParameters;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.camera2.TotalCaptureResult;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;
import android.view.Surface;
import android.view.View;
import android.widget.EditText;

import androidx.camera.core.impl.M0_2;
import androidx.camera.core.impl.O0_2;
import androidx.camera.core.impl.X0_2;
import androidx.camera.core.impl.Z_2;
import androidx.concurrent.futures.j;
import androidx.core.view.E0_2;
import androidx.core.view.i0_2;
import androidx.media3.ui.PlayerView;
import androidx.profileinstaller.ProfileInstallerInitializer;

import b1.q_2;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JavaScriptExecutorFactory;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMarker;
import com.facebook.react.bridge.ReactMarkerConstants;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.MessageQueueThreadImpl;
import com.facebook.react.common.futures.SimpleSettableFuture;
import com.facebook.react.uimanager.P_2;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.internal.mlkit_vision_barcode.S5_2;
import com.google.android.gms.internal.mlkit_vision_barcode.U5_2;
import com.google.android.gms.internal.mlkit_vision_barcode.Y5_2;

import e1.w_2;

import h.k_2;

import io.sentry.SentryDateProvider;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.concurrent.Callable;

import l1.f_2;
import l1.o_2;

import m1.A_2;
import m1.O_2;
import m1.m_2;

import p1.e_2;

import p8.d_2;

import q1.b_2;

import q2.g_2;

import u.N_2;
import u.l_2;
import u.n0_2;
import u.s0_2;
import u.z;

import u4.s_2;

public final class RNSentryDispatchRunnable implements Runnable {
  /**
   * Receiver of the deferred work; its expected type depends entirely on mode.
   */
  public final Object target;
  /**
   * Selects the branch in run: values 0 to 23 have their own case, and any other value, including
   * negatives, falls to the default.
   */
  public final int mode;
  public final Object argument;


  public RNSentryDispatchRunnable(Object target, int mode, Object argument) {
    this.mode = mode;
    this.target = target;
    this.argument = argument;
  }

  @Override
  public final void run() {
    switch (this.mode) {
      case 0:
        RNSentryTimeToDisplay.a((SentryDateProvider) this.target, (Promise) this.argument);
        return;
      case 1:
        G_2 dispatcher = (G_2) this.target;
        dispatcher.getClass();
        int sdkInt = w_2.a;
        o_2 collector = dispatcher.b.c.s0;
        // Builds one event time from the collector and records event 1012 with an f_2 carrying
        // that time, the string argument and the constant 3.
        l1.a_2 eventTime = collector.S();
        String name = (String) this.argument;
        collector.T(eventTime, 1012, new f_2(eventTime, name, 3));
        return;
      case 2:
        m1.o_2 eventData = (m1.o_2) this.argument;
        G_2 eventDispatcher = ((O_2) ((Y5_2) this.target).c).H1;
        Handler handler = eventDispatcher.a;
        // With a null handler the event data is dropped instead of posted.
        if (handler != null) {
          handler.post(new m_2(eventDispatcher, eventData, 1));
        }
        return;
      case 3:
        e_2 sessionReference = (e_2) this.target;
        p1.f_2 sessionManager = sessionReference.X;
        // Proceeds only when p is nonzero and y is false; the result of f is stored in x and the
        // reference is then added to n.
        if (!(sessionManager.p == 0 || sessionReference.y)) {
          Looper looper = sessionManager.t;
          looper.getClass();
          q_2 format = (q_2) this.argument;
          sessionReference.x = sessionManager.f(looper, sessionReference.c, format, false);
          sessionManager.n.add(sessionReference);
        }
        return;
      case 4:
        PlayerView.a((PlayerView) this.target, (Bitmap) this.argument);
        return;
      case 5:
        // Reports the job finished with wantsReschedule false, so JobScheduler does not run it
        // again for these parameters.
        int serviceCode = JobInfoSchedulerService.c;
        ((JobInfoSchedulerService) this.target).jobFinished((JobParameters) this.argument, false);
        return;
      case 6:
        b_2 uriHandler = (b_2) this.target;
        uriHandler.j0 = false;
        uriHandler.d((Uri) this.argument);
        return;
      case 7:
        ((ProfileInstallerInitializer) this.target).getClass();
        // API 28 and later build the main-looper handler through g_2.a; older versions use a plain
        // Handler.
        Handler handler2 = (Build.VERSION.SDK_INT >= 28) ? g_2.a(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
        // The delay is 5000 plus nextInt(max(1000, 1)), which is nextInt(1000), so the k_2 task
        // runs 5000 to 5999 ms later.
        handler2.postDelayed(new k_2((Context) this.argument, 1), new Random().nextInt(Math.max(1000, 1)) + 5000);
        return;
      // With a null target nothing is removed and the argument is not touched.
      case 8:
        if (((q8.a_2) this.target) != null) {
          ((EditText) this.argument).removeTextChangedListener(((q8.a_2) this.target));
        }
        return;
      case 9:
        t8.f_2 callback = (t8.f_2) this.target;
        // Height and i0 are refreshed before the suppression check, so even a suppressed animation
        // updates h0 and i0.
        double height = callback.c(null);
        callback.i0 = callback.e();
        callback.h0 = height;
        HashSet suppressedAnimations = callback.n0;
        i0_2 animation = (i0_2) this.argument;
        // An animation found in n0 is consumed once: k0 and m0 are reset, the entry is removed,
        // and no events are sent.
        if (suppressedAnimations.contains(animation)) {
          callback.k0 = 0;
          callback.m0 = null;
          suppressedAnimations.remove(animation);
          return;
        }
        callback.b();
        // i0 true yields "KeyboardController::keyboardDidShow", false yields
        // "KeyboardController::keyboardDidHide".
        String eventName = "KeyboardController::".concat(!callback.i0 ? "keyboardDidHide" : "keyboardDidShow");
        View view = callback.c;
        WritableMap eventData2 = callback.d(height);
        P_2 uiManager = callback.y;
        q8.b_2.b(uiManager, eventName, eventData2);
        int id = view.getId();
        Object eventConstant = p8.e_2.i0;
        int viewId = view.getId();
        d_2 eventKind = p8.e_2.k0;
        // Progress is 1.0 when i0 is true and 0.0 otherwise, sent with the height, k0 and l0 in
        // one p8.e_2 event.
        double progress = !callback.i0 ? 0.0d : 1.0d;
        int durationValue = callback.k0;
        int targetValue = callback.l0;
        int tag = callback.Y;
        q8.b_2.a(uiManager, id, new p8.e_2(tag, viewId, eventKind, height, progress, durationValue, targetValue));
        // k0 is cleared only after its value has been copied into the event.
        callback.k0 = 0;
        // The view id becomes the single entry of the tags array in the onUserDrivenAnimationEnded
        // map.
        int[] viewTags = {view.getId()};
        WritableArray tagsArray = Arguments.createArray();
        tagsArray.pushInt(viewTags[0]);
        WritableMap endedEvent = Arguments.createMap();
        endedEvent.putArray("tags", tagsArray);
        q8.b_2.b(uiManager, "onUserDrivenAnimationEnded", endedEvent);
        return;
      case 10:
        l_2 cameraControl = (l_2) this.target;
        long sequenceId = cameraControl.B();
        H.l_2.g(U5_2.a(new q6.e_2(cameraControl, sequenceId)), (j) this.argument);
        return;
      case 11:
        e0.c_2 callbackRegistry = ((l_2) this.target).y;
        // The callback is removed from both the set b and the map c of the registry, so neither
        // still holds it.
        Object callbacks = callbackRegistry.b;
        androidx.camera.core.impl.o_2 cameraCallback = (androidx.camera.core.impl.o_2) this.argument;
        ((HashSet) callbacks).remove(cameraCallback);
        ((ArrayMap) callbackRegistry.c).remove(cameraCallback);
        return;
      case 12:
        u.j captureCallback = (u.j) this.target;
        // Matches are collected in a separate set and removed after the loop, because removing
        // from a HashSet while its iterator is live throws ConcurrentModificationException; each
        // listener whose a returns true for this result is dropped, the rest stay.
        HashSet completed = new HashSet();
        HashSet listeners = (HashSet) captureCallback.b;
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
          u.k_2 listener = (u.k_2) it.next();
          if (listener.a((TotalCaptureResult) this.argument)) {
            completed.add(listener);
          }
        }
        if (!completed.isEmpty()) {
          listeners.removeAll(completed);
          return;
        }
        return;
      case 13:
        ((Surface) this.target).release();
        ((SurfaceTexture) this.argument).release();
        return;
      case 14:
        z cameraImpl = (z) this.target;
        cameraImpl.getClass();
        String useCaseName = (String) this.argument;
        // Clears f on the use case's entry; the entry is removed only when e is also false, and K
        // runs whether or not the name was present.
        cameraImpl.t("Use case " + useCaseName + " INACTIVE", null);
        LinkedHashMap attachedUseCases = (LinkedHashMap) cameraImpl.c.y;
        if (attachedUseCases.containsKey(useCaseName)) {
          X0_2 attachInfo = (X0_2) attachedUseCases.get(useCaseName);
          attachInfo.f = false;
          if (!attachInfo.e) {
            attachedUseCases.remove(useCaseName);
          }
        }
        cameraImpl.K();
        return;
      case 15:
        O0_2 config = (O0_2) this.argument;
        M0_2 query = (M0_2) this.target;
        query.a(config);
        return;
      case 16:
        ((l_2) this.target).y((N_2) this.argument);
        return;
      case 17:
        ((n0_2) this.target).f((j) this.argument);
        return;
      case 18:
        S5_2.a(((s0_2) this.target).f);
        Z_2 deferrable = (Z_2) this.argument;
        // The argument may be null; b is called only when one was passed.
        if (deferrable != null) {
          deferrable.b();
          return;
        }
        return;
      case 19:
        ((u0.b_2) this.target).h((Typeface) this.argument);
        return;
      case 20:
        s_2 instanceManager = (s_2) this.target;
        A_2 initParams = (A_2) this.argument;
        instanceManager.getClass();
        ReactMarker.logMarker(ReactMarkerConstants.REACT_CONTEXT_THREAD_END);
        // Wait until a pending destroy has finished before creating the new context
        synchronized (instanceManager.r) {
          while (instanceManager.r) {
            try {
              instanceManager.r.wait();
            } catch (InterruptedException unused) {
            }
          }
        }
        // q is set before creation starts; if creation throws, q goes back to false, d is cleared,
        // the exception goes to h.handleException and no setup work is queued.
        instanceManager.q = true;
        ReactContext reactContext;
        try {
          // A negative priority such as -4 ranks this thread above the default of 0 while the
          // JavaScript VM and context are built.
          android.os.Process.setThreadPriority(-4);
          ReactMarker.logMarker(ReactMarkerConstants.VM_INIT);
          reactContext = instanceManager.c(((JavaScriptExecutorFactory) initParams.c).create(), (JSBundleLoader) initParams.x);
        } catch (Exception creationException) {
          instanceManager.q = false;
          instanceManager.d = null;
          instanceManager.h.handleException(creationException);
          return;
        }
        try {
          instanceManager.d = null;
          ReactMarker.logMarker(ReactMarkerConstants.PRE_SETUP_REACT_CONTEXT_START);
          u.w_2 setupTask = new u.w_2(7, instanceManager);
          // Module setup for the new context is queued on its native modules thread as mode 21
          // before setupTask is posted to the UI thread; an exception from either posting goes to
          // h.handleException.
          reactContext.runOnNativeModulesQueueThread(new RNSentryDispatchRunnable(instanceManager, 21, reactContext));
          UiThreadUtil.runOnUiThread(setupTask);
          return;
        } catch (Exception setupException) {
          instanceManager.h.handleException(setupException);
          return;
        }
      case 21:
        BridgeReactContext bridgeContext = (BridgeReactContext) this.argument;
        s_2 manager = (s_2) this.target;
        manager.getClass();
        try {
          // When posted from mode 20 this runs on the context's native modules queue thread; an
          // exception from m is reported to h.handleException instead of propagating.
          manager.m(bridgeContext);
          return;
        } catch (Exception moduleException) {
          manager.h.handleException(moduleException);
          return;
        }
      case 22:
        MessageQueueThreadImpl.b((SimpleSettableFuture) this.target, (Callable) this.argument);
        return;
      case 23:
        x1.P_2 mediaPeriod = (x1.P_2) this.target;
        S1.b_2 icyHeaders = mediaPeriod.s0;
        F1.A_2 seekMap = (F1.A_2) this.argument;
        // A null s0 keeps the given seek map; otherwise an F1.s_2 built with -9223372036854775807L
        // replaces it, while B0 and C0 still read the given map.
        mediaPeriod.A0 = icyHeaders == null ? seekMap : new F1.s_2(-9223372036854775807L);
        mediaPeriod.B0 = seekMap.l();
        // C0 is true only when H0 is false and l() equals -9223372036854775807L; D0 is then 7,
        // otherwise 1.
        mediaPeriod.C0 = !mediaPeriod.H0 && seekMap.l() == -9223372036854775807L;
        mediaPeriod.D0 = !mediaPeriod.C0 ? 1 : 7;
        // With w0 set, h0.v receives B0, e() and C0; otherwise y runs.
        if (mediaPeriod.w0) {
          mediaPeriod.h0.v(mediaPeriod.B0, seekMap.e(), mediaPeriod.C0);
        } else {
          mediaPeriod.y();
        }
        return;
      default:
        E0_2 insetsController = ((x8.c_2) this.target).a();
        if (insetsController != null) {
          // Exact, case-sensitive match: "dark-content" passes true to f and any other string
          // passes false; a null controller skips the call.
          boolean darkContent = ((String) this.argument).equals("dark-content");
          insetsController.a.f(darkContent);
          return;
        }
        return;
    }
  }
}
