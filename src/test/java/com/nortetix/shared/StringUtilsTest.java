/*
 * Checks StringUtils text helpers: text after, before and between markers; emptiness tests;
 * counting a pattern; and XML escaping. It also checks CaseInsensitiveMap, which merges keys that
 * differ only in case and keeps them in insertion order.
 */
package com.nortetix.shared;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class StringUtilsTest {
    @Test
    void textAroundMarkers() {
        assertEquals(Optional.of("b/c.png"), StringUtils.textAfter("/a/b/c.png", "/a/"));
        // With false, the text after the last "/" comes back.
        assertEquals(Optional.of("c.png"), StringUtils.textAfter("/a/b/c.png", "/", false));
        // A null input gives an empty Optional instead of throwing.
        assertEquals(Optional.empty(), StringUtils.textAfter(null, "/"));
        // With the marker missing, true returns the whole input and false returns null.
        assertEquals("image/png", StringUtils.textBefore("image/png", ";", true));
        assertNull(StringUtils.textBefore("image/png", ";", false));
        assertEquals(Optional.of("x.txt"), StringUtils.textBetween("attachment; filename=\"x.txt\"", "filename=\"", "\""));
        // A missing end marker gives an empty result even though the start marker is found.
        assertEquals(Optional.empty(), StringUtils.textBetween("filename=\"x.txt", "filename=\"", "\""));
    }

    @Test
    void emptinessCountsAndEscapes() {
        // true trims whitespace first, so a single space counts as empty only then.
        assertTrue(StringUtils.isEmpty(" ", true));
        assertFalse(StringUtils.isEmpty(" "));
        assertNull(StringUtils.nullForEmptyString(""));
        // Counts the colons in "::1", which gives 2.
        assertEquals(2, StringUtils.patternCount("::1", ":"));
        // All five XML special characters are replaced by their entities.
        assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&apos;", StringUtils.escapeXMLString("<a href=\"x\">&'"));
    }

    @Test
    void caseInsensitiveMapKeepsOrder() {
        CaseInsensitiveMap<Integer> map = new CaseInsensitiveMap<>();
        map.put("Width", 1);
        map.put("height", 2);
        map.put("WIDTH", 3);
        assertEquals(3, map.get("width"));
        // Keys are stored lowercase, and putting "WIDTH" replaces the value but keeps the key's
        // first position.
        assertEquals("[width, height]", map.keySet().toString());
        // HEIGHT replaces the value 2 with 5, and Depth is added at the end.
        map.putAll(Map.of("Depth", 4, "HEIGHT", 5));
        // depth is already present in another case, so 6 is not stored.
        map.putIfAbsent("DEPTH", 6);
        assertEquals(4, map.getOrDefault("depth", 0));
        assertEquals(5, map.getOrDefault("Height", 0));
        assertEquals("[width, height, depth]", map.keySet().toString());
    }
}
