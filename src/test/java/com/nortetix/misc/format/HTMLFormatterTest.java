/*
 * Checks that HTMLFormatter escapes text into HTML entities and adds a <br> before each newline,
 * that parseObject reverses both, and that formatting an empty string returns the caller's buffer
 * unchanged.
 */
package com.nortetix.misc.format;

import static org.junit.jupiter.api.Assertions.*;

import java.text.FieldPosition;

import org.junit.jupiter.api.Test;

class HTMLFormatterTest {
    @Test
    void escapesForHtmlAndParsesBack() throws Exception {
        HTMLFormatter formatter = new HTMLFormatter();
        String html = formatter.format("a < b \"c\" \u2014 \u201cq\u201d\nnext");
        assertEquals("a &lt; b &quot;c&quot; &mdash; &ldquo;q&rdquo;<br>\nnext", html);
        // The parsed markup holds no &quot;, so the second method checks quotes by parsing the
        // formatter's own output.
        assertEquals("a < b — “q”\nnext", formatter.parseObject("a &lt; b &mdash; &ldquo;q&rdquo;<br>\nnext"));
        StringBuffer buffer = new StringBuffer("kept");
        assertSame(buffer, formatter.format("", buffer, new FieldPosition(0)));
        assertEquals("kept", buffer.toString());
    }

    @Test
    void parsesBackTheQuotesItFormats() throws Exception {
        HTMLFormatter formatter = new HTMLFormatter();
        assertEquals("say \"hi\"", formatter.parseObject(formatter.format("say \"hi\"")));
    }
}
