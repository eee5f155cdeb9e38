// Stand-in for React Native's ReactNativeHost: names the packages that the host loads.
package com.facebook.react;

import java.util.List;

public abstract class ReactNativeHost {
    protected abstract List<ReactPackage> getPackages();
}
