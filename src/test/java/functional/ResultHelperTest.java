/*
 * Checks that ResultHelper.exceptionOf returns the exception held by a failed Kotlin Result, built
 * here with ResultKt.createFailure, and null for a plain value or for null.
 */
package functional;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import kotlin.ResultKt;

import org.junit.Test;

public class ResultHelperTest {

    @Test
    public void failedResultGivesItsException() {
        IllegalStateException failure = new IllegalStateException("failed");
        assertSame(failure, ResultHelper.exceptionOf(ResultKt.createFailure(failure)));
    }

    @Test
    public void successAndNullGiveNull() {
        assertNull(ResultHelper.exceptionOf("value"));
        assertNull(ResultHelper.exceptionOf(null));
    }
}
