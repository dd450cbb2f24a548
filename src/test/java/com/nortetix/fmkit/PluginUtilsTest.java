/*
 * Checks key=value argument parsing and line-break conversion for FileMaker.
 */
package com.nortetix.fmkit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class PluginUtilsTest {
    @Test
    void keyValuesToMapSkipsEmptyEntries() {
        // Null and empty entries are skipped, only the first = splits, and spaces around it are
        // trimmed.
        Properties map = PluginUtils.convertKeyValuesToMap(new String[] {"legend=0", null, "", "subtitle=a=b", "valueaxis.min = 5"});
        assertEquals(3, map.size());
        assertEquals("0", map.getProperty("legend"));
        assertEquals("a=b", map.getProperty("subtitle"));
        assertEquals("5", map.getProperty("valueaxis.min"));
        // Newlines become FileMaker's carriage returns.
        assertEquals("a\rb", PluginUtils.convertLineBreaksToFileMaker("a\nb"));
    }
}
