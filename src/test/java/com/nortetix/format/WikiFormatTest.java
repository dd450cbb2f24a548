/*
 * Checks wiki-to-HTML conversion: headings with ids, numbered section anchors and a contents list,
 * bracket links and images, lists and definitions, escaped preformatted blocks, and escaping of
 * disallowed or unsafe markup. Further cases cover the order in which constructor-given wikifiers
 * run, where the contents list is placed, literal "$1" and backslash text, converting HTML back to
 * wiki list text, and two links on one line.
 */
package com.nortetix.format;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WikiFormatTest {
    @Test
    void wikiTextBecomesHtmlWithTableOfContents() {
        String html = new WikiFormat().format("= Guide =\nSee [http://127.0.0.1/a the page].\n== Steps ==\n* one\n* two\n"
                + "; term : meaning\n[pic.png A picture]\n<pre>\na <b>x</b> & y\n</pre>\n<script>z</script>");
        // The contents list comes first; each heading gets an id from its text plus a following
        // anchor numbered from section0, and the script tag ends up escaped inside a paragraph.
        assertEquals("\n\n<div class=\"toc\"><h3>Contents</h3>\n<ol><li><a href=\"#section0\">Guide </a><ol><li><a href=\"#section1\">"
                + "Steps </a></li></ol></li></ol></div>\n\n<h1 id=\"Guide\">Guide </h1><a name=\"section0\"></a>\n"
                + "<p>See <a href=\"http://127.0.0.1/a\">the page</a>.</p>\n<h2 id=\"Steps\">Steps </h2><a name=\"section1\"></a>\n"
                + "<ul><li>one</li>\n<li>two</li></ul>\n<dl><dt>term </dt><dd>meaning</dd></dl>\n<img alt=\"A picture\" src=\"pic.png\"/>\n"
                + "<pre>\na &lt;b&gt;x&lt;/b&gt; &amp; y\n</pre>\n\n<p>&lt;script&gt;z&lt;/script&gt;</p>", html);
    }

    @Test
    void mendedSlips() throws Exception {
        // the wikifiers given to the constructor run in order of priority: EscapeHtml before Paragraph
        assertEquals("<p>a &lt;x&gt;</p>", new WikiFormat(new WikiFormat.ParagraphWikifier(), new WikiFormat.EscapeHtml()).format("a <x>"));
        // the table of contents goes before the first heading, not before a rule
        String html = new WikiFormat().format("-----\n= A =\n== B ==");
        // The rule comes out before the contents list, which is placed at the first heading.
        assertTrue(html.startsWith("<hr></hr>\n\n\n<div class=\"toc\">"), html);
        // "$1" and "\" stay as written in an allowed tag and in a link label
        assertEquals("<p>x <span title=\"$1\">a</span> <a href=\"x.html\">cost $1 \\ b</a></p>",
                WikiFormat.getCreoleInstance(false).format("x <span title=\"$1\">a</span> [x.html cost $1 \\ b]"));
        // HTML back to wiki: one item per list entry
        assertEquals("* a\n* b\n", new WikiFormat().parseObject("<ul><li>a</li><li>b</li></ul>"));
    }

    @Test
    void preLineEscapesTheTextAfterItsTag() {
        // Text after the opening tag on the same line is escaped, and a newline follows the
        // closing tag.
        assertEquals("<pre>a &lt;b&gt;x&lt;/b&gt;\n</pre>\n", new WikiFormat().format("<pre>a <b>x</b>\n</pre>"));
    }

    @Test
    void allowedTagWithAnEventHandlerIsEscaped() {
        // An allowed tag carrying an on-event attribute is escaped whole, quotes included, while
        // its closing tag and the plain img tag stay as HTML.
        assertEquals("<p>a &lt;b onclick=&quot;x()&quot;&gt;b</b> <img src=\"p.png\" alt=\"P\"></p>",
                new WikiFormat().format("a <b onclick=\"x()\">b</b> <img src=\"p.png\" alt=\"P\">"));
    }

    @Test
    void linkWithAScriptSchemeIsNotMade() {
        // A bracket link with a script scheme stays literal and an anchor tag with one is escaped,
        // while the ordinary bracket link between them is still made.
        assertEquals("<p>[javascript:x() run] <a href=\"x.html\">ok</a> &lt;a href=&quot;javascript:x()&quot;&gt;b</a></p>",
                new WikiFormat().format("[javascript:x() run] [x.html ok] <a href=\"javascript:x()\">b</a>"));
    }

    @Test
    void twoBracketLinksOnALine() {
        // A bracket link without a label uses its target as the text, and a second link on the
        // same line is converted too.
        assertEquals("<p>see <a href=\"a.html\">a.html</a> and <a href=\"b.html\">b</a></p>", new WikiFormat().format("see [a.html] and [b.html b]"));
    }
}
