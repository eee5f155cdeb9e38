// Stand-in for React Native's NativeModule: what the host creates, names and starts.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void initialize();

    void invalidate();
}
