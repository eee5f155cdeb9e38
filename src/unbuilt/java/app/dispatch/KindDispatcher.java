/*
 * Packs a kind number, a target and an argument into one immutable object that can stand in for
 * many callback interfaces at once. Each interface method casts target and argument to the types
 * that callback needs and hands them to camera, player, React Native or Sentry code. Methods that
 * switch on kind choose a branch that way, and the rest ignore it. A caller must therefore build
 * the object with target and argument types that match the method it will later invoke, or a
 * ClassCastException is thrown at call time.
 */
package app.dispatch;

import tracks.ShutdownExecutor;
import tracks.VideoTrackCandidate;
import tracks.LabeledTrackCandidate;
import tracks.SelectionParams;

import app.tasks.FormatListener;
import app.tasks.FormatSettings;
import app.tasks.InitTask;
import app.tasks.LooperHolder;
import app.tasks.OutputConfig;
import app.tasks.ReleasableResource;

import concurrent.ResultFuture;

import core.Logger;

import futures.AsyncTransform;
import futures.FutureUtils;
import futures.ImmediateFuture;

import session.CameraSession;
import session.CaptureTask;
import session.KindCallback;

import android.graphics.Point;
import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Surface;

import androidx.camera.core.impl.K0_2;
import androidx.camera.core.impl.Q_2;
import androidx.camera.core.impl.j0_2;
import androidx.camera.core.impl.k0_2;
import androidx.camera.core.impl.q0_2;
import androidx.camera.core.impl.t0_2;
import androidx.concurrent.futures.k_2;
import androidx.media3.exoplayer.C_2;

import analytics.EventDispatcher;
import analytics.EventTime;
import analytics.PlaybackListener;

import media.AttributesUpdate;
import media.EventFlags;
import media.FormatGroup;
import media.ImageResult;
import media.ItemUpdate;
import media.MediaFormat;
import media.MetadataUpdate;
import media.StateUpdate;

import callback.Callback;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.W_2;
import com.facebook.soloader.r_2;
import com.google.android.gms.internal.mlkit_vision_barcode.U5_2;
import com.google.common.collect.F_2;
import com.google.common.collect.J_2;
import com.google.common.collect.h0_2;
import com.swmansion.reanimated.ReanimatedModule;

import imaging.ImageSource;

import io.sentry.Hint;
import io.sentry.IScope;
import io.sentry.ITransaction;
import io.sentry.Scope;
import io.sentry.ScopeCallback;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryOptions;
import io.sentry.android.core.AnrV2Integration;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.android.core.cache.AndroidEnvelopeCache;
import io.sentry.android.core.internal.gestures.SentryGestureListener;
import io.sentry.protocol.SentryId;
import io.sentry.react.RNSentryModuleImpl;
import io.sentry.util.HintUtils;
import io.sentry.util.LazyEvaluator;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import listeners.ListenerEvent;
import listeners.MathUtil;
import listeners.SelectionListener;

import pipeline.CapturePipeline;
import pipeline.ProcessingNode;

import preview.TextureViewSurface;

import processor.ProcessorHandle;

import runners.KindRunnable;

import util.Checks;
import util.InputFormat;

import video.StreamUpdateListener;

// One callback object for many uses; kind picks the behaviour a shared method runs.
public final class KindDispatcher implements ShutdownExecutor, k_2, j0_2, Callback, FormatListener, AsyncTransform, W_2, HintUtils.SentryConsumer, Scope.IWithTransaction, ScopeCallback, LazyEvaluator.Evaluator, SentryOptions.BeforeSendCallback, Sentry.OptionsConfiguration, SelectionListener, ListenerEvent {
    /**
     * Read only by the methods that switch on it; kinds 1, 3, 4, 5, 11, 17, 18, 20, 24, 26, 27 and
     * 28 have their own branches, and any other value reaches each switch's default branch.
     */
    public final int kind;
    /**
     * Untyped on purpose: every method casts it, so its runtime type fixes which methods may
     * safely be called on this instance.
     */
    public final Object target;
    public final Object argument;

    /**
     * The YUV format is chosen only when the output options allow it and the incoming settings
     * support it; for example, allowsYuv true with yuvSupported false gives DEFAULT. The holder's
     * ready flag and thread are checked before its format is touched, and the holder is rebuilt
     * only when the format actually changes, so a repeat call with the same format does nothing.
     */
    @Override
    public void applyFormat(FormatSettings format) {
        var target = (CameraSession) this.target;
        var quality = (OutputConfig) this.argument;
        var format_ = quality.options.allowsYuv() && format.yuvSupported ? InputFormat.YUV : InputFormat.DEFAULT;
        Checks.checkFlag((AtomicBoolean) target.threadHolder.ready, true);
        Checks.checkThread((Thread) target.threadHolder.thread);
        if ((InputFormat) target.threadHolder.format != format_) {
            target.threadHolder.format = format_;
            target.threadHolder.rebuild(target.threadHolder.config);
        }
    }

