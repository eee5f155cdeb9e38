// Stand-in for the ML Kit library's holder of the application context, which
// ReactNativeFirebaseAppInitProvider fills once.
package com.google.android.gms.internal.mlkit_vision_barcode;

import android.content.Context;

public final class l7_2 {
    public static Context a;

    private l7_2() {
    }
}
