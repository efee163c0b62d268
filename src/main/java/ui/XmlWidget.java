/*
 * Abstract base for widgets built from compact XML tags, with shared helpers for blending colours,
 * wrapping text and drawing a text box. parseWidget and load each read one root element with a
 * KXmlParser and hand the parser to readAttributes, which subclasses override to fill their
 * fields. Both require the document to end right after that element. Widgets form a tree through
 * parent links: getRoot climbs to the topmost ancestor, and findDescendant delegates upward unless
 * a subclass overrides it. Most event and paint methods are empty hooks for subclasses.
 */
package ui;

import app.ui.Graphics;
import app.ui.UiFont;
import org.kxml2.io.KXmlParser;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlWidget {
    public static byte layoutVersion = 3;
    /**
     * Five tables of RGB colour values, filled once in the static initializer below.
     */
    public static final int[][] palettes;

    static {
        int[][] iArr = new int[5][];
        iArr[0] = new int[]{10512063, 6829475, 9782440, 15920039, 9920186, 7552936, 11493868, 3147832, 0, 13500897, 12539291, 5177411, 13476352, 16711541, 3679745, 13352183, 10512063, 6829475, 9782440, 7938978, 3411244, 8612215, 13352183, 13352183, 15309567, 9066682, 15309567, 15309567, 9066682, 6829475, 6829475, 10512063, 6829475, 6829475, 8612215, 15007615, 10011392, 15309567};
        iArr[1] = new int[]{12752711, 6898471, 11567417, 15855014, 11700033, 7556394, 11045975, 5846820, 2424832, 16747520, 16753924, 6952704, 13476352, 16711541, 3679745, 16306811, 12752711, 6898471, 11567417, 9790787, 6371893, 8613906, 16306811, 16306811, 13869362, 9463589, 13869362, 13869362, 9463589, 6898471, 6898471, 12752711, 6898471, 6898471, 8613906, 16774271, 13943808, 13869362};
        iArr[2] = new int[]{4685013, 2241397, 5073055, 15789221, 4090300, 2572676, 3766967, 11617, 466746, 3970283, 5607615, 206156, 13476352, 16711541, 3679745, 10273791, 4685013, 2241397, 5073055, 4085410, 2766192, 2844079, 10273791, 10273791, 6855165, 4482261, 6855165, 6855165, 4482261, 2241397, 2241397, 4685013, 2241397, 2241397, 2844079, 16449283, 16764730, 6855165};
        iArr[3] = new int[]{7697781, 4605510, 4473924, 15723687, 7697781, 4605510, 5723735, 2434841, 2236962, 4605510, 8424596, 16763199, 13476352, 16711541, 3679745, 9800057, 7697781, 4605510, 4473924, 7041902, 1251092, 6905935, 10263708, 10263708, 9473678, 6447714, 9473678, 9473678, 6447714, 4605510, 4605510, 7697781, 4605510, 4605510, 6905935, 11723263, 3385562, 9473678};
        iArr[4] = new int[]{13051685, 5706772, 5706772, 16777215, 13051685, 5706772, 9839909, 6115133, 0, 14992896, 13553358, 16753944, 13476352, 16711541, 3679745, 15456512, 12890439, 8680046, 10521949, 6963763, 6180160, 8876052, 15456512, 16770388, 14331970, 10648366, 12890440, 13208105, 6511127, 8217426, 6963763, 12890695, 8680046, 8152146, 8876052, 16774271, 13943808, 15122270};
        palettes = iArr;
    }

    short[][] hitRects;
    public short x = Short.MIN_VALUE;
    public short y = Short.MIN_VALUE;
    public short width = Short.MIN_VALUE;
    public short height = Short.MIN_VALUE;
    short cornerX = Short.MIN_VALUE;
    short innerTop = Short.MIN_VALUE;
    short spanX = Short.MIN_VALUE;
    short spanY = Short.MIN_VALUE;
    boolean visible = true;
    String name = null;
    XmlWidget parent = null;
    public byte itemId = (byte) -1;
    String text = null;
    public String userKey1Script;
    public String userKey2Script;
    public String tooltip = null;
    public boolean selected = false;
    /**
     * Default inner spacing of 2 pixels on each axis.
     */
    short paddingX = (short)2;
    short paddingY = (short)2;
    public int backgroundColor = -1;
    public byte userKey1 = (byte) -1;
    public byte userKey2 = (byte) -1;

    /**
     * Interpolates each channel linearly by factor/total, using integer division, and drops any
     * alpha bits. Blending 0x000000 toward 0xFF0000 with factor 1 and total 4 gives red 255*1/4 =
     * 63, so the result is 0x3F0000. total may be zero only when factor is zero or equal to it,
     * because both of those cases return before the division.
     */
    public static int blendColor(int color1, int color2, int factor, int total) {
        if (factor == 0) {
            return color1;
        }
        if (factor == total) {
            return color2;
        }
        int r1 = (color1 >> 16) & 255;
        int g1 = (color1 >> 8) & 255;
        int b1 = color1 & 255;
        int r2 = (color2 >> 16) & 255;
        int g2 = (color2 >> 8) & 255;
        int b2 = color2 & 255;
        r1 += (r2 - r1) * factor / total;
        if (r1 > 255) {
            r1 = 255;
        } else if (r1 < 0) {
            r1 = 0;
        }
        g1 += (g2 - g1) * factor / total;
        if (g1 > 255) {
            g1 = 255;
        } else if (g1 < 0) {
            g1 = 0;
        }
        b1 += (b2 - b1) * factor / total;
        if (b1 > 255) {
            b1 = 255;
        }
        return ((r1 << 16) | (g1 << 8)) | b1;
    }

    /**
     * Returns the end of the next breakable unit starting at index. A wide character is a unit on
     * its own. Otherwise the end is just past the next space, or the string length, cut short
     * before the first wide character found. For "ab cd" at index 0 the space is at 2, so it
     * returns 3. A leading space at index 0 is skipped by the do-while loop.
     */
    private static int nextWordBreak(String str, int index) {
        if (isWideChar(str.charAt(index))) {
            return index + 1;
        }
        int end;
        do {
            end = str.indexOf(' ', index);
            if (end == 0) {
                index++;
            }
        } while (end == 0);
        if (end == -1) {
            end = str.length();
        } else {
            end++;
        }
        for (int i = index + 1; i < end; i++) {
            if (isWideChar(str.charAt(i))) {
                return i;
            }
        }
        return end;
    }

    /**
     * The root tag selects the widget class. An unknown tag makes readAttributes throw, and the
     * method returns null. Any exception is printed, and the stream is closed in either case.
     */
    public static XmlWidget parseWidget(InputStream inStream, BaseGameCanvas canvas, GameListener listener) {
        XmlWidget widget = null;
        try {
            KXmlParser parser = new KXmlParser();
            parser.setInput(inStream, "UTF-8");
            parser.next();
            String tag = parser.getName();
            if ("form".equals(tag)) {
                widget = new MenuForm(canvas, listener);
            } else if ("tb".equals(tag)) {
                widget = new Table(null);
            } else if ("tr".equals(tag)) {
                widget = new Row(null);
            } else if ("td".equals(tag)) {
                widget = new Cell(null);
            } else if ("a".equals(tag)) {
                widget = new MenuElement(null);
            } else if ("i".equals(tag)) {
                widget = new InputField(null);
            } else {
                widget = null;
            }
            widget.readAttributes(parser);
            parser.next();
            // Requiring END_DOCUMENT right after one next() means readAttributes must leave the
            // parser on the root element's end tag.
            parser.require(KXmlParser.END_DOCUMENT, null, null);
            inStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                inStream.close();
            } catch (Exception ex) {
            }
        }
        return widget;
    }

    /**
     * Line i is drawn at y + 2 + i * Config.lineHeight, inset 2 pixels from the left edge.
     */
    public static void drawTextBox(Graphics g, String[] lines, int width, int height, int x, int y) {
        g.setColor(16765031);
        g.fillRoundRect(x, y, width, height, 8, 8);
        g.setColor(0);
        g.drawRoundRect(x, y, width, height, 10, 10);
        g.setColor(16765031);
        g.setColor(349796);
        int len = lines.length;
        for (int i = 0; i < len; i++) {
            g.drawString(lines[i], x + 2, (Config.lineHeight * i) + (y + 2), 20);
        }
    }

    /**
     * Advances until the parser sits on an END_TAG named closeTag and leaves it there without
     * consuming it. A nested element with the same name ends the scan at its own end tag.
     */
    public static void skipToEndTag(KXmlParser parser, String closeTag) throws IOException, XmlPullParserException {
        while (true) {
            if (!(closeTag.equals(parser.getName()) && parser.getEventType() == KXmlParser.END_TAG)) {
                parser.next();
            } else {
                return;
            }
        }
    }

    // CJK and full-width characters, after which a line may break
    private static boolean isWideChar(int charCode) {
        return (charCode >= 11904 && charCode < 44032) || ((charCode >= 63744 && charCode < 64256) || (charCode >= 65280 && charCode < 65504));
    }

    /**
     * Wraps greedily. Null or empty input gives a single empty line. Given "aa bb cc" and a width
     * that fits "aa bb" but not "aa bb cc", the units "aa" and "aa bb" fit, adding "cc" overflows,
     * so the loop emits "aa bb" and restarts at "cc", giving ["aa bb", "cc"].
     */
    public static String[] wrapText(String str, int maxWidth, UiFont font) {
        if (str == null || "".equals(str)) {
            return new String[]{""};
        }
        Vector lineBuff = new Vector();
        int start = 0;
        int len = str.length();
        String prevLine = null;
        while (true) {
            // a backtick forces a line break
            int ampPos = str.indexOf('`', start);
            int scanPos = start;
            int breakPos;
            String line;
            while (true) {
                breakPos = nextWordBreak(str, scanPos);
                if (ampPos >= 0) {
                    if (ampPos < breakPos) {
                        breakPos = ampPos;
                    }
                }
                line = str.substring(start, breakPos).trim();
                // When an added unit overflows, the loop falls back to the previous accumulated
                // line and the next line starts at that unit.
                if (font.stringWidth(line) > maxWidth) {
                    if (scanPos == start) {
                        // a single word is too wide: cut it at the longest prefix that fits
                        for (int charCount = line.length() - 1; charCount > 0; charCount--) {
                            String partial = line.substring(0, charCount);
                            // The prefix must be strictly narrower than maxWidth. If no prefix of
                            // one character or more qualifies, the whole word is kept as its own
                            // line.
                            if (font.stringWidth(partial) < maxWidth) {
                                breakPos = scanPos + charCount;
                                line = partial;
                                break;
                            }
                        }
                        break;
                    }
                    breakPos = scanPos;
                    line = prevLine;
                    break;
                }
                // The backtick itself is skipped, so it never appears in the output.
                if (breakPos == ampPos) {
                    breakPos++;
                    break;
                }
                if (breakPos >= len) {
                    break;
                }
                scanPos = breakPos;
                prevLine = line;
            }
            lineBuff.addElement(line);
            if (breakPos >= len) {
                String[] result = new String[lineBuff.size()];
                lineBuff.copyInto(result);
                return result;
            }
            prevLine = line;
            start = breakPos;
        }
    }

    public abstract Config paintInto(Graphics graphics, Config config);

    /**
     * By default the search is delegated to the parent; at a root that does not override this, it
     * returns null.
     */
    public XmlWidget findDescendant(XmlWidget widget, byte depth) {
        return this.parent != null ? this.parent.findDescendant(widget, depth) : null;
    }

    public void readAttributes(KXmlParser xmlParser) throws IOException, XmlPullParserException {
    }

    /**
     * Requires the root tag to be named str and readAttributes to stop on its end tag. The stream
     * is closed only when parsing succeeds.
     */
    public final void load(InputStream inputStream, String str) throws IOException, XmlPullParserException {
        KXmlParser kXmlParser = new KXmlParser();
        kXmlParser.setInput(inputStream, "UTF-8");
        kXmlParser.next();
        kXmlParser.require(KXmlParser.START_TAG, null, str);
        readAttributes(kXmlParser);
        kXmlParser.require(KXmlParser.END_TAG, null, str);
        kXmlParser.next();
        kXmlParser.require(KXmlParser.END_DOCUMENT, null, null);
        inputStream.close();
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isPressable() {
        return false;
    }

    public boolean containsPoint(int i, int i2) {
        return false;
    }

    public void handleKeys() {
    }

    public void setPicIndex(int id) {
    }

    public void handlePointer(int i, int i2) {
    }

    public final void readName(KXmlParser xmlParser) {
        this.name = xmlParser.getAttributeValue(null, "nm");
    }

    public void pointerRelease(int i, int i2) {
    }

    public void onKey(int i) {
    }

    public final void setText(String str) {
        this.text = str;
    }

    public XmlWidget findByName(String str) {
        // Matches only this widget's own name, and a widget with a null name never matches.
        return (this.name == null || !this.name.equals(str)) ? null : this;
    }

    public void drag(int i) {
    }

    public int getTypeId() {
        return -1;
    }

    public void onHide() {
    }

    /**
     * Casts the topmost ancestor to MenuForm, so a tree whose root is any other widget type throws
     * ClassCastException.
     */
    public final MenuForm getRoot() {
        XmlWidget widget = this;
        while (widget.parent != null) {
            widget = widget.parent;
        }
        return (MenuForm) widget;
    }

    public final String getText() {
        return this.text;
    }

    public final String getName() {
        return this.name;
    }
}
