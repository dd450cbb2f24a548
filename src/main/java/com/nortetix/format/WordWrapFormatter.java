package com.nortetix.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Utility class for wrapping text at target word boundaries.</p>
 *
 */
public class WordWrapFormatter extends Format {

    /** If true all consecutive line breaks will be reduced to a single line break. */
    private boolean stripMultipleLineBreaks = true;
    /** A string to prefix to new lines produced by word wrapping. */
    private String indentTemplate = "";
    /** The number of characters in the indent template (minus any HTML codes). */
    private int indentTemplateCharCount;
    /** The string to use to break lines. Typically this will be a newline character. */
    private String breakTemplate = "\n";
    /** If true, then tags in the input string will not be counted by the formatter. */
    private boolean isHtmlAware = false;
    /** The soft maximum length that a line may be. */
    private int wrapLength = 70;
    /** The strict maximum wrapLength, any words over this length will not be guaranteed to fit on a line (they will be broken mid-word) */
    private int strictMaxLength = Integer.MAX_VALUE;


    /**
     * HTML preset: lines break with "<br/>", there is no indent, and tags are skipped when
     * counting. It keeps the default wrap length of 70 and has no strict limit.
     */
    public static WordWrapFormatter getHtmlInstance(){
        WordWrapFormatter result = new WordWrapFormatter();

        result.setBreakTemplate("<br/>");
        result.setIndentTemplate(null);
        result.setHtmlAware(true);

        return result;
    }

    /**
     * Plain-text preset: newline breaks and no indent. A line breaks at the first whitespace once
     * 60 characters are counted, and is always broken, even mid-word, once 70 are counted.
     */
    public static WordWrapFormatter getPlainTextInstance(){
        WordWrapFormatter result = new WordWrapFormatter();

        result.setBreakTemplate("\n");
        result.setHtmlAware(false);
        result.setIndentTemplate(null);
        result.setWrapLength(60);
        result.setStrictMaxLength(70);

        return result;
    }

    /**
     * Appends obj to toAppendTo with breaks inserted; obj must be a String or the cast throws
     * ClassCastException. A null obj appends nothing, and pos is not used.
     */
    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        if (obj == null){
            return toAppendTo;
        }

        String s = (String) obj;

        int len = s.length();
        boolean didBreak = false;
        char c;
        // The number of characters on the line so far
        int charCount = 0;

        // Start of the input not yet copied; text is copied in whole segments at each break and
        // once more at the end.
        int lastAppendedIndex = 0;
        for (int i = 0; i < len; i++) {
            c = s.charAt(i);

            // Skips ahead until i sits on the closing '>' (or reaches len if there is none). The
            // whole tag is then counted as a single character below, so "<b>" adds 1 to charCount.
            if (isHtmlAware && c == '<'){
                System.out.println("Found opening HTML tag at " + i);
                // Fast forward to next tag
                while (s.charAt(i) != '>'){
                    i++;
                    if (i == len){
                        break;
                    }
                }
                // If HTML aware, the formatter should not include the length of the URL.

                // Process as a normal char for break calculations
            }
            else if ((c == '\n')) {
                // Don't break mid-word but explicitly insert a break - there shouldn't be more than one break here if
                // stripMultipleLineBreaks is true, but this takes account for that flag being false too.

                toAppendTo.append(s.substring(lastAppendedIndex, i++));
                // The substring stops before the '\n' and i has already stepped past it, so the
                // input newline is replaced by breakTemplate rather than copied.
                toAppendTo.append(breakTemplate);
                didBreak = true;
            }
            // Break on word boundary when the wrap target length is reached OR always insert a break when the hard wrap
            // limit is reached (even mid-word).
            else if (
                        (charCount >= wrapLength && Character.isWhitespace(c))
                    ||  charCount >= strictMaxLength
                ){
                // The character at i is not copied here. A whitespace character is removed by the
                // chomping below; a non-whitespace character forced by strictMaxLength becomes the
                // first character of the next line.
                toAppendTo.append(s.substring(lastAppendedIndex, i));
                toAppendTo.append(breakTemplate);
                didBreak = true;
            }

            // Chomp whitespace characters between sections of text.
            // Also add an indent template if the user set a non-empty one
            if (didBreak){
                // Eat up following whitespace; newlines are only eaten if stripMultipleLineBreaks is set
                while (i < len && Character.isWhitespace(s.charAt(i))
                        && ((s.charAt(i) != '\n') || stripMultipleLineBreaks)
                ){
                    i++;
                }

                // The chomp loop leaves i on the first kept character (or len). Stepping back one
                // lets the for loop's i++ land on it. Example: a break on a space at 10 with "x"
                // at 11 moves i to 11, then back to 10, and the next segment starts at 11.
                i--; // Backtrack to ensure we are not one ahead via the loop above


                // The above loop might have chomped the rest of the string if we are near the end,
                // then pushed i past the end.

                // Append the indent template
                toAppendTo.append(indentTemplate);

                // The next segment starts after the chomped whitespace; near the end of the input
                // this can equal len.
                lastAppendedIndex = i + 1;

                // The new line starts with the character count of the indent template
                charCount = indentTemplateCharCount;
                didBreak = false;
            }
            else{
                // Only characters that do not trigger a break are counted; the break iteration
                // restarts from the indent count instead.
                charCount++;
            }
        }

