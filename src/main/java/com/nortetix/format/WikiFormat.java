/*
 * Converts wiki markup to HTML one line at a time. Each line passes through a chain of Wikifier
 * stages sorted by ascending priority. Each stage rewrites the line and may append closing markup
 * straight to the output buffer. Stages keep state between lines (open paragraphs, lists, pre
 * blocks, headings). Their cleanup methods reset that state before a run and close open blocks
 * after the last line. parseObject goes the other way and strips HTML down to rough plain text.
 */
package com.nortetix.format;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***************************************************************************************************
 * Formats text written in wiki markup as HTML.
 */
public class WikiFormat extends Format {
  /**
   * Collections.sort is stable, so stages with equal priority keep the order in which they were
   * added.
   */
  private List wikifiers = new LinkedList();
  private boolean needsSort;

  /**
   * The characters < and > are left out of this set. Tags are handled by the tag pass in
   * EscapeHtml, and PreWikifier escapes them itself.
   */
  public static final Pattern HTML_SPECIAL_CHARS = Pattern.compile("[&\"“”‘’]");

  /**
   * Tag names are lowercased before lookup, so an entry here must be lowercase to match. The list
   * limits only tags typed in the source: markup that later stages generate runs after escaping.
   */
  public static final String[] ALLOWED_TAGS_DEFAULT = {
          "img",
          "a",
          "b",
          "br",
          "code",
          "div",
          "em",
          "i",
          "span",
          "strong",
          "h1",
          "h2",
          "h3",
          "h4",
          "h5",
          "h6",
          "address"
  };

  public WikiFormat() {
    this(ALLOWED_TAGS_DEFAULT, true);
  }

  /**
   * After sorting, the order is Pre 0, EscapeHtml 1, Trim 1, List 5, DefinitionList 5,
   * BracketImage 7, BracketHyperlink 8, Heading 9, HorizontalRule 9, Paragraph 10, Linkifier 11,
   * Pattern 15.
   */
  public WikiFormat(String[] allowedTags, boolean generateTableOfContents) {
    addWikifier(new HeadingWikifier(generateTableOfContents));
    addWikifier(new ParagraphWikifier());
    addWikifier(new HorizontalRuleWikifier());
    addWikifier(new ListWikifier());
    addWikifier(new DefinitionListWikifier());
    addWikifier(new Linkifier());
    addWikifier(new PatternWikifier("**", "**", "<strong>", "</strong>"));
    Set allowedTagsSet = new HashSet(Arrays.asList(allowedTags));
    addWikifier(new EscapeHtml(allowedTagsSet));
    addWikifier(new TrimWikifier());
    addWikifier(new BracketImageWikifier());
    addWikifier(new BracketHyperlinkWikifier());
    addWikifier(new PreWikifier());
  }

  public WikiFormat(Collection<Wikifier> wikifiers) {
    this.wikifiers = new ArrayList(wikifiers);
    needsSort = true;
  }

  public WikiFormat(Wikifier... wikifiers) {
    this(Arrays.asList(wikifiers));
  }

  /**
   * Returns the internal list itself, not a copy.
   */
  public List getWikifiers() {
    return wikifiers;
  }

  /**
   * Reads an InputStream with the platform default charset, a Reader as given, or any other
   * object's toString text. Null appends nothing. Output lines are joined by a newline, with none
   * after the last line.
   */
  public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
    if (obj == null) return toAppendTo;

    Reader otherReader;
    if (obj instanceof InputStream) {
      otherReader = new InputStreamReader((InputStream) obj);
    } else if (obj instanceof Reader) {
      otherReader = (Reader) obj;
    } else {
      otherReader = new StringReader(obj.toString());
    }

    BufferedReader bufferedReader = new BufferedReader(otherReader);

    // This first cleanup pass resets every stage, for example giving HeadingWikifier the root
    // entry that its wikify dereferences. The truncation then discards anything the pass appended.
    int oldLength = toAppendTo.length();
    sortWikifiers();
    for (Iterator iterator = wikifiers.iterator(); iterator.hasNext();) {
      Wikifier wikifier = (Wikifier) iterator.next();
      wikifier.cleanup(toAppendTo);
      toAppendTo.setLength(oldLength);
    }

