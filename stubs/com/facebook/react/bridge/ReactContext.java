// Stand-in for React Native's ReactContext (the host, which cannot run here): wraps the real
// Android context; the host starts and stops the instance, and the JavaScript side is the list
// of the events emitted to it.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {

    /** What JavaScript received through RCTDeviceEventEmitter, in order: name and params. */
    public final List<Map.Entry<String, Object>> jsEvents =
            Collections.synchronizedList(new ArrayList<>());

    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
            (eventName, data) -> jsEvents.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));

    private final List<NativeModule> modules = new ArrayList<>();
    private volatile boolean active;
    private volatile Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /** The host's part: initializes the modules, sets the activity and runs the instance. */
    public void start(List<NativeModule> nativeModules, Activity activity) {
        modules.addAll(nativeModules);
        for (NativeModule module : modules) {
            module.initialize();
        }
        currentActivity = activity;
        active = true;
    }

    /** The host's part: stops the instance and invalidates its modules. */
    public void destroy() {
        active = false;
        currentActivity = null;
        for (NativeModule module : modules) {
            module.invalidate();
        }
    }

    public boolean hasActiveReactInstance() {
        return active;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(emitter);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : modules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }
}
