package com.nortetix.misc.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.regex.Pattern;

/**
 * Intelligent formatter that does things like turn email addresses into "mailto:" links and "http://" and "www."
 * addresses into their respective links.  All of these operations are turned on by default but setter methods exist
 * to turn off individual features (ex: setDoesLinkifyEmailAddresses()).
 *
 */
public class SmartHTMLFormatter extends Format {
   private boolean doesConvertLineBreaks = true;
   private boolean doesConvertParagraphs = true;
   /**
    * Matches two or more breaks starting with '\n', e.g. "\n\n" or "\n\r\n", as a paragraph
    * boundary.
    */
   private static Pattern lineBreakToParagraphPattern = Pattern.compile("\n\r?[\n\r]+");
   /**
    * The preceding char is captured so a break right after a tag, such as the one inside
    * "</p>\n<p>", gets no "<br />".
    */
   private static Pattern lineBreakToBRPattern = Pattern.compile("([^>])[\n\r]");

   private boolean doesLinkifyEmailAddresses = true;
   /**
    * A leading ':' is excluded so an address already following "mailto:" is not linked again.
    */
   private static Pattern emailAddressToMailtoPattern = Pattern.compile("(^|[^:])([\\w\\.\\-]+@[\\w\\.\\-]+[\\w])");

   private boolean doesLinkifyURLs = true;
   private static Pattern wwwToHTTPPattern = Pattern.compile("([^/])www\\.");
   /**
    * By default the link text is host plus path, without protocol or query.
    */
   private String linkBodyReplacementPattern = "$3$4";
   private String linkTarget;

   // prefix, then protocol, then hostname, then path, then query, then suffix
   private static Pattern httpToHyperlinkPattern =
      Pattern.compile("(^|\\G|[^\"'=])([a-z]{3,6}://)(\\w[\\w-.]+\\w)(/[\\w\\.\\-/\\_\\~:]+[\\w/])?([\\?\\#][\\w&;#=%]*)?([,. <\n\r\t]?([ <\n\r\t]|\\z))");

   public SmartHTMLFormatter() {}

   public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
      // A non-String argument throws ClassCastException.
      String out = (String) obj;
      if (out == null || out.length() == 0) {
         return toAppendTo;
      }

      // wrap email addresses in a mailto: link
      if (doesLinkifyEmailAddresses) {
         out = emailAddressToMailtoPattern.matcher(out).replaceAll("$1<a href=\"mailto:$2\">$2</a>");
      }

      if (doesConvertParagraphs) {
         // replace multiple line breaks with a paragraph
         out = "<p>" + lineBreakToParagraphPattern.matcher(out).replaceAll("</p>\n<p>") + "</p>";
      }

      // replace all NON-PARAGRAPHED \n with a <br />\n  (preserve the \n for viewing the actual HTML source)
      if (doesConvertLineBreaks) {
         if (doesConvertParagraphs) {
            out = lineBreakToBRPattern.matcher(out).replaceAll("$1<br />\n");
         }
         else {
            // Without paragraphs every '\n' gets a tag. A lone '\r' is not converted.
            out = out.replaceAll("\n", "<br />\n");
         }
      }

      // prefix www.blah with http:// and turn URLs into links
      if (doesLinkifyURLs) {
         out = wwwToHTTPPattern.matcher(out).replaceAll("$1http://www.");
         StringBuffer replacePattern = new StringBuffer("$1<a href=\"$2$3$4$5\" title=\"$2$3$4$5\"");
         if (linkTarget != null) {
            // escape $ so the target is taken literally in the replacement
            replacePattern.append(" target=\"").append(quoteReplaceString(linkTarget)).append("\"");
         }
         replacePattern.append(">").append(linkBodyReplacementPattern).append("</a>$6");
         out = httpToHyperlinkPattern.matcher(out).replaceAll(replacePattern.toString());
      }

      // replace "<" with "&lt;" only if the < isnt starting an html tag
      out = out.replaceAll("<([^/a-zA-Z])","&lt;$1");

      return toAppendTo.append(out);
   }

   /**
    * Prefixes each '$' with a backslash, e.g. "a$1" becomes "a\$1".
    */
   private static String quoteReplaceString(String s) {
      return s.replaceAll("\\$", "\\\\\\$");
   }

   /**
    * Parsing is not supported, and this always returns null. Format.parseObject(String) therefore
    * throws ParseException.
    */
   public Object parseObject(String source, ParsePosition pos) {
      if (pos == null) {
         throw new IllegalArgumentException("ParsePosition was null.");
      }

      return null;
   }

   public boolean doesConvertLineBreaks() {
      return doesConvertLineBreaks;
   }

   public void setDoesConvertParagraphs(boolean doesConvertParagraphs) {
      this.doesConvertParagraphs = doesConvertParagraphs;
   }

   public boolean doesConvertParagraphs() {
      return doesConvertParagraphs;
   }

   public void setDoesConvertLineBreaks(boolean doesConvertLineBreaks) {
      this.doesConvertLineBreaks = doesConvertLineBreaks;
   }

   public boolean doesLinkifyEmailAddresses() {
      return doesLinkifyEmailAddresses;
   }

   public void setDoesLinkifyEmailAddresses(boolean doesLinkifyEmailAddresses) {
      this.doesLinkifyEmailAddresses = doesLinkifyEmailAddresses;
   }

   public boolean doesLinkifyURLs() {
      return doesLinkifyURLs;
   }

   public void setDoesLinkifyURLs(boolean doesLinkifyURLs) {
      this.doesLinkifyURLs = doesLinkifyURLs;
   }

   public String getLinkTarget() {
      return linkTarget;
   }

   public void setLinkTarget(String linkTarget) {
      this.linkTarget = linkTarget;
   }

   public static void main(String[] args) {
      SmartHTMLFormatter instance = new SmartHTMLFormatter();
      instance.setLinkTarget("_new");
      String text = "This is some HTML text.\n\nThis is a new paragraph.\nA line break.\n\n" +
         "This has a link in it to www.slashdot.org.  And an email address: jane@mail.example.\n\n" +
         "Another link: http://mysite.com/test.php?index=123&that=the_other.\n\n" +
         "bye.Were <em>you</em> aware that a < b?  Me neither...\n\n" +
         "Also visit www.cnn.com\nthis\nis\nthe\nend.";
      String out = instance.format(text);
      System.out.println(out);
   }

   public String getLinkBodyReplacementPattern() {
      return linkBodyReplacementPattern;
   }

   /**
    * The pattern may refer to groups $1 to $6 of httpToHyperlinkPattern.
    */
   public void setLinkBodyReplacementPattern(String linkBodyReplacementPattern) {
      this.linkBodyReplacementPattern = linkBodyReplacementPattern;
   }
}