    try {
      String lineSeparator = "";
      String eachLine;
      // Stages append during wikify before this line's separator is written, so closing tags such
      // as </p> end the previous line.
      while ((eachLine = bufferedReader.readLine()) != null) {
        sortWikifiers();
        for (Iterator iterator = wikifiers.iterator(); iterator.hasNext();) {
          Wikifier wikifier = (Wikifier) iterator.next();
          eachLine = wikifier.wikify(eachLine, toAppendTo);
        }
        toAppendTo.append(lineSeparator).append(eachLine);
        lineSeparator = "\n";
      }

      // Closes blocks still open after the last line; HeadingWikifier also inserts the table of
      // contents here.
      for (Iterator iterator = wikifiers.iterator(); iterator.hasNext();) {
        Wikifier wikifier = (Wikifier) iterator.next();
        wikifier.cleanup(toAppendTo);
      }

    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    return toAppendTo;
  }

  private void sortWikifiers() {
    if (needsSort) {
      Collections.sort(wikifiers);
    }
  }

  /**
   * The position argument is ignored. List items become "* " lines, heading ends gain a blank
   * line, all other tags are dropped, and runs of blank lines collapse to one. Without DOTALL, a
   * style block or comment is removed only within one line, and a greedy match removes everything
   * from the first <!-- to the last --> on that line.
   */
  public Object parseObject(String source, ParsePosition pos) {
    int bodyIndex = source.indexOf("<body>");
    if (bodyIndex != -1) {
      source = source.substring(bodyIndex);
    }

    source = source.replaceAll("\\s*<li>(.*?)</li>\\s*", "* $1\n");
    source = source.replaceAll("<style>.*</style>", "");
    source = source.replaceAll("<!--.*-->", "");
    source = source.replaceAll("</h([0-6])>", "</h$1>\n\n");
    source = source.replaceAll("<[^>]*>", "");
    source = source.replaceAll("\n\n\n+", "\n\n");

    return source;
  }

  public Object parseObject(String source) throws ParseException {
    return parseObject(source, null);
  }

  private abstract static class DefaultWikifier implements Wikifier {
    public void cleanup(StringBuffer toAppendTo) {
      // Nothing to clean up by default.
    }

    public int compareTo(Object o) {
      return getPriority() - ((Wikifier) o).getPriority();
    }
  }

  public static class PatternWikifier extends DefaultWikifier {
    private String startTemplate;
    private String endTemplate;
    private String startTag;
    private String endTag;

    public PatternWikifier(String startTemplate, String endTemplate, String startTag, String endTag) {
      this.startTemplate = startTemplate;
      this.endTemplate = endTemplate;
      this.startTag = startTag;
      this.endTag = endTag;
    }

    public String wikify(String line, StringBuffer toAppendTo) {
      return _wikifyFromIndex(line, 0);
    }

    /**
     * Recurses once per matched pair, resuming after each end delimiter. For "a **b** c **d",
     * start 2 and end 5 give "a <strong>b</strong>". The rest from index 7 has no closing **, so "
     * c **d" is returned unchanged.
     */
    private String _wikifyFromIndex(String line, int fromIndex) {
      int startIndex = line.indexOf(startTemplate, fromIndex);
      if (startIndex != -1) {
        int endIndex = line.indexOf(endTemplate, startIndex + startTemplate.length());
        if (endIndex != -1) {
          return line.substring(fromIndex, startIndex) + startTag
                  + line.substring(startIndex + startTemplate.length(), endIndex) + endTag
                  +
                  _wikifyFromIndex(line, endIndex + endTemplate.length());
        }
      }

      return fromIndex == 0 ? line : line.substring(fromIndex);
    }

    public int getPriority() {
      return 15;
    }
  }

  public static class HeadingWikifier extends DefaultWikifier {
    /**
     * Group 1 gives the level, capped at 6. Group 2 keeps any space before the closing run, so "==
     * Intro ==" yields the text "Intro " and the id "Intro".
     */
    private static Pattern headingMatch = Pattern.compile("^(=+)\\s*(.*[^=])\\s*=+$");
    private TOCEntry currentTocEntry;
    private boolean generateTOC;

    public HeadingWikifier(boolean generateTOC) {
      this.generateTOC = generateTOC;
    }

    public int getPriority() {
      return 9;
    }

    public String wikify(String line, StringBuffer toAppendTo) {
      Matcher m = headingMatch.matcher(line);
      if (m.matches()) {
        int headingType = Math.min(m.group(1).length(), 6);
        String headingText = m.group(2);
        // The heading text has already passed EscapeHtml. The section number is the entry id, and
        // real headings are numbered from 0.
        currentTocEntry = currentTocEntry.createRelatedEntry(headingType, headingText);
        line = "<h" + headingType + " id=\"" + headingText.replaceAll("\\W", "") + "\">" + headingText +
                "</h" + headingType + ">" +
                (generateTOC ? "<a name=\"section" + currentTocEntry.id + "\"></a>" : "");
      }
      return line;
    }

