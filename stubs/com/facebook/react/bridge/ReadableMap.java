// Stand-in for React Native's ReadableMap: a JavaScript object as a module reads it.
package com.facebook.react.bridge;

public interface ReadableMap {
    boolean hasKey(String name);

    int getInt(String name);

    double getDouble(String name);

    String getString(String name);

    ReadableMap getMap(String name);
}
