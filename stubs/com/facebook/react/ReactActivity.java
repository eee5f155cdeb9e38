// Stand-in for React Native's ReactActivity, the host itself: on create it loads the modules of
// the application's packages into one ReactApplicationContext and runs the instance; on destroy
// it stops it. The app's JavaScript does not run here.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

public abstract class ReactActivity extends Activity {
    private ReactApplicationContext reactContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reactContext = new ReactApplicationContext(getApplicationContext());
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : ((ReactApplication) getApplication()).getReactNativeHost().getPackages()) {
            modules.addAll(reactPackage.createNativeModules(reactContext));
        }
        reactContext.start(modules, this);
    }

    @Override
    protected void onDestroy() {
        reactContext.destroy();
        super.onDestroy();
    }

    public ReactContext getCurrentReactContext() {
        return reactContext;
    }
}
