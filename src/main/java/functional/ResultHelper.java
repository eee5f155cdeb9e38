/*
 * Returns the Throwable held by a kotlin.Result Failure, or null for any other object.
 */
package functional;

import java.io.Serializable;

import kotlin.Result.Failure;

public abstract class ResultHelper implements Serializable {

    public static final Throwable exceptionOf(Object result) {
        return result instanceof Failure ? ((Failure) result).exception : null;
    }
}