    /**
     * Climbs to the root and inserts a contents list only when nextId shows at least two real
     * headings. The list goes before the first <h1 to <h6 in the buffer, or at its start if there
     * is none. A fresh root is always left for the next run.
     */
    public void cleanup(StringBuffer toAppendTo) {
      if (generateTOC && currentTocEntry != null) {
        while (currentTocEntry.parent != null) {
          currentTocEntry = currentTocEntry.parent;
        }
        if (currentTocEntry.nextId > 1) {
          StringBuffer tocContents = new StringBuffer();
          tocContents.append("\n\n<div class=\"toc\"><h3>Contents</h3>\n");
          currentTocEntry.appendToBuffer(tocContents);
          tocContents.append("</div>\n\n");
          Matcher headingStart = Pattern.compile("<h[1-6]").matcher(toAppendTo);
          int insertIndex = headingStart.find() ? headingStart.start() : -1;
          if (insertIndex == -1) {
            insertIndex = 0;
          }
          toAppendTo.insert(insertIndex, tocContents.toString());
        }
        currentTocEntry.nextId = 0;
      }
      currentTocEntry = new TOCEntry(null, null, true);
    }

    /**
     * A tree of headings by level. A filler entry stands in for a skipped level and carries the
     * text of the heading that forced it.
     */
    public static class TOCEntry {
      private int nextId; // counted on the root entry of each table of contents
      private TOCEntry root;

      private int depth;
      private int id;
      private TOCEntry parent;
      private String text;
      private List children = new LinkedList();
      private boolean filler;

      /**
       * A filler takes the root's current nextId without incrementing it, so it shares its id with
       * the next real entry.
       */
      public TOCEntry(TOCEntry parent, String headingText, boolean isFiller) {
        this.parent = parent;
        if (parent == null) {
          depth = 0;
        } else {
          depth = parent.depth + 1;
          parent.children.add(this);
        }

        text = headingText;
        filler = isFiller;
        root = parent == null ? this : parent.root;
        id = root.nextId;
        if (!isFiller) {
          root.nextId++;
        }
      }

      /**
       * A filler is listed only when its parent has other children; otherwise its children go
       * straight into the parent's <ol>. The root prints only an <ol> around its children.
       */
      public void appendToBuffer(StringBuffer toAppendTo) {
        boolean visible = parent != null && (!filler || parent.children.size() > 1);
        if (visible) {
          toAppendTo.append("<li><a href=\"#section").append(id).append("\">").append(text).append("</a>");
        }
        if (!children.isEmpty()) {
          if (visible || parent == null) {
            toAppendTo.append("<ol>");
          }
          for (Iterator iterator = children.iterator(); iterator.hasNext();) {
            TOCEntry eachEntry = (TOCEntry) iterator.next();
            eachEntry.appendToBuffer(toAppendTo);
          }
          if (visible || parent == null) {
            toAppendTo.append("</ol>");
          }
        }
        if (visible) {
          toAppendTo.append("</li>");
        }
      }

      /**
       * Adds fillers down to depth-1, or climbs to the ancestor at depth-1, then attaches the new
       * entry there. After an h1, an h3 creates a depth-2 filler under the h1 and places the h3
       * below it. A later h1 climbs back to the root.
       */
      public TOCEntry createRelatedEntry(int depth, String headingText) {
        TOCEntry parent = this;
        while (parent.depth < depth - 1) {
          parent = new TOCEntry(parent, headingText, true);
        }

        while (parent.depth > depth - 1) {
          parent = parent.parent;
        }

        return new TOCEntry(parent, headingText, false);
      }

      public String toString() {
        return depth + "/" + id + ": " + text;
      }
    }
  }

  public static class HorizontalRuleWikifier extends DefaultWikifier {
    /**
     * The whole line must match; TrimWikifier has already removed surrounding spaces.
     */
    private static Pattern pattern = Pattern.compile("-----+");

    public String wikify(String line, StringBuffer toAppendTo) {
      if (pattern.matcher(line).matches()) {
        return "<hr></hr>";
      } else {
        return line;
      }
    }

    public int getPriority() {
      return 9;
    }
  }

