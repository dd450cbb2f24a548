/*
 * Splits text from a Reader into tokens at any of the given delimiter characters. Delimiters
 * inside a quote pair count as plain text, and a backslash can optionally make the next character
 * literal. The constructor builds one iterator that reads one token ahead, so hasNext only checks
 * the buffered value and each next returns it and reads the following one. iterator, spliterator
 * and stream all share that single iterator, so the tokens can be walked only once.
 */
package com.nortetix.text;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;

public class QuotedTextTokenizer implements Iterable<String> {
    private final java.util.Iterator<String> iterator;

    public QuotedTextTokenizer(Reader text, char openQuote, char closeQuote, boolean includeQuotes, boolean includeDelimiters, boolean backslashEscape, char... delimiters) {
        // The initializer's next() call loads the first token, so reading starts in the
        // constructor and an IOException surfaces there wrapped in a RuntimeException.
        iterator = new java.util.Iterator<String>() {
            private String next;
            {
                next();
            }

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public String next() {
                String result = next;

                try {
                    boolean inQuote = false;
                    StringBuilder chunk = new StringBuilder();
                    int r;

                    while ((r = text.read()) != -1) {
                        char c = (char)r;

                        // The backslash is dropped and the next character kept, even inside quotes
                        // or when that character is a quote or a delimiter; a backslash at the end
                        // of input ends the token.
                        if (c == '\\' && backslashEscape) {
                            int escaped = text.read();
                            if (escaped == -1) break;
                            chunk.append((char)escaped);
                            continue;
                        }

                        // When openQuote and closeQuote are the same character, these two checks
                        // still toggle in and out of quotes.
                        if (!inQuote && c == openQuote) {
                            inQuote = true;
                            if (includeQuotes) chunk.append(c);
                            continue;
                        }

                        if (inQuote && c == closeQuote) {
                            inQuote = false;
                            if (includeQuotes) chunk.append(c);
                            continue;
                        }

                        boolean foundDelimiter = false;
                        if (!inQuote) {
                            for (char delimiter : delimiters) {
                                if (delimiter == c) {
                                    foundDelimiter = true;
                                    if (includeDelimiters) chunk.append(c);
                                    break;
                                }
                            }
                        }

                        // A delimiter ends the token; with includeDelimiters it is kept as the
                        // token's last character.
                        if (foundDelimiter) {
                            break;
                        } else {
                            chunk.append(c);
                        }
                    }

                    // A delimiter read (r not -1) yields a token even if it is empty, but end of
                    // input with nothing collected ends the sequence. So "a,,b" with delimiter ','
                    // gives "a", "", "b", while "a," gives only "a".
                    if (chunk.length() > 0 || r != -1) next = chunk.toString();
                    else next = null;

                    return result;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    public Stream<String> stream() {
        return StreamSupport.stream(spliterator(), false);
    }

    @NotNull
    @Override
    public Iterator<String> iterator() {
        return iterator;
    }

    @Override
    public Spliterator<String> spliterator() {
        return Spliterators.spliteratorUnknownSize(iterator, 0);
    }
}
