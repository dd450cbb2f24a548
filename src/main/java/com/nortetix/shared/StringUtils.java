/*
 * Null-aware string helpers for emptiness tests with optional trimming, swaps between null and the
 * empty string, match counting, cutting text around markers, and escaping the five XML special
 * characters. A missing marker gives an empty Optional, except in textBefore, which returns the
 * whole text or null. textBetween builds on textAfter.
 */
package com.nortetix.shared;

import java.util.Optional;

public class StringUtils {
    public static final String CR = "\n";

    public static boolean isEmpty(String s) {
        return isEmpty(s, false);
    }

    public static boolean isEmpty(String s, boolean trim) {
        // With trim, whitespace-only text such as "  " also counts as empty.
        return s == null || (trim ? s.trim() : s).isEmpty();
    }

    public static String emptyStringForNull(String s) {
        return s == null ? "" : s;
    }

    public static String nullForEmptyString(String s) {
        return isEmpty(s) ? null : s;
    }

    /** The number of non-overlapping occurrences of pattern in s. */
    public static int patternCount(String s, String pattern) {
        int count = 0;
        // Each search resumes just past the previous match, so matches never overlap: "aaaa" with
        // "aa" finds indexes 0 and 2, giving 2. Both arguments must be non-null.
        for (int i = s.indexOf(pattern); i >= 0; i = s.indexOf(pattern, i + pattern.length())) {
            count++;
        }
        return count;
    }

    public static Optional<String> textAfter(String s, String marker) {
        return textAfter(s, marker, true);
    }

    /** The text after the first (or, with first=false, the last) marker; empty when s is null or has no marker. */
    public static Optional<String> textAfter(String s, String marker, boolean first) {
        // For example, "a/b/c" with "/" gives "b/c" for the first marker and "c" for the last.
        int index = s == null ? -1 : first ? s.indexOf(marker) : s.lastIndexOf(marker);
        return index < 0 ? Optional.empty() : Optional.of(s.substring(index + marker.length()));
    }

    /** The text before the first marker; when it is missing, the whole text if wholeIfMissing, else null. */
    public static String textBefore(String s, String marker, boolean wholeIfMissing) {
        // Unlike textAfter, s must not be null here.
        int index = s.indexOf(marker);
        return index >= 0 ? s.substring(0, index) : wholeIfMissing ? s : null;
    }

    public static Optional<String> textBetween(String s, String start, String end) {
        return textAfter(s, start).flatMap(after -> {
            // The end marker is sought only after the first start marker: "x[a]y[b]" with "[" and
            // "]" gives "a".
            int index = after.indexOf(end);
            return index < 0 ? Optional.empty() : Optional.of(after.substring(0, index));
        });
    }

    public static String escapeXMLString(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        escapeXMLString(s, sb);
        return sb.toString();
    }

    public static void escapeXMLString(String s, StringBuilder appendTo) {
        for (char c : s.toCharArray()) {
            switch (c) {
                // The ampersand is escaped like the rest, so already escaped text such as "&amp;"
                // becomes "&amp;amp;".
                case '&': appendTo.append("&amp;"); break;
                case '<': appendTo.append("&lt;"); break;
                case '>': appendTo.append("&gt;"); break;
                case '"': appendTo.append("&quot;"); break;
                case '\'': appendTo.append("&apos;"); break;
                default: appendTo.append(c);
            }
        }
    }
}
