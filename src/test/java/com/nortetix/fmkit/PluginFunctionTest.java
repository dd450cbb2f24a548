/*
 * Checks how PluginFunction reads a function's prototype to get its minimum and maximum parameter
 * counts. Also checks how it converts FileMaker's text arguments to the Java parameter types,
 * filling missing ones with defaults and gathering extra ones into a trailing String array.
 */
package com.nortetix.fmkit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nortetix.fmplugin.ChartPlugin;

import org.junit.jupiter.api.Test;

class PluginFunctionTest {
    public static class TestPlugin extends Plugin {
        public QuadChar getShortId() {
            return new QuadChar("TEST");
        }

        public String getName() {
            return "Test";
        }

        public String getHelpText() {
            return "";
        }

        protected VersionInfo getVersion() {
            return null;
        }

        /**
         * Found for values by its name; the parameters inside the braces are optional.
         */
        public String valuesPrototype() {
            return "text ; count { ; amount ; flag }";
        }

        @FMFunction
        public void values(String text, int count, double amount, boolean flag) {
        }
    }

    /**
     * Returns the first public method with that name, wrapped with a TestPlugin, and fails with
     * the name when none matches.
     */
    private static PluginFunction function(Class<?> c, String name) {
        for (java.lang.reflect.Method method : c.getMethods()) {
            if (method.getName().equals(name)) {
                return new PluginFunction(new TestPlugin(), method);
            }
        }
        throw new AssertionError(name);
    }

    @Test
    void parameterCountsFromThePrototype() {
        PluginFunction values = function(TestPlugin.class, "values");
        assertEquals("text ; count { ; amount ; flag }", values.getPrototype());
        // The two parameters before the brace are required, and all four may be given.
        assertEquals(2, values.getMinParams());
        assertEquals(4, values.getMaxParams());
        PluginFunction showGraphic = function(ChartPlugin.class, "pieChartShowGraphic");
        assertEquals(2, showGraphic.getMinParams());
        // -1 marks no upper limit, for a function whose last parameter is a String array.
        assertEquals(-1, showGraphic.getMaxParams());
        PluginFunction version = function(ChartPlugin.class, "chartVersion");
        assertEquals("", version.getPrototype());
        assertEquals(0, version.getMaxParams());
    }

    @Test
    void fileMakerValuesToParameterTypes() {
        PluginFunction values = function(TestPlugin.class, "values");
        // Carriage returns, FileMaker's line breaks, become newlines.
        assertArrayEquals(new Object[] {"a\nb", 3, 2.5, true}, values.convertParameters(new String[] {"a\rb", "3", "2.5", "true"}));
        // Empty or missing arguments give null, 0, 0.0 and false, while "-1" and "true" count as
        // true.
        assertArrayEquals(new Object[] {null, 0, 0.0, false}, values.convertParameters(new String[] {"", ""}));
        assertEquals(true, values.convertParameters(new String[] {"", "", "", "-1"})[3]);
        assertEquals(false, values.convertParameters(new String[] {"", "", "", "0"})[3]);
        // Text that is not a number fails for an int parameter.
        assertThrows(NumberFormatException.class, () -> values.convertParameters(new String[] {"", "x"}));

        PluginFunction showGraphic = function(ChartPlugin.class, "pieChartShowGraphic");
        // Arguments past the fixed ones go into the String array, an empty one as null; with none,
        // the array is empty.
        assertArrayEquals(new Object[] {1, 2, new String[] {"a=1", null}}, showGraphic.convertParameters(new String[] {"1", "2", "a=1", ""}));
        assertArrayEquals(new Object[] {1, 2, new String[0]}, showGraphic.convertParameters(new String[] {"1", "2"}));
    }
}
