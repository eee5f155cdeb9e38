/*
 * Wraps one NdkScopeObserver call keyed by a string so it can be run later as a Runnable. run
 * passes the observer and key to the static NdkScopeObserver.g when mode is 0, and to
 * NdkScopeObserver.c for any other mode.
 */
package io.sentry.android.ndk;

public final class NdkScopeKeyRunnable implements Runnable {
    public final int mode;
    public final NdkScopeObserver observer;
    public final String key;

    public NdkScopeKeyRunnable(NdkScopeObserver observer, String key, int mode) {
        this.mode = mode;
        this.observer = observer;
        this.key = key;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                String key = this.key;
                NdkScopeObserver obs = this.observer;
                NdkScopeObserver.g(obs, key);
                break;
            default:
                String userKey = this.key;
                NdkScopeObserver userObs = this.observer;
                NdkScopeObserver.c(userObs, userKey);
                break;
        }
    }
}
