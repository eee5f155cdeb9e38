// Stand-in for React Native's DeviceEventManagerModule: the emitter through which modules send
// device events to JavaScript (ReactContext.getJSModule hands it out).
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