    /**
     * Parameter order is target, kind, argument, which is not the order the fields are declared
     * in, so check call sites against this signature.
     */
    public KindDispatcher(Object obj, int i, Object obj2) {
        this.kind = i;
        this.target = obj;
        this.argument = obj2;
    }

    /**
     * The argument is passed as the scope and the target as the gesture listener, the reverse of
     * their order in the fields.
     */
    @Override
    public void accept(ITransaction iTransaction) {
        SentryGestureListener.d((IScope) this.argument, iTransaction, (SentryGestureListener) this.target);
    }

    /**
     * Reads JPEG quality and rotation from the first capture config only, so the list must not be
     * empty. A lookup that throws IllegalArgumentException leaves the default in place, 100 for
     * quality and 0 for rotation. With both options unset, the capture task is built with quality
     * 100 and rotation 0.
     */
    @Override
    public ResultFuture apply(Object obj) {
        var pipeline = (CapturePipeline) this.target;
        var captureConfigs = (ArrayList) this.argument;
        t0_2 qualityOptions = ((Q_2) captureConfigs.get(0)).b;
        Object quality = 100;
        try {
            quality = qualityOptions.c(Q_2.j);
        } catch (IllegalArgumentException e) {
            // option not set: keep the default
        }
        // A null value stored under the option fails here with a NullPointerException instead of
        // failing later during unboxing.
        Integer qualityValue = (Integer) quality;
        Objects.requireNonNull(qualityValue);
        int jpegQuality = qualityValue;
        t0_2 rotationOptions = ((Q_2) captureConfigs.get(0)).b;
        Object rotation = 0;
        try {
            rotation = rotationOptions.c(Q_2.i);
        } catch (IllegalArgumentException e) {
            // option not set: keep the default
        }
        Integer rotationValue = (Integer) rotation;
        Objects.requireNonNull(rotationValue);
        int rotationDegrees = rotationValue;
        // A missing processor is treated as a pipeline that is not ready, and the result is an
        // already failed future rather than a thrown exception.
        var surfaceProcessorInternal = ((ProcessingNode) pipeline.node.target).processor;
        if (surfaceProcessorInternal != null) {
            return FutureUtils.wrap(U5_2.a(new CaptureTask(jpegQuality, rotationDegrees, (CameraSession) surfaceProcessorInternal.session)));
        }
        return new ImmediateFuture(1, new Exception("Failed to take picture: pipeline is not ready."));
    }

    /**
     * Builds the event bundle that the player listener receives: the given flags plus an EventTime
     * for each flag, looked up in the dispatcher's eventTimes.
     */
    @Override
    public void dispatchSelection(Object obj, EventFlags flags) {
        EventDispatcher eventDispatcher = (EventDispatcher) this.target;
        SparseArray eventTimes = eventDispatcher.eventTimes;
        r_2 events = new r_2();
        events.c = flags;
        SparseBooleanArray flagArray = flags.flags;
        // Sized to the flag count, because exactly one entry is appended for each flag.
        SparseArray selected = new SparseArray(flagArray.size());
        for (int index = 0; index < flagArray.size(); index++) {
            int flag = flags.get(index);
            EventTime eventTime = (EventTime) eventTimes.get(flag);
            // Throws NullPointerException when a flag has no recorded EventTime, so every flag
            // that is raised must already have one.
            eventTime.getClass();
            selected.append(flag, eventTime);
        }
        events.x = selected;
        ((PlaybackListener) obj).onEvents((C_2) this.argument, events);
    }

    /**
     * Kind 4 casts the target to ReleasableResource, and every other kind casts it to ImageSource;
     * both are passed to the j0_2 held in argument.
     */
    @Override
    public void c(k0_2 imageReader) {
        Object obj = this.target;
        switch (this.kind) {
            default:
                ImageSource imageSource = (ImageSource) obj;
                ((j0_2) this.argument).c(imageSource);
                return;
            case 4:
                ReleasableResource releasableResource = (ReleasableResource) obj;
                ((j0_2) this.argument).c(releasableResource);
                return;
        }
    }

    @Override
    public void configure(SentryOptions sentryOptions) {
        // The options must be SentryAndroidOptions; the cast fails for any other options type.
        RNSentryModuleImpl.k((RNSentryModuleImpl) this.target, (ReadableMap) this.argument, (SentryAndroidOptions) sentryOptions);
    }

