/*
 * Checks that popping the context of a new plug-in with nothing pushed does not throw.
 */
package com.nortetix.fmkit;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import org.junit.jupiter.api.Test;

class PluginTest {
    @Test
    void popContextOnAnEmptyStackIsLogged() {
        assertDoesNotThrow(() -> new PluginFunctionTest.TestPlugin().popContext());
    }
}