  /**
   * A non-empty line not starting with < opens <p>. While a paragraph is open, an empty line or
   * one starting with < appends </p>. Running after headings, lists and rules means their output
   * starts with < and is never wrapped.
   */
  public static class ParagraphWikifier extends DefaultWikifier {
    private int mode;
    protected static final int PRIORITY = 10;
    private static final int MODE_DEFAULT = 0;
    private static final int MODE_PARAGRAPH = 1;

    public ParagraphWikifier() {
      mode = MODE_DEFAULT;
    }

    public int getPriority() {
      return PRIORITY;
    }

    public void cleanup(StringBuffer toAppendTo) {
      if (mode == MODE_PARAGRAPH) {
        toAppendTo.append("</p>");
        mode = MODE_DEFAULT;
      }
    }

    public String wikify(String line, StringBuffer toAppendTo) {
      switch (mode) {
        case MODE_DEFAULT:
          if (line.length() > 0 && line.charAt(0) != '<') {
            line = "<p>" + line;
            mode = MODE_PARAGRAPH;
          }
          break;

        case MODE_PARAGRAPH:
          if (line.length() == 0 || line.charAt(0) == '<') {
            toAppendTo.append("</p>");
            mode = MODE_DEFAULT;
          }
          break;
      }
      return line;
    }
  }

  public static class ListWikifier extends DefaultWikifier {
    private static Pattern pattern = Pattern.compile("^([*#]+)\\s*(.*)$");
    /**
     * Holds "ul" or "ol" for each open nesting level, so its size is the current depth.
     */
    Stack stack = new Stack();

    public void cleanup(StringBuffer toAppendTo) {
      if (stack.isEmpty()) {
        return;
      }

      while (!stack.isEmpty()) {
        closeList(toAppendTo);
      }
    }

    public int getPriority() {
      return 5;
    }

    /**
     * For "* a", "** b", "* c", this opens <ul><li>a, then <ul><li>b. It then appends
     * </li></ul></li> and returns <li>c. A non-list line has depth 0 and closes every open list.
     */
    public String wikify(String line, StringBuffer toAppendTo) {
      Matcher m = pattern.matcher(line);
      int currentDepth = stack.size();
      int newDepth = 0;
      if (m.matches()) {
        newDepth = m.group(1).length();
        line = m.group(2);
      }

      if (newDepth < currentDepth) { // close off list
        for (int closures = currentDepth - newDepth; closures > 0; closures--) {
          closeList(toAppendTo);
        }
        if (newDepth > 0) {
          toAppendTo.append("</li>");
          line = "<li>" + line;
        }

      } else if (newDepth > currentDepth) { // open a sub-list for each new level
        String opening = "";
        while (stack.size() < newDepth) {
          // Reached only after a match. The marker at each new level picks ol for # and ul for *.
          // At an unchanged depth the existing type is kept.
          String listType = m.group(1).charAt(stack.size()) == '#' ? "ol" : "ul";
          stack.push(listType);
          opening += "<" + listType + "><li>";
        }
        line = opening + line;

      } else if (currentDepth > 0) { // continue a list
        toAppendTo.append("</li>");
        line = "<li>" + line;
      }

      return line;
    }

    private void closeList(StringBuffer toAppendTo) {
      toAppendTo.append("</li></").append(stack.pop()).append(">");
    }
  }

  /**
   * Escapes HTML special characters and any tags that are not in the allowed set or that carry an event handler or a
   * link to a scheme other than http, https, ftp and mailto.
   */
  public static class EscapeHtml extends DefaultWikifier {
    Set allowedTags;
    public static final Pattern ESCAPE_HTML_PATTERN = Pattern.compile("<(/?)([a-zA-Z1-6]+)([^>]*)>");
    /**
     * Accepts &quot; as well as quote characters, because wikify runs escapeHtml first;
     * PreWikifier applies the pattern to raw text.
     */
    public static final Pattern UNSAFE_ATTRIBUTE_PATTERN = Pattern.compile("(?i)[\\s/;'\"](?:on[a-z]+\\s*="
            + "|href\\s*=\\s*(?:&quot;|['\"])?[\\x00-\\x20]*(?!(?:https?|ftp|mailto):)[a-z][\\w+.\\-\\t]*:)");

    public EscapeHtml() {
      allowedTags = new HashSet();
    }

    public Set getAllowedTags() {
      return allowedTags;
    }

    public EscapeHtml(Set allowedTags) {
      if (allowedTags == null) {
        throw new IllegalArgumentException("allowedTags must not be null.");
      }
      this.allowedTags = allowedTags;
    }

