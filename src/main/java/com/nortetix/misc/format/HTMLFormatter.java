/*
 * Converts plain text to HTML and back. format escapes markup characters, double quotes and a few
 * typographic characters into entities, and puts <br> before each line break while keeping the
 * break itself. parseObject reverses this by scanning for short &code; entities and exact <br>
 * tags, copying the text between them and substituting the decoded character or nothing. Its scan
 * position and output buffer live in fields shared with didParseChar, so one instance runs one
 * parse at a time.
 */
package com.nortetix.misc.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * Used to format and parse text to HTML. Formatting wraps specialized characters with their HTML character
 * codes. Parsing removes &lt;br&gt; tags and transforms character codes back to their text equivalent.
 */
public class HTMLFormatter extends Format {
   /**
    * appendIndex is where the input not yet copied to _parseBuffer starts; parseIndex is the scan
    * position, which didParseChar also reads.
    */
   private int appendIndex, parseIndex;
   private StringBuffer _parseBuffer;
   private String _parseInput, _parseCode;

   public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
      // Null or empty input appends nothing; other objects are formatted through toString.
      if (obj == null || obj.toString().length() == 0) return toAppendTo;
      if (!(obj instanceof String)) obj = obj.toString();

      // create character array
      int size = ((String) obj).length();
      char currentChar;
      // Reserves about 2% extra for entity expansion, e.g. 1000 chars reserve 1020.
      toAppendTo.ensureCapacity(size + size / 50);
      char[] charArray = ((String) obj).toCharArray();

      // go through each char in the array and replace it with HTML codes
      for (int index = 0; index < size; index++) {
         currentChar = charArray[index];
         switch (currentChar) {
            case '<':
               toAppendTo.append("&lt;");
               break;
            case '>':
               toAppendTo.append("&gt;");
               break;
            case '&':
               toAppendTo.append("&amp;");
               break;
            default:
               // Printable ASCII other than the double quote is copied as is; the quote and all
               // other characters fall to the inner switch.
               if (currentChar > 31 && currentChar < 128 && currentChar != '"') {
                  toAppendTo.append(currentChar);
                  break;
               }
               switch (currentChar) {
                  case '\n':
                  case '\r':
                     // The break is kept after <br>, so "a\nb" becomes "a<br>\nb" and parsing that
                     // gives back "a\nb".
                     toAppendTo.append("<br>");
                     toAppendTo.append(currentChar);
                     break;
                  case '"':
                     toAppendTo.append("&quot;");
                     break;
                  case '\u2018':
                     toAppendTo.append("&lsquo;");
                     break;
                  case '\u2019':
                     toAppendTo.append("&rsquo;");
                     break;
                  case '\u201c':
                     toAppendTo.append("&ldquo;");
                     break;
                  case '\u201d':
                     toAppendTo.append("&rdquo;");
                     break;
                  case '\u2014':
                     toAppendTo.append("&mdash;");
                     break;
                  case '\u2022':
                     toAppendTo.append("&#149;");
                     break;
                  default:
                     toAppendTo.append(currentChar);
               }
         }
      }
      return toAppendTo;
   }

   public Object parseObject(String s, ParsePosition parsePosition) {
      // Null input yields null; the ParsePosition is never read, so the whole string is always
      // parsed.
      if (s == null) {
         return null;
      }

      _parseInput = s;
      _parseBuffer = new StringBuffer(s.length());
      appendIndex = 0;
      char[] chars = s.toCharArray();
      // Positions of the latest unclosed '&' and '<', -1 for none; seeing one opener clears the
      // other, so only the nearest opener can be closed.
      int lastAmp = -1;
      int lastLT = -1;

      for (parseIndex = 0; parseIndex < s.length(); parseIndex++) {
         switch (chars[parseIndex]) {
            case '&':
               lastAmp = parseIndex;
               lastLT = -1;
               break;
            case ';':
               // Only codes of at most six characters are tried, e.g. "&mdash;" has '&' at 0 and
               // ';' at 6; unknown codes stay in place and are copied later as plain text.
               if (lastAmp >= 0 && parseIndex - lastAmp<8){
                  _parseCode = s.substring(lastAmp + 1, parseIndex);
                  if (_parseCode.equals("gt")) {
                     didParseChar('>');
                  }
                  else if (_parseCode.equals("lt")) {
                     didParseChar('<');
                  }
                  else if (_parseCode.equals("amp")) {
                     didParseChar('&');
                  }
                  else if (_parseCode.equals("quot")) {
                     didParseChar('"');
                  }
                  else if (_parseCode.equals("#149")) {
                     didParseChar('\u2022');
                  }
                  else if (_parseCode.equals("lsquo")) {
                     didParseChar('\u2018');
                  }
                  else if (_parseCode.equals("rsquo")) {
                     didParseChar('\u2019');
                  }
                  else if (_parseCode.equals("ldquo")) {
                     didParseChar('\u201C');
                  }
                  else if (_parseCode.equals("rdquo")) {
                     didParseChar('\u201D');
                  }
                  else if (_parseCode.equals("mdash")){
                     didParseChar('\u2014');
                  }
               }
               // A ';' ends the current entity attempt whether or not it matched.
               lastAmp = -1;
               break;
            case '<':
               lastLT = parseIndex;
               lastAmp = -1;
               break;
            case '>':
               // Tag text of at most five characters is checked, and only the exact lowercase "br"
               // is dropped; other tags stay in the output.
               if (lastLT >= 0 && parseIndex - lastLT<7){
                  _parseCode = s.substring(lastLT + 1, parseIndex);
                  if (_parseCode.equals("br")) {
                     // append to result everything from appendIndex to lastLT
                     _parseBuffer.append(_parseInput.substring(appendIndex, lastLT));
                     appendIndex = parseIndex + 1;
                  }
               }
               lastLT = -1;
               break;
         }
      }

      // append the last remaining part of string to result
      _parseBuffer.append(_parseInput.substring(appendIndex, parseIndex));
      // return the result as a string
      return _parseBuffer.toString();
   }

   public Object parseObject(String s) throws ParseException {
      // Passes a null position, which the two-argument form ignores, so no ParseException is
      // thrown.
      return parseObject(s, null);
   }

   /**
    * Copies from appendIndex up to the '&' (parseIndex minus code length minus one, e.g. 8-2-1=5
    * for "&gt;" ending at 8), then the decoded character, and moves past the ';'.
    */
   private void didParseChar(int parsed) {
      _parseBuffer.append(_parseInput.substring(appendIndex, parseIndex - 1 - _parseCode.length()));
      _parseBuffer.append((char) parsed);
      appendIndex = parseIndex + 1;
   }
}
