package ui;

import app.ui.Graphics;
import app.ui.UiFont;

/**
 * The form font with its metrics (static), and the paint cursor that paintInto passes down the
 * widget tree (instance): the flow position, the height of the current row and the visible band.
 */
public final class Config {
    public static UiFont defaultFont = UiFont.getDefaultFont();
    /**
     * The chat lines are drawn with defaultFont, so they are measured with the same font.
     */
    public static UiFont chatFont = defaultFont;
    public static UiFont font;
    public static int fontHeight;
    /**
     * The height of one text line: the font height plus 2 px, for example 14 for a 12 px font.
     */
    public static byte lineHeight;
    public static int charWidth;
    public static int wideCharWidth;

    static {
        setFont(null, defaultFont);
    }

    public short x;
    public short y;
    public short rowHeight;
    public int viewTop;
    public int viewHeight;
    public UiPainter uiPainter;

    public static UiFont getFont() {
        return font;
    }

    /**
     * Makes f the current font, and the font of g when g is not null. The metrics follow it.
     */
    public static void setFont(Graphics g, UiFont f) {
        font = f;
        if (g != null) {
            g.setFont(f);
        }
        fontHeight = f.getHeight();
        lineHeight = (byte) (fontHeight + 2);
        // The widest common glyph bounds one character in the layout.
        charWidth = f.charWidth('W');
        wideCharWidth = charWidth;
    }

    /**
     * True while some part of the current row lies in the visible band.
     */
    public boolean isInView() {
        return y + rowHeight >= viewTop && y <= viewTop + viewHeight;
    }
}
