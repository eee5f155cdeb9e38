/*
 * Serves as both a Sentry BeforeBreadcrumbCallback and a ScopeCallback, carrying a tag and value
 * into static RNSentryModuleImpl methods. execute hands each breadcrumb and hint to d and returns
 * its result; run calls i on the scope when mode is 1, otherwise c.
 */
package io.sentry.react;

import io.sentry.Breadcrumb;
import io.sentry.Hint;
import io.sentry.IScope;
import io.sentry.ScopeCallback;
import io.sentry.SentryOptions;

public final class RNSentryCallback implements SentryOptions.BeforeBreadcrumbCallback,ScopeCallback{
    public final String tag;
    public final String value;
    public final int mode;

    public RNSentryCallback(String tag, String value, int mode) {
        this.mode = mode;
        this.tag = tag;
        this.value = value;
    }

    @Override
    public Breadcrumb execute(Breadcrumb breadcrumb, Hint hint) {
        return RNSentryModuleImpl.d(tag, value, breadcrumb, hint);
    }

    @Override
    public void run(IScope iScope) {
        switch (this.mode){
            case 1:
                RNSentryModuleImpl.i(tag, value, iScope);
                break;
            default:
                RNSentryModuleImpl.c(tag, value, iScope);
                break;
        }
    }
}
