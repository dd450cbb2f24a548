/*
 * Checks QuotedTextTokenizer with comma and space as separators. Separators inside double quotes
 * stay in the token, and a quote escaped with a backslash outside quotes is kept as a literal
 * quote.
 */
package com.nortetix.text;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class QuotedTextTokenizerTest {
    private static List<String> tokens(String text, boolean includeQuotes) {
        // The double quote opens and closes quotes, and comma and space are the separators.
        return new QuotedTextTokenizer(new StringReader(text), '"', '"', includeQuotes, false, true, ',', ' ')
                .stream().collect(Collectors.toList());
    }

    @Test
    void splitsOutsideQuotes() {
        // The input is a "b c","d,e" x\"y, so the space and the comma inside quotes stay in their
        // tokens.
        assertEquals(List.of("a", "b c", "d,e", "x\"y"), tokens("a \"b c\",\"d,e\" x\\\"y", false));
        // With includeQuotes the quote marks stay in the token.
        assertEquals(List.of("\"b c\""), tokens("\"b c\"", true));
        // an empty token does not end the tokens
        assertEquals(List.of("a", "", "b", "c"), tokens("a,,b,c", false));
        // Empty input gives no tokens, not one empty token.
        assertEquals(List.of(), tokens("", false));
    }
}
