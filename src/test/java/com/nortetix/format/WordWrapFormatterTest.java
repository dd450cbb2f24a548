/*
 * Checks plain-text wrapping with a soft wrap length and a hard maximum that splits long words,
 * and HTML wrapping that breaks lines with br tags.
 */
package com.nortetix.format;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WordWrapFormatterTest {
    @Test
    void wrapsAtWordsAndBreaksLongWords() {
        WordWrapFormatter plain = WordWrapFormatter.getPlainTextInstance();
        plain.setWrapLength(10);
        plain.setStrictMaxLength(15);
        // Lines may run past 10 characters to finish a word, so "one two three" is 13; the
        // 20-letter word is cut at the hard limit of 15.
        assertEquals("one two three\nfour five six\nSupercalifragil\nistic end", plain.format("one two three four five six Supercalifragilistic end"));
    }

    @Test
    void htmlInstanceBreaksWithBrTags() {
        WordWrapFormatter html = WordWrapFormatter.getHtmlInstance();
        html.setWrapLength(10);
        // The newline already in the input also becomes a br tag.
        assertEquals("one two three<br/>four <b>five</b><br/>six<br/>seven", html.format("one two three four <b>five</b> six\nseven"));
    }
}