    /**
     * For <a href="javascript:x">, the href check matches and the tag becomes &lt;a
     * href=&quot;javascript:x&quot;&gt;. An allowed, clean tag gets its quotes back.
     */
    public String wikify(String line, StringBuffer toAppendTo) {
      String result = escapeHtml(line);
      result = escapeNonAllowedHtmlTags(result);
      return result;
    }

    private String escapeNonAllowedHtmlTags(String line) {
      Matcher m = ESCAPE_HTML_PATTERN.matcher(line);
      StringBuffer buffer = new StringBuffer((int) (line.length() * 1.1));
      while (m.find()) {
        String slash = m.group(1);
        String tag = m.group(2);
        String attrs = m.group(3);
        String replacement = m.group(0);
        if (!allowedTags.contains(tag.toLowerCase()) || UNSAFE_ATTRIBUTE_PATTERN.matcher(attrs).find()) {
          replacement = "&lt;" + slash + tag + attrs + "&gt;";
        } else {
          replacement = replacement.replaceAll("&quot;", "\"");
        }

        // quoteReplacement stops $ and backslash in the text from being read as group references.
        m.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
      }
      m.appendTail(buffer);
      line = buffer.toString();
      return line;
    }

    public int getPriority() {
      return 1;
    }
  }

  public static class Linkifier extends DefaultWikifier {
    /**
     * Group 1 needs a character other than " or > before the URL, so URLs already inside
     * href="..." or used as link text are skipped. The last character cannot be ), a period or
     * whitespace.
     */
    static Pattern pattern = Pattern.compile("([^\">])(https?://[^\\s]+[^\\s\\)\\.])");

    public String wikify(String line, StringBuffer toAppendTo) {
      // The added space gives a URL at the start of the line a preceding character; trim removes
      // it.
      line = pattern.matcher(" " + line).replaceAll("$1<a href=\"$2\">$2</a>").trim();
      return line;
    }

    public int getPriority() {
      return 11;
    }
  }

  public static class DefinitionListWikifier extends DefaultWikifier {
    boolean isInList;
    /**
     * The term runs up to the first colon and keeps trailing spaces: "; Cat : animal" gives
     * <dt>Cat </dt><dd>animal</dd>.
     */
    Pattern pattern = Pattern.compile(";\\s*([^:]+)\\s*:\\s*(.*)");

    /**
     * Consecutive matching lines share one <dl>; the first line that does not match appends </dl>.
     */
    public String wikify(String line, StringBuffer toAppendTo) {
      Matcher m = pattern.matcher(line);
      if (m.lookingAt()) {
        String listStarter = isInList ? "" : "<dl>";
        line = listStarter + "<dt>" + m.group(1) + "</dt><dd>" + m.group(2) + "</dd>";
        isInList = true;
      } else {
        cleanup(toAppendTo);
      }

      return line;
    }

    public void cleanup(StringBuffer toAppendTo) {
      if (isInList) {
        toAppendTo.append("</dl>");
        isInList = false;
      }
    }

    public int getPriority() {
      return 5;
    }
  }

  /**
   * Runs first on each line. It keeps block content away from the other stages by returning an
   * empty line and copying the escaped text straight into the buffer.
   */
  public static class PreWikifier extends DefaultWikifier {
    private boolean isActive;
    private String openingLine;

    public void cleanup(StringBuffer toAppendTo) {
      if (isActive) {
        appendOpeningLine(toAppendTo);
        toAppendTo.append("</pre>");
        isActive = false;
      }
    }

    private void appendOpeningLine(StringBuffer toAppendTo) {
      if (openingLine != null) {
        toAppendTo.append(openingLine).append("\n");
        openingLine = null;
      }
    }

    /**
     * The opening line is held back until the next line or the close. Closing tags that later
     * stages append while this line passes as empty, such as a paragraph's </p>, therefore land
     * before <pre>. An opening tag with an unsafe attribute becomes a bare <pre>.
     */
    public String wikify(String line, StringBuffer toAppendTo) {
      if (line.startsWith("<pre") || line.startsWith("<PRE")) {
        isActive = true;
        int tagEnd = line.indexOf('>') < 0 ? line.length() : line.indexOf('>') + 1;
        String tag = line.substring(0, tagEnd);
        openingLine = (EscapeHtml.UNSAFE_ATTRIBUTE_PATTERN.matcher(tag).find() ? "<pre>" : tag)
                + escapeHtml(line.substring(tagEnd)).replace("<", "&lt;").replace(">", "&gt;");
        return "";

      } else if (line.startsWith("</pre>") || line.startsWith("</PRE>")) {
        cleanup(toAppendTo);
        return "";

      } else if (isActive) {
        appendOpeningLine(toAppendTo);
        // No newline is added here; format appends one as the separator for the empty line
        // returned.
        toAppendTo.append(escapeHtml(line).replace("<", "&lt;").replace(">", "&gt;"));
        return "";

      } else {
        return line;
      }
    }

