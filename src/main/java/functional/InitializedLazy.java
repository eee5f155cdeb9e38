/*
 * A kotlin.Lazy already holding its value: getValue returns the constructor argument,
 * isInitialized always reports true, and toString prints the value or "null".
 */
package functional;

import java.io.Serializable;

import kotlin.Lazy;

public final class InitializedLazy implements Lazy, Serializable {

    private final Object _value;

    @Override
    public final Object getValue() {
        return _value;
    }

    @Override
    public final boolean isInitialized() {
        return true;
    }

    public InitializedLazy(Object value) {
        _value = value;
    }

    @Override
    public final String toString() {
        return String.valueOf(getValue());
    }
}
