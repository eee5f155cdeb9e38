/*
 * Checks that an InitializedLazy holds its value from construction, reports itself initialized,
 * and prints the value's text, with a null value printed as null.
 */
package functional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InitializedLazyTest {

    @Test
    public void valueIsFixedFromTheStartAndPrinted() {
        InitializedLazy lazy = new InitializedLazy(42);
        assertTrue(lazy.isInitialized());
        assertEquals(42, lazy.getValue());
        assertEquals("42", lazy.toString());
    }

    @Test
    public void nullValuePrintsAsNull() {
        assertEquals("null", new InitializedLazy(null).toString());
    }
}
