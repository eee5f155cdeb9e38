/*
 * Defers a key-value call on an NdkScopeObserver as a Runnable. run passes the observer, key and
 * value to the static NdkScopeObserver.b when mode is 0, and to NdkScopeObserver.f for any other
 * mode. All fields are final, so the call is fixed at construction.
 */
package io.sentry.android.ndk;

public final class NdkScopeRunnable implements Runnable {
    public final int mode;
    public final NdkScopeObserver observer;
    public final String key;
    public final String value;

    public NdkScopeRunnable(NdkScopeObserver observer, String key, String value, int mode) {
        this.mode = mode;
        this.observer = observer;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                String key = this.key;
                String value = this.value;
                NdkScopeObserver obs = this.observer;
                NdkScopeObserver.b(obs, key, value);
                break;
            default:
                String userKey = this.key;
                String userValue = this.value;
                NdkScopeObserver userObs = this.observer;
                NdkScopeObserver.f(userObs, userKey, userValue);
                break;
        }
    }
}