    public int getPriority() {
      return 0;
    }
  }

  public void addWikifier(Wikifier wikifier) {
    this.wikifiers.add(wikifier);
    needsSort = true;
  }

  /**
   * Named entities replace &, " and the four curly quotes, so an existing entity such as &lt;
   * becomes &amp;lt;. The replacements hold no $ or backslash and need no quoting.
   */
  public static String escapeHtml(String line) {
    Matcher m = HTML_SPECIAL_CHARS.matcher(line);
    StringBuffer buffer = new StringBuffer((int) (line.length() * 1.1));
    while (m.find()) {
      char c = m.group().charAt(0);
      String replacement = "&#" + (int) c + ";";
      if (c == '"') {
        replacement = "&quot;";
      } else if (c == '&') {
        replacement = "&amp;";
      } else if (c == '“') {
        replacement = "&ldquo;";
      } else if (c == '”') {
        replacement = "&rdquo;";
      } else if (c == '‘') {
        replacement = "&lsquo;";
      } else if (c == '’') {
        replacement = "&rsquo;";
      }

      m.appendReplacement(buffer, replacement);
    }

    m.appendTail(buffer);
    line = buffer.toString();
    return line;
  }

  /**
   * Runs after EscapeHtml because it was added later with the same priority. Removing leading
   * space lets later stages find markers such as * or = at the start of the line.
   */
  public static class TrimWikifier extends DefaultWikifier {
    public String wikify(String line, StringBuffer toAppendTo) {
      return line.trim();
    }

    public int getPriority() {
      return 1;
    }
  }

  public static class BracketImageWikifier extends DefaultWikifier {
    private static final int PRIORITY = 7;

    public int getPriority() {
      return PRIORITY;
    }

    /**
     * "[pic.png A cat]" becomes <img alt="A cat" src="pic.png"/>, and the extension test ignores
     * case. Priority 7 lets this stage claim image brackets before BracketHyperlinkWikifier.
     */
    static Pattern pattern = Pattern.compile("\\[([\\S]+\\.(?:jpg|gif|png))\\s*([^\\]]*)\\]", Pattern.CASE_INSENSITIVE);

    public String wikify(String line, StringBuffer toAppendTo) {
      line = pattern.matcher(line).replaceAll("<img alt=\"$2\" src=\"$1\"/>");
      return line;
    }
  }

  public static class BracketHyperlinkWikifier extends DefaultWikifier {
    /**
     * The lookahead rejects a target that starts with a scheme word and colon other than http,
     * https, ftp or mailto, so "[note: x]" stays text.
     */
    private static Pattern pattern = Pattern.compile("\\[(?![\\x00-\\x20]*(?!(?i:https?|ftp|mailto):)[a-zA-Z][\\w+.-]*:)([^\\s\\]]+)\\s*([^\\]]*)\\]");

    public int getPriority() {
      return 8;
    }

    /*
     * [url] links with the url as its text; [url label text] links with the label text. A url with a scheme other than
     * http, https, ftp and mailto stays text.
     */
    public String wikify(String line, StringBuffer toAppendTo) {
      // Rescans the new string after each replacement: "[page Read more]" becomes <a
      // href="page">Read more</a>, and an empty label falls back to the target.
      Matcher matcher = pattern.matcher(line);
      while (matcher.find()) {
        String linkText = matcher.group(2);
        if (linkText == null || linkText.length() == 0) {
          linkText = matcher.group(1);
        }
        line = matcher.replaceFirst("<a href=\"$1\">" + Matcher.quoteReplacement(linkText) + "</a>");
        matcher.reset(line);
      }
      return line;
    }
  }

  /**
   * Only code, div and span may be typed directly. Links, images and headings still come from wiki
   * syntax because those stages run after escaping.
   */
  public static WikiFormat getCreoleInstance(boolean generateTableOfContents) {
    return new WikiFormat(
            new String[]{
                    "code",
                    "div",
                    "span"
            },
            generateTableOfContents
    );
  }
}