        // Copies the final segment; if chomping consumed the rest of the input this appends an
        // empty string.
        toAppendTo.append(s.substring(lastAppendedIndex));

        return toAppendTo;
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        // Always returns null and leaves pos unchanged.
        return null;
    }

    public String getIndentTemplate() {
        return indentTemplate;
    }

    /**
     * A null template is stored as "" with a count of 0. Otherwise the count is taken from a
     * decoded copy: each "&nbsp;" counts as 1 and each backslash followed by t counts as 4.
     * Example: "&nbsp;&nbsp;" counts 2.
     */
    public void setIndentTemplate(String indentTemplate) {
        this.indentTemplate = indentTemplate;

        if (indentTemplate != null) {
            // Replace encoded spaces and tabs - these will be counted differently to the templated ASCII values
            String decodedTemplate = indentTemplate.replaceAll("&nbsp;", " ");
            // The regex matches the two characters backslash and t, not a tab character.
            decodedTemplate = decodedTemplate.replaceAll("\\\\t","    ");
            indentTemplateCharCount = decodedTemplate.length();
        }
        else {
            // Avoid NPEs by defaulting to empty
            this.indentTemplate = "";
            indentTemplateCharCount = 0;
        }
    }

    public String getBreakTemplate() {
        return breakTemplate;
    }

    public void setBreakTemplate(String breakTemplate) {
        this.breakTemplate = breakTemplate;
    }

    public void setHtmlAware(boolean isHtmlAware){
        this.isHtmlAware = isHtmlAware;
    }

    /**
     * Soft limit: once this many characters are counted, the break happens at the next whitespace,
     * so lines can run past it up to strictMaxLength.
     */
    public void setWrapLength(int wrapLength){
        this.wrapLength = wrapLength;
    }

    /**
     * Hard limit: a break is forced before the next character even mid-word. Example: with 70, the
     * 71st counted character starts a new line.
     */
    public void setStrictMaxLength(int strictMaxLength){
        this.strictMaxLength = strictMaxLength;
    }


    public static void main(String[] args){
        System.out.println("");
        String body = "Instructions and Positions: instructions & positions. "
                + "This instructions field has line breaks innit.  "
                + "Long amounts of text.  Text should be wrapped.  "

                + "instructions & positions. This instructions field has line breaks innit.  Long amounts of text." +
                "  Text should be wrapped.  instructions & positions. Supercalifragilisticexpialidocious! " +
                "Supercalifragilisticexpialidocious!" +
                " Supercalifragilisticexpialidocious! This instructions field has line breaks innit.  " +
                "Long amounts of text.  Text should be wrapped.  instructions & positions. This instructions field " +
                "has line breaks innit.  Long amounts of text.  Text should be wrapped.  " +
                "instructions & positions. Supercalifragilisticexpialidocious! " +
                "Supercalifragilisticexpialidocious! Supercalifragilisticexpialidocious! This instructions field" +
                " has line breaks innit.  Long amounts of text.  Text should be wrapped.  instructions & positions." +
                "\n" +
                "This instructions field has line breaks innit.  Long amounts of text.  " +
                "Text should be wrapped." +
                "This instructions field has line breaks innit.  Long amounts of text.  Text should be wrapped.  " +
                "instructions & positions. " +
                "<a href=\"https://www.sample-host.example/foo\">This is a link to a long URL</a>.  If HTML aware, " +
                "the formatter should not include the length of the URL." +
                "This instructions field has line breaks innit.  Long amounts of text.  Text should be wrapped.  " +
                "instructions & positions. " +
                "Publications: n/a\n" +
                "Recruiter Fax: 555 010 0100\n" +
                "Ad Dates: 1/2/32\n" +
                "Response Information: quo lipsum ipsum bitty bam bam.\n" +
                "adStyle: \n" +
                "Attachment.filename: base64.php\n" +
                "Recruiter Phone: 555 010 0100\n" +
                "0.0.6.4.6.0.1.1.1.0: bla\n" +
                "Attachment.mimetype: application/octet-stream\n" +
                "Recruiter Email: contact@sample-host.example";

        WordWrapFormatter instance = new WordWrapFormatter();

        instance.isHtmlAware = false;
        instance.setWrapLength(65);
        instance.setStrictMaxLength(75);
        instance.setBreakTemplate("\n");
        instance.setIndentTemplate(null);
        System.out.println("\n==== HTML-AWARE ===\n");
        instance.setHtmlAware(true);
        System.out.println(instance.format(body));
    }

    public boolean isStripMultipleLineBreaks() {
        return stripMultipleLineBreaks;
    }

    public void setStripMultipleLineBreaks(boolean flag) {
        this.stripMultipleLineBreaks = flag;
    }

    public int getWrapLength(){
        return this.wrapLength;
    }
}