    /**
     * Kind 18 expects a UUID argument, and every other kind expects a String.
     */
    @Override
    public Object evaluate() {
        switch (this.kind) {
            case 18:
                return SentryId.a((SentryId) this.target, (UUID) this.argument);
            default:
                return SentryId.c((SentryId) this.target, (String) this.argument);
        }
    }

    @Override
    public SentryEvent execute(SentryEvent sentryEvent, Hint hint) {
        // Used as Sentry's before-send hook, so whatever is returned here replaces the event that
        // is sent.
        return RNSentryModuleImpl.b((RNSentryModuleImpl) this.target, (SentryAndroidOptions) this.argument, sentryEvent, hint);
    }

    /**
     * Kind 1 builds video candidates, each marked by whether it fits the viewport; every other
     * kind builds labeled candidates that all share the String argument.
     */
    @Override
    public h0_2 createTracks(int rendererIndex, FormatGroup group, int[] support) {
        switch (this.kind) {
            case 1: {
                // The argument is an int array indexed by renderer, and it must be at least
                // rendererIndex + 1 long.
                int adaptiveSupport = ((int[]) this.argument)[rendererIndex];
                SelectionParams params = (SelectionParams) this.target;
                int viewportWidth = params.viewportWidth;
                int viewportHeight;
                int maxPixels;
                // A size cap is computed only when both viewport dimensions are set;
                // Integer.MAX_VALUE in either one means no cap.
                if (viewportWidth != Integer.MAX_VALUE && (viewportHeight = params.viewportHeight) != Integer.MAX_VALUE) {
                    // smallest pixel count of a format that still fills the viewport to 98%
                    maxPixels = Integer.MAX_VALUE;
                    for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                        MediaFormat format = group.formats[trackIndex];
                        int width = format.width;
                        // Formats with a non-positive width or height are skipped, so they can
                        // never set the cap.
                        if (width > 0) {
                            int height = format.height;
                            if (height > 0) {
                                int fitHeight;
                                int fitWidth;
                                // When rotation is allowed and the format's orientation differs
                                // from the viewport's, the viewport sides are swapped before
                                // fitting.
                                if (params.allowRotation && (width > height) != (viewportWidth > viewportHeight)) {
                                    fitHeight = viewportWidth;
                                    fitWidth = viewportHeight;
                                } else {
                                    fitWidth = viewportWidth;
                                    fitHeight = viewportHeight;
                                }
                                int scaledWidth = width * fitHeight;
                                int scaledHeight = height * fitWidth;
                                Point point;
                                // Cross-multiplies instead of comparing aspect ratios. Example:
                                // viewport 1920x1080 and format 3840x2160 give 4147200 on both
                                // sides, so point is (1920, 4147200 / 3840 = 1080).
                                if (scaledWidth >= scaledHeight) {
                                    point = new Point(fitWidth, MathUtil.divide(scaledHeight, width));
                                } else {
                                    point = new Point(MathUtil.divide(scaledWidth, height), fitHeight);
                                }
                                int formatWidth = format.width;
                                int pixels = formatWidth * height;
                                // Continuing the example: 3840 >= (int)(1920 * 0.98) = 1881 and
                                // 2160 >= 1058, so the cap becomes 8294400. A 1280x720 format
                                // fails the test because 1280 < 1881.
                                if (formatWidth >= (int) (point.x * 0.98F) && height >= (int) (point.y * 0.98F) && pixels < maxPixels) {
                                    maxPixels = pixels;
                                }
                            }
                        }
                    }
                } else {
                    maxPixels = Integer.MAX_VALUE;
                }
                F_2 builder = J_2.k();
                for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                    int pixelCount = group.formats[trackIndex].pixelCount();
                    // If no format reached 98% of the viewport, the cap stays at MAX_VALUE and
                    // every track counts as within the viewport. A pixelCount of -1 counts as
                    // within only when there is no cap.
                    boolean withinViewport = maxPixels == Integer.MAX_VALUE || pixelCount != -1 && pixelCount <= maxPixels;
                    builder.a(new VideoTrackCandidate(rendererIndex, group, trackIndex, params, support[trackIndex], adaptiveSupport, withinViewport));
                }
                return builder.g();
            }
            default: {
                F_2 builder = J_2.k();
                for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                    builder.a(new LabeledTrackCandidate(rendererIndex, group, trackIndex, (SelectionParams) this.target, support[trackIndex], (String) this.argument));
                }
                return builder.g();
            }
        }
    }

    @Override
    public void g(com.facebook.react.uimanager.o_2 viewHierarchy) {
        // Forwards the argument list and the view hierarchy to ReanimatedModule.a.
        ReanimatedModule.a((ReanimatedModule) this.target, (ArrayList) this.argument, viewHierarchy);
    }

    /**
     * Target is always the EventTime. Kinds 24, 26, 27 and 28 pick the state, attributes, item and
     * metadata callbacks, and any other kind reports an image result.
     */
    @Override
    public void invoke(Object obj) {
        int kind = this.kind;
        Object eventTime = this.target;
        PlaybackListener listener = (PlaybackListener) obj;
        switch (kind) {
            case 24:
                listener.onStateUpdate((EventTime) eventTime, (StateUpdate) this.argument);
                return;
            default:
                listener.onImageResult((EventTime) eventTime, (ImageResult) this.argument);
                return;
            case 26:
                listener.onAttributesUpdate((EventTime) eventTime, (AttributesUpdate) this.argument);
                return;
            case 27:
                listener.onItemUpdate((EventTime) eventTime, (ItemUpdate) this.argument);
                return;
            case 28:
                listener.onMetadataUpdate((EventTime) eventTime, (MetadataUpdate) this.argument);
                return;
        }
    }

    /**
     * Each branch hooks the completer up to its work and returns a label string that identifies
     * the operation.
     */
    @Override
    public Object o(androidx.concurrent.futures.j completer) {
        Object obj = this.target;
        switch (this.kind) {
            case 3: {
                LooperHolder looperHolder = (LooperHolder) obj;
                // Taken before the task is queued and then passed into it, so any time measured
                // from it includes the wait on the executor.
                long startTime = SystemClock.elapsedRealtime();
                ReactContext context = (ReactContext) this.argument;
                Executor executor = looperHolder.executor;
                executor.execute(new InitTask(looperHolder, context, executor, 1, completer, startTime));
                return "CameraX initInternal";
            }
            case 5: {
                OutputConfig outputConfig = (OutputConfig) obj;
                ((AtomicReference) this.argument).set(completer);
                return "SurfaceRequest-surface-recreation(" + outputConfig.hashCode() + ")";
            }
            case 11: {
                // The same hash tags the session config and appears in the label, for example 255
                // gives "androidx.camera.video.VideoCapture.streamUpdate[0xff]".
                Integer completerHash = completer.hashCode();
                K0_2 sessionConfig = (K0_2) this.argument;
                ((q0_2) sessionConfig.b.g).a.put("androidx.camera.video.VideoCapture.streamUpdate", completerHash);
                AtomicBoolean done = new AtomicBoolean(false);
                StreamUpdateListener listener = new StreamUpdateListener(done, completer, sessionConfig);
                // A KindRunnable of kind 9 is handed to the completer along with the shared done
                // flag, session config and listener.
                completer.a(new KindRunnable(done, sessionConfig, listener, 9), com.google.android.gms.internal.mlkit_vision_barcode.h0_2.a());
                // The listener is registered only after the runnable has been handed to the
                // completer.
                sessionConfig.b.b(listener);
                return String.format("%s[0x%x]", "androidx.camera.video.VideoCapture.streamUpdate", Integer.valueOf(completer.hashCode()));
            }
            default: {
                TextureViewSurface textureViewSurface = (TextureViewSurface) obj;
                Logger.log("TextureViewImpl", "Surface set on Preview.");
                // The completer is wrapped in a KindCallback of kind 4 and passed as the callback
                // for the surface request.
                textureViewSurface.request.provideSurface((Surface) this.argument, com.google.android.gms.internal.mlkit_vision_barcode.h0_2.a(), new KindCallback(4, completer));
                return "provideSurface[request=" + textureViewSurface.request + " surface=" + ((Surface) this.argument) + "]";
            }
        }
    }

    @Override
    public void run(IScope iScope) {
        Object obj = this.target;
        switch (this.kind) {
            case 17:
                SentryGestureListener.a(iScope, (ITransaction) this.argument, (SentryGestureListener) obj);
                return;
            case 20:
                RNSentryModuleImpl.e((ReadableMap) obj, (ReadableMap) this.argument, iScope);
                return;
            default:
                RNSentryModuleImpl.f((ReadableMap) obj, (String) this.argument, iScope);
                return;
        }
    }

    @Override
    public void accept(Object obj) {
        // The object must be an AnrV2Hint, so this accept is only valid where the consumer
        // receives such hints.
        AnrV2Integration.AnrV2Hint anrV2Hint = (AnrV2Integration.AnrV2Hint) obj;
        AndroidEnvelopeCache.g((AndroidEnvelopeCache) this.target, (SentryAndroidOptions) this.argument, anrV2Hint);
    }
}
