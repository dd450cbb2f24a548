/*
 * Checks that SmartHTMLFormatter links e-mail and web addresses, turns single newlines into <br />
 * and blank lines into paragraphs, and escapes other markup.
 */
package com.nortetix.misc.format;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SmartHTMLFormatterTest {
    @Test
    void linksAddressesAndMakesParagraphs() {
        SmartHTMLFormatter formatter = new SmartHTMLFormatter();
        formatter.setLinkTarget("_new");
        assertEquals("<p><a href=\"mailto:jane@mail.example\">jane@mail.example</a> wrote:<br />\n"
                + "see <a href=\"http://127.0.0.1/page?y=1\" title=\"http://127.0.0.1/page?y=1\" target=\"_new\">127.0.0.1/page</a>"
                + " or <a href=\"http://www.example.org\" title=\"http://www.example.org\" target=\"_new\">www.example.org</a>.</p>\n"
                + "<p>bye a &lt; b</p>",
                formatter.format("jane@mail.example wrote:\nsee http://127.0.0.1/page?y=1 or www.example.org.\n\nbye a < b"));
    }
}
