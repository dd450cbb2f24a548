package com.nortetix.misc.io;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class for scanning a reader for strings matching a regular expression and processing the
 * matches in whatever way necessary. The processing is done within handleMatch, which is meant
 * to be overridden by subclasses. This could be as simple as writing nothing to the <code>Writer</code>,
 * in which case the matching expression is removed from the input, but it is most generally
 * used to modify the string and write the modified value to the Writer.
 *
 * <p/>
 *
 * The maximum length of a match must be supplied, so it is up to the programmer to verify this
 * number. Scanners are built using a buffer that is double the maximum size given, and in no
 * case less than 8K long. If a String input appears in the stream that is longer than this,
 * then it will not be found! In practice, this is not usually an issue with most regexes,
 * but it is possible to construct a regular expression that could match a tremendous amount
 * of input.
 *
 * <p/>
 *
 * From the perspective of the regular expression, the input from the reader appears to be
 * homogenous; there is no difference between characters that lie near a buffer boundary and
 * characters that are far away. It is guaranteed that if any given group of characters in
 * the stream matches the regex, then eventually, that group will be passed to the method
 * <code>handleMatch</code>, given the correct buffer size parameter.
 */
public class ReaderScanner {

    /**
     * The size we that we use to build the underlying buffer. The actual buffer size is
     * always the maximum of (2*maxMatchLength) and this number.
     */
    public static final int BUFFERSIZE = 8192;

    /**
     * Scans the given reader for matches to the regular expression <code>regex</code> and pipes
     * the output of the processed string to the <code>Writer</code> output.
     * @param regex The regular expression to search for
     * @param maximumMatchLength The length that could reasonably contain a match for <code>regex</code>.
     *                           This parameter is used to decide how much of the input can be written to
     *                           the output before more input is pulled in from the reader.
     */
    public final void scan(String regex, int maximumMatchLength,
                           Reader reader, Writer writer) throws IOException {
        // We create a char array large enough to be able to process maximumMatchLength,
        // plus have a fairly large lower limit.
        int buffLength = Math.max(maximumMatchLength*2, BUFFERSIZE);
        char[] buffer = new char[buffLength];

        int bufferWritePos = 0;
        int charsRead;
        int chunkIndex, chunkLength;
        Pattern pattern = Pattern.compile(regex);

        // we'll follow the example of re-filling the buffer and finding all matches in the new chunk
        while ((charsRead = reader.read(buffer, bufferWritePos, buffLength-bufferWritePos))!=-1) {
            chunkIndex = 0;
            chunkLength = bufferWritePos+charsRead;

            // Create a temporary string from the buffer and scan that. Note that the matcher
            // will be reset each time through the loop.
            String chunk = new String(buffer, 0, chunkLength);
            Matcher matcher = pattern.matcher(chunk);

            // remainderLength is how many chars at the *current* end of the buffer we need to save
            // for the next run through the loop
            int remainderLength = Math.min(maximumMatchLength, chunkLength);

            String matchingString;
            while (true) {
                matchingString = matcher.find() ? matcher.group() : null;
                if (matchingString == null) {
                    // pipe all of the remaining chunk to the system
                    writer.write(buffer, chunkIndex, chunkLength-chunkIndex-remainderLength);

                    // copy remainderLength chars from the END of the current buffer to the start
                    System.arraycopy(buffer, chunkLength-remainderLength, buffer, 0, remainderLength);
                    
                    // set up for next iteration
                    bufferWritePos = remainderLength;

                    break; // jump to read the next chunk
                }
                else {
                    // flush the chunk up to the beginning of the match
                    writer.write(buffer, chunkIndex, matcher.start()-chunkIndex);
                    // and set up for the next one
                    chunkIndex = matcher.end();
                    // The held-back tail may not reach back into matched text, or that text would
                    // be scanned and written again. Example: chunkLength 8192, limit 100, match
                    // ending at 8150 leaves 42.
                    remainderLength = Math.min(remainderLength, chunkLength-chunkIndex);

                    // The text before the match is written first, so the output keeps the input
                    // order.
                    handleMatch(writer, matchingString);
                }
            }
        }

        // We've reached the end of the file; we save the rest of the buffer
        writer.write(buffer, 0, bufferWritePos);
    }

    /**
     * Called every time a match is found. The matching string is given, along with the writer
     * to which the output should be sent. This method may throw an <code>IOException</code> if
     * there are problems writing.
     */
    protected void handleMatch(Writer writer, String matchingString) throws IOException {
        // NO-OP. This method is designed for subclassing, so the programmer would override
        // it. This method intentionally does NOT throw an UnimplementedException, since writing
        // nothing and just removing input is an acceptable way to use a ReaderScanner.
    }
}
