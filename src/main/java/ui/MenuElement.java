/*
 * Lays out, paints and runs one menu item read from an XML "a" element, made of an optional sprite
 * or formula picture, an optional cached picture and optional text. readAttributes fills the
 * fields from the tag's attributes and body. paintInto runs on each paint with a shared Config
 * cursor: it resets bounds from the parent, places each part at the cursor, advances the cursor
 * for the next sibling, and rebuilds hitRects. containsPoint tests those rectangles, and
 * handleKeys or handlePointer call execute, which builds a command string from the command, the
 * InputField values under the root form and the form's pendingArg, then opens a child form,
 * returns a value to the parent form or sends an event. Sizes, button boxes and hit rectangles
 * therefore always come from the latest paint.
 */
package ui;

import app.download.MainCanvas;
import app.ui.Graphics;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;
import java.io.IOException;
import java.util.Vector;
import ui.value.TextValue;

/**
 * Fields fall into three groups: values parsed once in readAttributes, layout results rewritten on
 * every paint (textWidth, textHeight, scrollX, iconOffset, frame and the inherited hitRects), and
 * the commands used by execute.
 */
public final class MenuElement extends XmlWidget {
    /**
     * Key into UiPainter.imageCache; when set, paintInto lays out and draws the cached picture
     * after any sprite, and onHide removes that cache entry.
     */
    public String picKey;
    /**
     * Badge value drawn at the parent Cell's top-left corner when above 0; setNumber truncates to
     * a byte, so 200 becomes -56 and shows no badge.
     */
    public byte number;
    /**
     * Style from the type attribute: 0 plain (default), 1 menu, 2 cell, 3 but, 4 chat, 5 undln, 6
     * rim; the paint steps branch on it.
     */
    public byte kind;
    /**
     * Counts paints and wraps from 127 back to 0, so it stays in 0..126; frame % 2 alternates
     * focus outlines and frame / 2 drives the two- and three-step animations.
     */
    private byte frame;
    /**
     * 0 flows text character by character, 1 (pl="min") wraps and centres text beside the sprite,
     * 2 (pl="s") keeps one line that is centred or scrolls.
     */
    public byte placement;
    /**
     * First character of the hk attribute, prepended to the body text; '\0' means none.
     */
    public char hotKey;
    /**
     * Text colour; it defaults to palette entry 3, and while it still equals that entry an item
     * with a command is drawn in palette entry 11 instead.
     */
    int color;
    /**
     * Seeds the string built by execute; while it is null the item is not pressable.
     */
    public String command;
    public String onClickCommand;
    public String onShowCommand;
    public String onFinishCommand;
    /**
     * Compared with "showFight" before every formula measure or draw to decide the 10000 flag on
     * the second-to-last formula entry.
     */
    public String value;
    /**
     * Picture codes from the eq attribute, always at least two entries; when non-null they replace
     * the picIndex sprite for sizing and drawing, and entry length-2 carries an extra 10000 while
     * value is "showFight".
     */
    short[] formula;
    /**
     * Sprite index, -1 for none; execute treats 10000 and 10010 specially.
     */
    short picIndex;
    short padding;
    /**
     * Size of the kind 3 or kind 6 box around the text, stored during one paint and used for the
     * box drawn in the next.
     */
    short textWidth;
    short textHeight;
    /**
     * Width of the word after the current space in the main text pass; 0 when the current
     * character is not a space.
     */
    private int nextWordWidth;
    /**
     * Horizontal offset of scrolling text in placement 2, starting at 0.
     */
    private short scrollX;
    /**
     * Frame drawn over the cached picture; -1 means no cover.
     */
    public byte coverId;
    /**
     * When non-null, paintInto draws nothing and leaves hitRects as they were.
     */
    public String deleteCommand;
    /**
     * Half the estimated width of the first wrapped line plus 3, set in placement 1; a focused
     * kind 1 item places its marker this far left of its centre.
     */
    private int iconOffset;
    /**
     * A value of 2 closes the root form at the end of a paint.
     */
    private byte pendingRefresh;
    /**
     * From the btn attribute; "lr" makes kind 3 and kind 6 boxes take the full width even for a
     * single row of text.
     */
    String buttonGroup;
    /**
     * From the flash attribute; "ff" hides the item on paints where MainCanvas.frameCounter % 3 is
     * 0, "fs" where frameCounter % 5 is 0.
     */
    String flashMode;

    /**
     * Gives the fields neutral defaults: no badge, kind 0, flow placement, no cover, no hot key,
     * no commands or formula and no sprite. The colour comes from the palette of the layoutVersion
     * current at construction time. Bounds are not set here; paintInto derives them from
     * parentWidget on each paint.
     */
    public MenuElement(final XmlWidget parentWidget) {
        super();
        this.number = 0;
        this.kind = 0;
        this.placement = 0;
        this.coverId = -1;
        this.hotKey = '\0';
        this.color = XmlWidget.palettes[XmlWidget.layoutVersion][3];
        this.command = null;
        this.onClickCommand = null;
        this.onShowCommand = null;
        this.onFinishCommand = null;
        this.value = null;
        this.formula = null;
        this.picIndex = -1;
        this.padding = 0;
        this.textWidth = 0;
        this.textHeight = 0;
        this.nextWordWidth = 0;
        this.parent = parentWidget;
    }

    /**
     * Width of the picture part: the sprite width for picIndex, or the measured formula width.
     * Before measuring it rewrites formula entry length-2: % 10000 strips any flag, then 10000 is
     * added back only when value is "showFight". For example 10307 becomes 307 with value null and
     * stays 10307 with "showFight", so the flag follows setValue changes. drawPicture and
     * itemHeight repeat the same rewrite.
     */
    private int itemWidth(final Config itemData) {
        int n;
        if (this.formula == null) {
            n = itemData.uiPainter.getSpriteWidth(this.picIndex);
        } else {
            this.formula[this.formula.length - 2] %= 10000;
            if (this.value != null && this.value.equals("showFight")) {
                this.formula[this.formula.length - 2] += 10000;
            }
            n = itemData.uiPainter.measureWidth(this.formula);
        }
        return n;
    }

    // Width of the characters after position i, up to and including the next space.
    private static int measureNextWord(final String s, int i) {
        // Starts at i + 1 and includes the closing space in the sum. For "go to it" with i at the
        // space after "go", it adds the widths of 't', 'o' and ' '. At the last character it
        // returns 0, and with no later space it sums to the end of the string.
        int n = 0;
        while (++i < s.length()) {
            n += Config.font.charWidth(s.charAt(i));
            if (s.charAt(i) == ' ') {
                break;
            }
        }
        return n;
    }

    /**
     * Places and draws the sprite or formula picture at the cursor in itemData, and does nothing
     * when picIndex is negative. It adds one hit rectangle to vector, raises rowHeight to the
     * picture height, draws only while the cursor is in view, and moves the cursor right by the
     * picture width plus 2. It returns the same itemData it was given.
     */
    private Config layoutItem(final Graphics graphics, final Config itemData, final Vector vector) {
        final boolean focused = this.getRoot().getFocused() == this;
        if (this.picIndex >= 0) {
            if (this.parent instanceof Cell) {
                // A Cell with widthUnit 1 and no text centres the picture: with cornerX 10, spanX
                // 100 and picture width 20, x becomes 10 + 50 - 10 = 50. Vertical centring is
                // skipped when the parent spanY is -32768.
                if (((Cell)this.parent).widthUnit == 1 && this.text == null) {
                    itemData.x = (short)(this.cornerX + (this.spanX >> 1) - (this.itemWidth(itemData) >> 1));
                    if (this.parent.spanY != -32768) {
                        itemData.y = (short)(this.innerTop + (this.parent.spanY >> 1) - (this.itemHeight(itemData) >> 1));
                    }
                } else if (itemData.x + this.itemWidth(itemData) > this.cornerX + this.spanX) {
                    itemData.y += itemData.rowHeight;
                    itemData.x = (short)this.cornerX;
                }
                // Inside a Cell the hit rectangle has the cell's width and height, starting at the
                // picture's position.
                vector.addElement(new short[] { itemData.x, itemData.y, (short)(itemData.x + this.parent.spanX), (short)(itemData.y + this.parent.spanY) });
            } else {
                if (itemData.x + this.itemWidth(itemData) > this.cornerX + this.spanX) {
                    itemData.y += itemData.rowHeight;
                    itemData.x = (short)this.cornerX;
                }
                // Outside a Cell the hit rectangle matches the picture size.
                vector.addElement(new short[] { itemData.x, itemData.y, (short)(itemData.x + this.itemWidth(itemData)), (short)(itemData.y + this.itemHeight(itemData)) });
            }
            // rowHeight tracks the tallest part on the current row, so the next wrap moves down
            // past it.
            if (itemData.rowHeight < this.itemHeight(itemData)) {
                itemData.rowHeight = (short)this.itemHeight(itemData);
            }
            if (itemData.isInView()) {
                // Kinds 0 and 3 draw the picture with a blinking focus rectangle, kind 1 draws
                // only an animated marker when focused, kind 4 always animates between picIndex
                // and picIndex + 1, and kind 2 fills the cell behind the picture when focused.
                if (this.kind == 0) {
                    // "ff" blinks fast, "fs" blinks slowly; otherwise always drawn
                    boolean shown;
                    if (this.flashMode != null && this.flashMode.equals("ff")) {
                        shown = (MainCanvas.frameCounter % 3 > 0);
                    }
                    else {
                        shown = (this.flashMode == null || !this.flashMode.equals("fs") || MainCanvas.frameCounter % 5 > 0);
                    }
                    if (shown) {
                        this.drawPicture(graphics, itemData, itemData.x, itemData.y);
                    }
                    // The focus outline switches each paint between one pixel outside the picture
                    // and its exact bounds.
                    if (focused) {
                        graphics.setColor(65280);
                        if (this.frame % 2 == 0) {
                            graphics.drawRect(itemData.x - 1, itemData.y - 1, this.itemWidth(itemData) + 2, this.itemHeight(itemData) + 2);
                        }
                        else {
                            graphics.drawRect(itemData.x, itemData.y, this.itemWidth(itemData), this.itemHeight(itemData));
                        }
                    }
                }
                else if (this.kind == 1) {
                    if (focused) {
                        if (this.iconOffset > 0) {
                            // Marker frames 151 to 153 cycle every two paints; frame 5 gives 5 / 2
                            // % 3 = 2, so frame 153. With iconOffset above 0 the marker sits
                            // iconOffset left of the item's centre, otherwise at the cursor.
                            itemData.uiPainter.drawFrame(graphics, 151 + this.frame / 2 % 3, itemData.x + (this.width >> 1) - this.iconOffset, itemData.y + 3, 0);
                        }
                        else {
                            itemData.uiPainter.drawFrame(graphics, 151 + this.frame / 2 % 3, itemData.x, itemData.y + 3, 0);
                        }
                    }
                }
                else if (this.kind == 4) {
                    // Alternates between picIndex and picIndex + 1 every two paints, whether or
                    // not the item is focused.
                    itemData.uiPainter.drawFrame(graphics, this.picIndex + this.frame / 2 % 2, itemData.x, itemData.y + 3, 0);
                }
                else if (this.kind == 2) {
                    if (focused) {
                        graphics.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][37]);
                        // The fill covers the whole parent area and comes before the picture, so
                        // the picture stays on top.
                        graphics.fillRoundRect(this.parent.cornerX, this.parent.innerTop, this.parent.spanX, this.parent.spanY, 4, 4);
                    }
                    boolean shown;
                    if (this.flashMode != null && this.flashMode.equals("ff")) {
                        shown = (MainCanvas.frameCounter % 3 > 0);
                    }
                    else {
                        shown = (this.flashMode == null || !this.flashMode.equals("fs") || MainCanvas.frameCounter % 5 > 0);
                    }
                    if (shown) {
                        this.drawPicture(graphics, itemData, itemData.x, itemData.y);
                    }
                }
                else if (this.kind == 3) {
                    boolean shown;
                    if (this.flashMode != null && this.flashMode.equals("ff")) {
                        shown = (MainCanvas.frameCounter % 3 > 0);
                    }
                    else {
                        shown = (this.flashMode == null || !this.flashMode.equals("fs") || MainCanvas.frameCounter % 5 > 0);
                    }
                    if (shown) {
                        this.drawPicture(graphics, itemData, itemData.x, itemData.y);
                    }
                    if (focused) {
                        graphics.setColor(65280);
                        // For buttons the focus outline alternates between the exact bounds and
                        // one pixel inside them, never outside as kind 0 does.
                        if (this.frame % 2 == 0) {
                            graphics.drawRect(itemData.x, itemData.y, this.itemWidth(itemData), this.itemHeight(itemData));
                        }
                        else {
                            graphics.drawRect(itemData.x + 1, itemData.y + 1, this.itemWidth(itemData) - 2, this.itemHeight(itemData) - 2);
                        }
                    }
                }
                // In this sprite path the cover is a 32 by 32 drawTiledRow pass, and coverId only
                // switches it on; the cached-picture path below draws the coverId frame itself.
                if (this.coverId != -1) {
                    boolean shown;
                    if (this.flashMode != null && this.flashMode.equals("ff")) {
                        shown = (MainCanvas.frameCounter % 3 > 0);
                    }
                    else {
                        shown = (this.flashMode == null || !this.flashMode.equals("fs") || MainCanvas.frameCounter % 5 > 0);
                    }
                    if (shown) {
                        UiPainter.drawTiledRow(graphics, itemData.x, itemData.y, 32, 32, -872415232, -872415232, 0);
                    }
                }
                // The badge goes at the cell's top-left corner, not at the picture.
                if (this.number > 0 && this.parent instanceof Cell) {
                    boolean shown;
                    if (this.flashMode != null && this.flashMode.equals("ff")) {
                        shown = (MainCanvas.frameCounter % 3 > 0);
                    }
                    else {
                        shown = (this.flashMode == null || !this.flashMode.equals("fs") || MainCanvas.frameCounter % 5 > 0);
                    }
                    if (shown) {
                        graphics.setColor(16777215);
                        itemData.uiPainter.drawNumber(graphics, this.number, ((Cell)this.parent).cornerX, ((Cell)this.parent).innerTop);
                    }
                }
            }
            // Advances by the full width plus a 2 px gap even when nothing was drawn, so
            // out-of-view items still take up space.
            itemData.x = (short)(itemData.x + (this.itemWidth(itemData) + 2));
        }
        return itemData;
    }

    /**
     * Consumes characters from the front of sb up to and including the first c and returns the
     * ones before it. With "m:shop:q=5" it returns "m" and leaves "shop:q=5" in sb; without c it
     * returns everything and empties sb, and an empty sb gives "".
     */
    public static String readUntil(final StringBuffer sb, final char c) {
        final StringBuffer sb2 = new StringBuffer();
        while (sb.length() > 0) {
            final char char1 = sb.charAt(0);
            sb.deleteCharAt(0);
            if (char1 == c) {
                break;
            }
            sb2.append(char1);
        }
        return sb2.toString();
    }

    /**
     * Paints a highlight behind a text row: an inset fill in palette entry 26, a tiled pass over
     * the same area, and a round outline in palette entry 13. The arguments are x, y, width and
     * height; the fill starts 2 px in and is 5 px narrower and 3 px shorter than the given size.
     */
    private static void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        graphics.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][26]);
        graphics.fillRect(n + 2, n2 + 2, n3 - 5, n4 - 3);
        UiPainter.drawTiledRow(graphics, n + 2, n2 + 2, n3 - 5, n4 - 3, -2013265920, 0, 1);
        graphics.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][13]);
        graphics.drawRoundRect(n, n2, n3 - 2, n4 - 2, 4, 4);
    }

    /**
     * Draws the sprite frame at (n, n2), or the formula with the parent's span passed as its size;
     * the formula gets the same showFight flag rewrite as in itemWidth.
     */
    private void drawPicture(final Graphics graphics, final Config itemData, final int n, final int n2) {
        if (this.formula == null) {
            itemData.uiPainter.drawFrame(graphics, this.picIndex, n, n2, 0);
        }
        else {
            this.formula[this.formula.length - 2] %= 10000;
            if (this.value != null && this.value.equals("showFight")) {
                this.formula[this.formula.length - 2] += 10000;
            }
            itemData.uiPainter.drawFormulaAt(graphics, this.formula, n, n2, this.parent.spanX, this.parent.spanY);
        }
    }

    /**
     * Draws one string at (n, n2) with anchor n3 in the current colour. Kind 5 adds an underline
     * at y + font height - 2, as wide as the string.
     */
    private void drawText(final Graphics graphics, final String s, int n, int n2, final int n3, final boolean focused) {
        if (focused) {
            Config.font.stringWidth(s);
            final int savedColor = graphics.getColor();
            graphics.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][37]);
            if ((n3 | 0x2) == n3) {
                final int lineHeight = Config.lineHeight;
            }
            if ((n3 | 0x20) == n3) {
                final int lineHeight = Config.lineHeight;
            }
            graphics.setColor(savedColor);
        }
        graphics.drawString(s, n, n2, n3);
        if (this.kind == 5) {
            final int width = Config.font.stringWidth(s);
            final int fontHeight = Config.font.getHeight();
            graphics.drawLine(n, n2 + fontHeight - 2, width + n, n2 + fontHeight - 2);
        }
    }

    /**
     * Height of the picture part: the sprite height, or the formula height capped at the parent's
     * spanY unless spanY is -32768. For example a formula 60 px high in a cell 40 px high counts
     * as 40. Like itemWidth, it reapplies the showFight flag first.
     */
    private int itemHeight(final Config itemData) {
        int n;
        if (this.formula == null) {
            n = itemData.uiPainter.getSpriteHeight(this.picIndex);
        }
        else {
            this.formula[this.formula.length - 2] %= 10000;
            if (this.value != null && this.value.equals("showFight")) {
                this.formula[this.formula.length - 2] += 10000;
            }
            if (this.parent.spanY != -32768 && itemData.uiPainter.measureHeight(this.formula) > this.parent.spanY) {
                n = this.parent.spanY;
            }
            else {
                n = itemData.uiPainter.measureHeight(this.formula);
            }
        }
        return n;
    }

    /**
     * Lays out and paints this item at the cursor in itemData, then returns that same object so
     * the next sibling continues where this item ended. The order is: picture (unless placement
     * 1), cached picture, text, focus outline for cells, then hit rectangles. Nothing happens
     * while the item is hidden, when deleteCommand is set, or when it has no picKey, no sprite and
     * empty text; in those cases hitRects keep their old value.
     */
    @Override
    public final Config paintInto(final Graphics graphics, final Config itemData) {
        if (this.visible) {
            if (++this.frame >= Byte.MAX_VALUE) {
                this.frame = 0;
            }
            if (this.deleteCommand == null && (this.picKey != null || this.picIndex >= 0 || (!"".equals(this.text) && this.text != null))) {
                // Bounds are reset from the parent on every paint. Later steps narrow width
                // (button padding, side sprite), and the reset keeps that narrowing from adding up
                // across paints.
                this.cornerX = this.x = this.parent.cornerX;
                this.innerTop = this.y = this.parent.innerTop;
                this.spanX = this.width = this.parent.spanX;
                // Collects one hit rectangle per laid-out part: the picture, the cached picture
                // and each text row.
                final Vector vector = new Vector();
                this.hitRects = null;
                // y records the starting row. If y is unchanged at the end, the item stayed
                // on one row and a 3 px gap is added after it.
                this.y = itemData.y;
                // Focus is looked up once here from the root form and used by every branch below.
                final boolean focused = this.getRoot().getFocused() == this;
                // A background colour from the bc attribute fills the parent's area only when the
                // parent is a Cell.
                if (this.backgroundColor != -1 && this.parent instanceof Cell) {
                    graphics.setColor(this.backgroundColor);
                    graphics.fillRoundRect(this.parent.cornerX, this.parent.innerTop, this.parent.spanX, this.parent.spanY, 4, 4);
                }
                // With placement 1 the sprite is laid out later, beside the wrapped text, after
                // width has been reduced by the sprite's width.
                if (this.placement != 1) {
                    this.layoutItem(graphics, itemData, vector);
                }
                // The cached picture flows like the sprite. When it is missing from the cache, or
                // the cache is null, a 20 by 20 size keeps the layout in place and the picture
                // itself is not drawn.
                if (this.picKey != null) {
                    final PictureInfo pictre = (UiPainter.imageCache != null) ? (PictureInfo)UiPainter.imageCache.get(this.picKey) : null;
                    final short n = (pictre != null) ? pictre.width : 20;
                    final short n2 = (pictre != null) ? pictre.height : 20;
                    if (this.parent instanceof Cell) {
                        if (((Cell)this.parent).widthUnit == 1 && this.text == null) {
                            itemData.x = (short)(this.cornerX + (this.spanX >> 1) - (n >> 1));
                            if (this.parent.spanY != -32768) {
                                itemData.y = (short)(this.innerTop + (this.parent.spanY >> 1) - (n2 >> 1));
                            }
                        }
                        else if (itemData.x + n > this.cornerX + this.spanX) {
                            itemData.y += itemData.rowHeight;
                            itemData.x = (short)this.cornerX;
                        }
                        vector.addElement(new short[] { itemData.x, itemData.y, (short)(itemData.x + this.parent.spanX), (short)(itemData.y + this.parent.spanY) });
                    }
                    else {
                        if (itemData.x + n > this.cornerX + this.spanX) {
                            itemData.y += itemData.rowHeight;
                            itemData.x = (short)this.cornerX;
                        }
                        vector.addElement(new short[] { itemData.x, itemData.y, (short)(itemData.x + n), (short)(itemData.y + n2) });
                    }
                    if (itemData.rowHeight < n2) {
                        itemData.rowHeight = n2;
                    }
                    // Cached pictures ignore flashMode; kind 4 still animates the picIndex sprite
                    // frames here, and kind 1 draws nothing.
                    if (itemData.isInView()) {
                        if (this.kind == 0) {
                            if (pictre != null) {
                                pictre.draw(graphics, itemData.x, itemData.y, 0, 0);
                            }
                            if (focused) {
                                graphics.setColor(65280);
                                if (this.frame % 2 == 0) {
                                    graphics.drawRect(itemData.x - 1, itemData.y - 1, n + 2, n2 + 2);
                                }
                                else {
                                    graphics.drawRect(itemData.x, itemData.y, n, n2);
                                }
                            }
                        }
                        else if (this.kind == 4) {
                            itemData.uiPainter.drawFrame(graphics, this.picIndex + this.frame / 2 % 2, itemData.x, itemData.y + 3, 0);
                        }
                        else if (this.kind == 2) {
                            if (focused) {
                                graphics.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][37]);
                                graphics.fillRoundRect(this.parent.cornerX, this.parent.innerTop, this.parent.spanX, this.parent.spanY, 4, 4);
                            }
                            if (pictre != null) {
                                pictre.draw(graphics, itemData.x, itemData.y, 0, 0);
                            }
                        }
                        else if (this.kind == 3) {
                            if (pictre != null) {
                                pictre.draw(graphics, itemData.x, itemData.y, 0, 0);
                            }
                            if (focused) {
                                graphics.setColor(65280);
                                if (this.frame % 2 == 0) {
                                    graphics.drawRect(itemData.x, itemData.y, n, n2);
                                }
                                else {
                                    graphics.drawRect(itemData.x + 1, itemData.y + 1, n - 2, n2 - 2);
                                }
                            }
                        }
                        // Here coverId is drawn as a sprite frame over the picture.
                        if (this.coverId != -1) {
                            itemData.uiPainter.drawFrame(graphics, this.coverId, itemData.x, itemData.y, 0);
                        }
                        if (this.number > 0 && this.parent instanceof Cell) {
                            graphics.setColor(16777215);
                            itemData.uiPainter.drawNumber(graphics, this.number, ((Cell)this.parent).cornerX, ((Cell)this.parent).innerTop);
                        }
                    }
                    // Moves the cursor past the picture plus a 2 px gap.
                    itemData.x += (short)(n + 2);
                }
                // Text handling: an optional box or frame, then the colour choice, then one of
                // three layouts chosen by placement.
                if (this.text != null) {
                    if (itemData.isInView()) {
                        if (this.kind == 3) {
                            // The box uses the textWidth/textHeight stored by the previous paint,
                            // because they are measured further down; on the first paint both are
                            // still 0. With placement 1 it is centred; e.g. width 100 and
                            // textWidth 40 put it 30 px from x.
                            int n3;
                            if (this.placement == 1) {
                                n3 = itemData.x + (this.width - this.textWidth) / 2;
                            }
                            else {
                                n3 = itemData.x;
                            }
                            if (focused) {
                                graphics.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][35]);
                            }
                            else {
                                graphics.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][24]);
                            }
                            graphics.fillRect(n3 + 2, itemData.y, this.textWidth - 4, this.textHeight);
                            UiPainter.drawTiledRow(graphics, n3 + 2, itemData.y, this.textWidth - 4, this.textHeight, -2013265920, 0, 1);
                            graphics.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][15]);
                            graphics.drawRoundRect(n3 + 1, itemData.y, this.textWidth - 3, this.textHeight - 1, 4, 4);
                            graphics.setColor(3355443);
                            graphics.drawRoundRect(n3, itemData.y - 1, this.textWidth - 1, this.textHeight + 1, 5, 5);
                            // Shifting x and y and taking 6 off width keeps the text inside
                            // the 6 px the size measurement adds.
                            itemData.x += 3;
                            itemData.y += 2;
                            this.width -= 6;
                        }
                        // The rim style draws a frame instead of a filled box, passing 1 as the
                        // last argument when focused and 0 otherwise, and shifts the cursor and
                        // width by the same 3, 2 and 6 px as the button box.
                        if (this.kind == 6) {
                            int n4;
                            if (this.placement == 1) {
                                n4 = itemData.x + (this.width - this.textWidth) / 2;
                            }
                            else {
                                n4 = itemData.x;
                            }
                            if (focused) {
                                final UiPainter uiPainter = itemData.uiPainter;
                                UiPainter.drawFrame(graphics, n4 + 1, itemData.y + 1, this.textWidth - 1, this.textHeight - 2, 1);
                            }
                            else {
                                final UiPainter uiPainter2 = itemData.uiPainter;
                                UiPainter.drawFrame(graphics, n4 + 1, itemData.y + 1, this.textWidth - 1, this.textHeight - 2, 0);
                            }
                            itemData.x += 3;
                            itemData.y += 2;
                            this.width -= 6;
                        }
                        // Filled before any text, so the text is drawn over the highlight.
                        if (focused && this.kind == 2) {
                            graphics.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][37]);
                            graphics.fillRoundRect(this.parent.cornerX, this.parent.innerTop, this.parent.spanX, this.parent.spanY, 4, 4);
                        }
                    }
                    // Each text row is at least one line high.
                    if (itemData.rowHeight < Config.lineHeight) {
                        itemData.rowHeight = Config.lineHeight;
                    }
                    final int length = this.text.length();
                    final int color = this.color;
                    int n5;
                    // Focused text uses a fixed colour; an item with a command that still has the
                    // default colour takes palette entry 11; otherwise the item's own colour is
                    // used.
                    if (focused) {
                        n5 = 7933243;
                    }
                    else if (this.command != null && this.color == XmlWidget.palettes[XmlWidget.layoutVersion][3]) {
                        n5 = XmlWidget.palettes[XmlWidget.layoutVersion][11];
                    }
                    else {
                        n5 = this.color;
                    }
                    graphics.setColor(n5);
                    if (this.placement == 2) {
                        // Scrolling single line when the text is wider than the area
                        if (Config.font.stringWidth(this.text) > this.width) {
                            // scrollX moves 2 px left per paint and restarts at width - 5
                            // once the text is fully out on the left. Example: text 120 px wide,
                            // width 80: 0, -2, ... -120, then 75.
                            this.scrollX -= 2;
                            if (this.scrollX <= -Config.font.stringWidth(this.text)) {
                                this.scrollX = (short)(this.width - 5);
                            }
                            // The clip is narrowed to one line of the item's width, so text
                            // shifted by scrollX shows only inside the item, and is then restored.
                            // The scroll offset advances even when the item is out of view.
                            if (itemData.isInView()) {
                                final int clipX = graphics.getClipX();
                                final int clipY = graphics.getClipY();
                                final int clipWidth = graphics.getClipWidth();
                                final int clipHeight = graphics.getClipHeight();
                                graphics.setClip(itemData.x, itemData.y, this.width, Config.lineHeight);
                                boolean shown;
                                if (this.flashMode != null && this.flashMode.equals("ff")) {
                                    shown = (MainCanvas.frameCounter % 3 > 0);
                                }
                                else {
                                    shown = (this.flashMode == null || !this.flashMode.equals("fs") || MainCanvas.frameCounter % 5 > 0);
                                }
                                if (shown) {
                                    this.drawText(graphics, this.text, itemData.x + this.scrollX, itemData.y, 20, focused);
                                }
                                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            }
                        }
                        else if (itemData.isInView()) {
                            boolean shown;
                            if (this.flashMode != null && this.flashMode.equals("ff")) {
                                shown = (MainCanvas.frameCounter % 3 > 0);
                            }
                            else {
                                shown = (this.flashMode == null || !this.flashMode.equals("fs") || MainCanvas.frameCounter % 5 > 0);
                            }
                            if (shown) {
                                this.drawText(graphics, this.text, itemData.x + (this.width >> 1), itemData.y, 17, focused);
                            }
                        }
                        // Placement 2 always gives one hit rectangle, one line high and the full
                        // width.
                        vector.addElement(new short[] { itemData.x, itemData.y, (short)(itemData.x + this.width), (short)(itemData.y + Config.lineHeight) });
                    }
                    else if (this.placement != 1) {
                        // A pressable item at the parent's top or left edge is moved 2 px inward
                        // on that side.
                        if (this.isPressable()) {
                            if (itemData.x == this.parent.cornerX) {
                                itemData.x += 2;
                            }
                            if (itemData.y == this.parent.innerTop) {
                                itemData.y += 2;
                            }
                        }
                        // A focused item first runs a layout-only pass with the same wrap rules to
                        // find each row's extent. It draws a highlight frame behind every row
                        // (except for kind 3, which already has its box), then restores the cursor
                        // so the drawing pass starts from the same point. Its rows are 2 px taller
                        // than the hit rows built below.
                        if (focused) {
                            final Vector vector2 = new Vector();
                            final short x = itemData.x;
                            final short y = itemData.y;
                            short[] array = null;
                            for (int i = 0; i < length; ++i) {
                                final char char1 = this.text.charAt(i);
                                // '`' forces a line break, and a word that won't fit moves down
                                // whole, as in the pass below.
                                final int wordWidth = char1 == ' ' ? measureNextWord(this.text, i) : 0;
                                if (itemData.x + Config.wideCharWidth > this.cornerX + this.width || char1 == '`' || (wordWidth != 0 && itemData.x + Config.wideCharWidth + wordWidth > this.cornerX + this.width)) {
                                    itemData.y += itemData.rowHeight;
                                    if (array != null) {
                                        array[2] = itemData.x;
                                        array[3] = (short)(itemData.y + 2);
                                        vector2.addElement(array);
                                        array = null;
                                    }
                                    itemData.x = (short)this.cornerX;
                                    itemData.rowHeight = Config.lineHeight;
                                    if (char1 == '`') {
                                        continue;
                                    }
                                }
                                if (array == null) {
                                    array = new short[4];
                                    array[0] = itemData.x;
                                    array[1] = itemData.y;
                                }
                                // In this pass characters from U+00FF upward advance by
                                // wideCharWidth, while the drawing pass always uses the font's
                                // width.
                                if (char1 < '\u00ff') {
                                    itemData.x += (short)Config.font.charWidth(char1);
                                }
                                else {
                                    itemData.x += Config.wideCharWidth;
                                }
                            }
                            if (array != null) {
                                array[2] = itemData.x;
                                array[3] = (short)(itemData.y + itemData.rowHeight + 2);
                                vector2.addElement(array);
                            }
                            if (this.kind != 3) {
                                for (int size = vector2.size(), j = 0; j < size; ++j) {
                                    final short[] array2 = (short[])vector2.elementAt(j);
                                    // Each frame reaches 2 px past the row on both sides and
                                    // starts 1 px above it.
                                    drawFrame(graphics, array2[0] - 2, array2[1] - 1, array2[2] - array2[0] + 4, array2[3] - array2[1]);
                                }
                            }
                            itemData.x = x;
                            itemData.y = y;
                            graphics.setColor(n5);
                        }
                        // x2 and y2 keep the text's start, so the box size can be measured from it
                        // after the loop.
                        final short x2 = itemData.x;
                        final short y2 = itemData.y;
                        short[] array3 = null;
                        // The wrap check runs before each character. A row ends when a character
                        // as wide as wideCharWidth would pass the right edge, on '`', or on a
                        // space whose following word would not fit. Example with cornerX 0, width
                        // 100 and wideCharWidth 12: at x 80, a space followed by a 15 px word
                        // gives 80 + 12 + 15 = 107 > 100, so the row ends and the space starts the
                        // next row.
                        for (int k = 0; k < length; ++k) {
                            final char char2 = this.text.charAt(k);
                            if (char2 == ' ') {
                                this.nextWordWidth = measureNextWord(this.text, k);
                            }
                            else {
                                this.nextWordWidth = 0;
                            }
                            if (itemData.x + Config.wideCharWidth > this.cornerX + this.width || char2 == '`' || (this.nextWordWidth != 0 && itemData.x + Config.wideCharWidth + this.nextWordWidth > this.cornerX + this.width)) {
                                itemData.y += itemData.rowHeight;
                                // Each finished row becomes a hit rectangle from its first
                                // character to the wrap point, down to the top of the next row.
                                if (array3 != null) {
                                    array3[2] = itemData.x;
                                    array3[3] = itemData.y;
                                    vector.addElement(array3);
                                    array3 = null;
                                }
                                itemData.x = (short)this.cornerX;
                                itemData.rowHeight = Config.lineHeight;
                                // A '`' is used up by the break and never drawn.
                                if (char2 == '`') {
                                    continue;
                                }
                            }
                            if (array3 == null) {
                                array3 = new short[4];
                                array3[0] = itemData.x;
                                array3[1] = itemData.y;
                            }
                            // Only in-view characters are drawn, but the cursor advances for every
                            // character, so the layout is the same on and off screen.
                            if (itemData.isInView()) {
                                boolean shown;
                                if (this.flashMode != null && this.flashMode.equals("ff")) {
                                    shown = (MainCanvas.frameCounter % 3 > 0);
                                }
                                else {
                                    shown = (this.flashMode == null || !this.flashMode.equals("fs") || MainCanvas.frameCounter % 5 > 0);
                                }
                                if (shown) {
                                    final short x3 = itemData.x;
                                    final short y3 = itemData.y;
                                    if (focused) {
                                        Config.font.charWidth(char2);
                                        graphics.setColor(graphics.getColor());
                                    }
                                    graphics.drawChar(char2, x3, y3);
                                    if (this.kind == 5) {
                                        final int charWidth2 = Config.font.charWidth(char2);
                                        final int fontHeight = Config.font.getHeight();
                                        graphics.drawLine(x3, y3 + fontHeight - 2, charWidth2 + x3, y3 + fontHeight - 2);
                                    }
                                }
                            }
                            itemData.x += Config.font.charWidth(char2);
                        }
                        // The last row closes at the current cursor with the current row height.
                        if (array3 != null) {
                            array3[2] = itemData.x;
                            array3[3] = (short)(itemData.y + itemData.rowHeight);
                            vector.addElement(array3);
                            // Boxes for kinds 3 and 6 are sized here for the next paint. When
                            // vector holds more than one rectangle (picture rectangles count too)
                            // or buttonGroup is "lr", the box takes width + 6. Otherwise a single
                            // row from x2 10 to 58 gives 58 - 10 + 6 = 54. The height is the last
                            // row's bottom minus y2, plus 4.
                            if (this.kind == 3 || this.kind == 6) {
                                if (vector.size() > 1 || (this.buttonGroup != null && this.buttonGroup.equals("lr"))) {
                                    this.textWidth = (short)(this.width + 6);
                                }
                                else {
                                    this.textWidth = (short)(array3[2] - x2 + 6);
                                }
                                this.textHeight = (short)(array3[3] - y2 + 4);
                            }
                        }
                    }
                    else {
                        // In placement 1 the text area is first narrowed by the sprite's width,
                        // leaving room for the sprite beside the wrapped text.
                        if (this.picIndex >= 0) {
                            this.width -= this.itemWidth(itemData);
                        }
                        // wrapText[0] is read below, so this relies on wrapText giving at least
                        // one line for non-empty text.
                        final String[] wrapText = this.wrapText(this.text, this.width, Config.font);
                        // Here the box size comes from the line count: several lines or "lr" take
                        // the full width plus 6, one line takes the string width plus 6, and the
                        // height is lines × lineHeight + 4.
                        if (this.kind == 3 || this.kind == 6) {
                            if (wrapText.length > 1 || (this.buttonGroup != null && this.buttonGroup.equals("lr"))) {
                                this.textWidth = (short)(this.width + 6);
                                this.textHeight = (short)(Config.lineHeight * wrapText.length + 4);
                            }
                            else {
                                this.textWidth = (short)(Config.font.stringWidth(this.text) + 6);
                                this.textHeight = (short)(Config.lineHeight + 4);
                            }
                        }
                        // n6 is where the text starts and itemData.y is where the sprite goes;
                        // only the centring below sets them apart.
                        short n6 = itemData.y;
                        // Vertical centering inside a table cell
                        if (this.parent != null && this.parent.parent != null && this.parent.parent.parent != null && this.parent.parent.parent instanceof Table) {
                            // With a sprite and both parts fitting the cell, a taller sprite and
                            // the text are each centred, while a shorter sprite is aligned with
                            // the top of the centred text. Example: spanY 40, lineHeight 14, one
                            // line and a 30 px sprite; the sprite moves down (40 - 30) / 2 = 5 and
                            // the text (40 - 14) / 2 = 13. A sprite taller than the cell leaves
                            // the sprite in place and centres the text against the sprite's
                            // height.
                            if (this.picIndex >= 0) {
                                if (this.itemHeight(itemData) > this.parent.spanY && wrapText.length * Config.lineHeight > this.parent.spanY) {
                                    if (this.itemHeight(itemData) > wrapText.length * Config.lineHeight) {
                                        n6 += (short)((this.itemHeight(itemData) - wrapText.length * Config.lineHeight) / 2);
                                    }
                                }
                                else if (this.itemHeight(itemData) > this.parent.spanY) {
                                    n6 += (short)((this.itemHeight(itemData) - wrapText.length * Config.lineHeight) / 2);
                                }
                                else if (wrapText.length * Config.lineHeight <= this.parent.spanY) {
                                    if (this.itemHeight(itemData) > wrapText.length * Config.lineHeight) {
                                        itemData.y += (short)((this.parent.spanY - this.itemHeight(itemData)) / 2);
                                        n6 += (short)((this.parent.spanY - wrapText.length * Config.lineHeight) / 2);
                                    }
                                    else {
                                        n6 += (short)((this.parent.spanY - wrapText.length * Config.lineHeight) / 2);
                                        itemData.y = n6;
                                    }
                                }
                            }
                            else if (this.parent.spanY > wrapText.length * Config.lineHeight) {
                                itemData.y += (short)((this.parent.spanY - wrapText.length * Config.lineHeight) / 2);
                            }
                        }
                        // layoutItem draws the sprite at the cursor and moves the cursor right
                        // past it; y then goes back to the text start, so the text sits beside the
                        // sprite.
                        if (this.picIndex >= 0) {
                            this.layoutItem(graphics, itemData, vector);
                            itemData.y = n6;
                        }
                        // The estimate uses the character count times wideCharWidth; for example 6
                        // characters with wideCharWidth 12 give 36 + 3 = 39.
                        this.iconOffset = (wrapText[0].length() * Config.wideCharWidth >> 1) + 3;
                        // Each wrapped line gets a full-width hit rectangle one line high.
                        vector.addElement(new short[] { itemData.x, itemData.y, (short)(itemData.x + this.width), (short)(itemData.y + Config.lineHeight) });
                        final int color2 = graphics.getColor();
                        final short y4 = itemData.y;
                        // The focus frame is centred in the area, as wide as the first line plus 6
                        // and as tall as all lines together; kind 3 has its own box instead.
                        if (focused && this.kind != 3) {
                            final short a = (short)(Config.font.stringWidth(wrapText[0]) + 6);
                            drawFrame(graphics, itemData.x + (this.width - a >> 1), y4, a, wrapText.length * Config.lineHeight);
                        }
                        graphics.setColor(color2);
                        // Lines are drawn centred on width / 2, and y advances after every line
                        // but the last, so the cursor ends at the top of the last line.
                        for (int l = 0; l < wrapText.length; ++l) {
                            if (itemData.isInView()) {
                                boolean shown;
                                if (this.flashMode != null && this.flashMode.equals("ff")) {
                                    shown = (MainCanvas.frameCounter % 3 > 0);
                                }
                                else {
                                    shown = (this.flashMode == null || !this.flashMode.equals("fs") || MainCanvas.frameCounter % 5 > 0);
                                }
                                if (shown) {
                                    this.drawText(graphics, wrapText[l], itemData.x + (this.width >> 1), itemData.y, 17, focused);
                                }
                            }
                            if (l < wrapText.length - 1) {
                                itemData.rowHeight = Config.lineHeight;
                                itemData.y += itemData.rowHeight;
                                vector.addElement(new short[] { itemData.x, itemData.y, (short)(itemData.x + this.width), (short)(itemData.y + Config.lineHeight) });
                            }
                        }
                    }
                }
                // A focused cell outlines the whole parent area, alternating between one pixel
                // outside it and exactly on it, and forces rowHeight to 32.
                if (itemData.isInView() && focused && this.kind == 2) {
                    graphics.setColor(65280);
                    itemData.rowHeight = 32;
                    if (this.frame % 2 == 0) {
                        graphics.drawRoundRect(this.parent.cornerX - 1, this.parent.innerTop - 1, this.parent.spanX + 2, this.parent.spanY + 2, 4, 4);
                    }
                    else {
                        graphics.drawRoundRect(this.parent.cornerX, this.parent.innerTop, this.parent.spanX, this.parent.spanY, 4, 4);
                    }
                }
                // Hit rectangles are rebuilt from this paint's layout, and containsPoint tests
                // against them. cornerX and innerTop move to the first rectangle.
                if (this.hitRects == null && vector.size() > 0) {
                    this.hitRects = new short[vector.size()][4];
                    vector.copyInto(this.hitRects);
                    this.cornerX = this.hitRects[0][0];
                    this.innerTop = this.hitRects[0][1];
                }
                if (this.y == itemData.y) {
                    itemData.x += 3;
                }
                // This comes after all layout and hit rectangles are done, so the closing paint
                // still records them.
                if (this.pendingRefresh == 2) {
                    this.getRoot().close();
                }
            }
        }
        return itemData;
    }

    /**
     * Because paintInto compares color with palette entry 3, setting exactly that value lets an
     * item with a command switch to palette entry 11 when painted.
     */
    public final void setColor(final int n) {
        this.color = n;
    }

    /**
     * Reads every attribute of the current start tag before nextText, because nextText moves the
     * parser past the tag and its attributes can no longer be read. Missing attributes keep the
     * constructor defaults, except cmd, flash, alt, oc, ot, of, val and eq, which are always
     * assigned and become null when absent. Numbers that don't parse throw, apart from c, whose
     * failure is printed and ignored.
     */
    @Override
    public final void readAttributes(final KXmlParser xmlParser) throws IOException, XmlPullParserException {
        final String picAttr = xmlParser.getAttributeValue(null, "pic");
        if (picAttr != null) {
            this.picIndex = Short.parseShort(picAttr);
        }
        final String picaAttr = xmlParser.getAttributeValue(null, "pica");
        if (picaAttr != null && !picaAttr.equals("")) {
            this.picKey = picaAttr;
        }
        try {
            // c is parsed as base 16; a bad value keeps the previous colour.
            final String cAttr = xmlParser.getAttributeValue(null, "c");
            if (cAttr != null) {
                this.color = Integer.parseInt(cAttr, 16);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        final String bcAttr = xmlParser.getAttributeValue(null, "bc");
        if (bcAttr != null && !bcAttr.equals("")) {
            // "bc" is read as hex into backgroundColor, which fills the cell background whenever it
            // isn't -1.
            this.backgroundColor = Integer.parseInt(bcAttr, 16);
        }
        this.readName(xmlParser);
        final String idAttr = xmlParser.getAttributeValue(null, "id");
        // The id is cast to a byte, so 200 becomes -56.
        if (idAttr != null) {
            this.itemId = (byte)Integer.parseInt(idAttr);
        }
        final String plAttr = xmlParser.getAttributeValue(null, "pl");
        // Any other pl value leaves placement at 0.
        if (plAttr != null && plAttr.equals("min")) {
            this.placement = 1;
        }
        if (plAttr != null && plAttr.equals("s")) {
            this.placement = 2;
        }
        this.command = xmlParser.getAttributeValue(null, "cmd");
        final String numAttr = xmlParser.getAttributeValue(null, "num");
        if (numAttr != null) {
            this.number = Byte.parseByte(numAttr);
        }
        final String typeAttr = xmlParser.getAttributeValue(null, "type");
        // Unknown type values leave kind at 0.
        if (typeAttr != null) {
            if (typeAttr.equals("menu")) {
                this.kind = 1;
            }
            else if (typeAttr.equals("cell")) {
                this.kind = 2;
            }
            else if (typeAttr.equals("but")) {
                this.kind = 3;
            }
            else if (typeAttr.equals("chat")) {
                this.kind = 4;
            }
            else if (typeAttr.equals("undln")) {
                this.kind = 5;
            }
            else if (typeAttr.equals("rim")) {
                this.kind = 6;
            }
        }
        final String btnAttr = xmlParser.getAttributeValue(null, "btn");
        if (btnAttr != null) {
            this.buttonGroup = btnAttr;
        }
        this.flashMode = xmlParser.getAttributeValue(null, "flash");
        this.tooltip = xmlParser.getAttributeValue(null, "alt");
        // Only the presence of isa matters, not its value.
        if (xmlParser.getAttributeValue(null, "isa") != null) {
            this.selected = true;
        }
        final String hkAttr = xmlParser.getAttributeValue(null, "hk");
        if (hkAttr != null && hkAttr.length() > 0) {
            this.hotKey = hkAttr.charAt(0);
        }
        final String udk1Attr = xmlParser.getAttributeValue(null, "udk1");
        if (udk1Attr != null && udk1Attr.length() > 0) {
            this.userKey1 = Byte.parseByte(udk1Attr);
        }
        final String udk2Attr = xmlParser.getAttributeValue(null, "udk2");
        if (udk2Attr != null && udk2Attr.length() > 0) {
            this.userKey2 = Byte.parseByte(udk2Attr);
        }
        final String udk1sAttr = xmlParser.getAttributeValue(null, "udk1_s");
        if (udk1sAttr != null && udk1sAttr.length() > 0) {
            this.userKey1Script = udk1sAttr;
        }
        final String udk2sAttr = xmlParser.getAttributeValue(null, "udk2_s");
        if (udk2sAttr != null && udk2sAttr.length() > 0) {
            this.userKey2Script = udk2sAttr;
        }
        this.onClickCommand = xmlParser.getAttributeValue(null, "oc");
        this.onShowCommand = xmlParser.getAttributeValue(null, "ot");
        this.onFinishCommand = xmlParser.getAttributeValue(null, "of");
        this.value = xmlParser.getAttributeValue(null, "val");
        this.setFormula(xmlParser.getAttributeValue(null, "eq"));
        final String covAttr = xmlParser.getAttributeValue(null, "cov");
        if (covAttr != null) {
            this.coverId = Byte.parseByte(covAttr);
        }
        final String delAttr = xmlParser.getAttributeValue(null, "del");
        if (delAttr != null) {
            this.deleteCommand = delAttr;
        }
        final String hideAttr = xmlParser.getAttributeValue(null, "hide");
        // Any hide value other than "n" hides the item, even an empty one.
        if (hideAttr != null && !hideAttr.equals("n")) {
            this.visible = false;
        }
        // The body text is read after all attributes, and the hot key is prepended: hk "5" with
        // body "Buy" gives "5Buy". A blank body with no hot key leaves text null.
        String string = xmlParser.nextText();
        if (this.hotKey != '\0') {
            string = this.hotKey + string;
        }
        if (string.trim().length() != 0) {
            this.text = string;
        }
        this.skipToEndTag(xmlParser, "a");
    }

    // Parses three-digit codes and remaps some of them depending on the client version.
    public final void setFormula(final String s) {
        // These tables are consulted only when jadVersion is 0.
        final byte[][] codeRows = new byte[2][];
        codeRows[0] = new byte[] { 0, 7, 8, 4, 5, 15 };
        codeRows[1] = new byte[] { 1, 2, 3, 11, 9, 14 };
        final byte[][] codeRanges = new byte[10][];
        codeRanges[0] = new byte[] { 0, 2 };
        codeRanges[1] = new byte[] { 3, 5 };
        codeRanges[2] = new byte[] { 6, 8 };
        codeRanges[3] = new byte[] { 9, 11 };
        codeRanges[4] = new byte[] { 12, 14 };
        codeRanges[5] = new byte[] { 15, 17 };
        codeRanges[6] = new byte[] { 18, 20 };
        codeRanges[7] = new byte[] { 22, 22 };
        codeRanges[8] = new byte[] { 24, 26 };
        codeRanges[9] = new byte[] { 27, 40 };
        // A null string, or one whose length isn't a multiple of three, leaves formula null, so
        // size and drawing fall back to sprite picIndex. Each three-character chunk becomes one
        // entry. A chunk that isn't a decimal number makes Short.parseShort throw, and nothing
        // here catches it. An empty string or a single code leaves formula null too, as the sizes
        // read entry length-2.
        if (s == null || s.length() % 3 != 0 || s.length() < 6) {
            this.formula = null;
        }
        else {
            this.formula = new short[s.length() / 3];
            for (int n = this.formula.length, i = 0; i < n; ++i) {
                this.formula[i] = Short.parseShort(s.substring(i * 3, i * 3 + 3), 10);
                byte b = 0;
                resetEntry: {
                    // With jadVersion 0, entry 0 is remapped through the two rows of codeRows: a
                    // code in the first row becomes 0, a code in the second row becomes 1, and any
                    // other code stays. Entry 1 becomes the index of the range in codeRanges that
                    // holds it; e.g. 16 falls in 15..17 and becomes 5, while 21 and 23 lie in no
                    // range and stay. Entry 9 and the last entry stay, and every other entry is
                    // set to 0.
                    if (MainCanvas.jadVersion == 0) {
                        switch (i) {
                            case 0: {
                                for (int j = 0; j < codeRows[0].length; ++j) {
                                    if (codeRows[0][j] == this.formula[i]) {
                                        break resetEntry;
                                    }
                                    if (codeRows[1][j] == this.formula[i]) {
                                        this.formula[i] = 1;
                                        break;
                                    }
                                }
                                continue;
                            }
                            case 1: {
                                short n2 = 0;
                            rangeSearch:
                                while (n2 < codeRanges.length) {
                                    if (this.formula[i] >= codeRanges[n2][0] && this.formula[i] <= codeRanges[n2][1]) {
                                        this.formula[i] = n2;
                                        break;
                                    }
                                    while (true) {
                                        ++n2;
                                        continue rangeSearch;
                                    }
                                }
                                continue;
                            }
                            case 9: {
                                continue;
                            }
                            default: {
                                if (i != this.formula.length - 1) {
                                    break;
                                }
                                continue;
                            }
                        }
                        b = 0;
                    }
                    else {
                        // With jadVersion 1 only entry 4 is set to 0; with any other version every
                        // entry keeps its parsed value.
                        if (MainCanvas.jadVersion != 1) {
                            continue;
                        }
                        switch (i) {
                            case 4: {
                                b = 0;
                                break;
                            }
                            default: {
                                continue;
                            }
                        }
                    }
                }
                this.formula[i] = b;
            }
        }
    }

    /**
     * Needs both a command and visibility; a command set to the string "null" through setCommand
     * counts as none.
     */
    @Override
    public final boolean isPressable() {
        return this.command != null && this.visible;
    }

    @Override
    public final boolean containsPoint(final int n, final int n2) {
        // Tests strictly inside each hit rectangle, so edges miss: for [10, 20, 50, 34] the point
        // (10, 25) misses and (11, 25) hits. While hitRects is null, as before the first painted
        // layout, every point misses.
        boolean b = false;
        if (this.hitRects != null) {
            for (int i = 0; i < this.hitRects.length; ++i) {
                if (n > this.hitRects[i][0] && n2 > this.hitRects[i][1] && n < this.hitRects[i][2] && n2 < this.hitRects[i][3]) {
                    b = true;
                    break;
                }
            }
        }
        return b;
    }

    @Override
    public final void handleKeys() {
        // Key codes 14, 15 and 17 each run the item, and the host's keys are cleared before
        // execute runs. Nothing happens when the root form has no host.
        final MenuForm root = this.getRoot();
        if (root.host != null && (root.host.isKeyDown((byte)14) || root.host.isKeyDown((byte)15) || root.host.isKeyDown((byte)17))) {
            root.host.clearKeys();
            this.execute();
        }
    }

    public final void setNumber(final int n) {
        this.number = (byte)n;
    }

    @Override
    public final void handlePointer(final int n, final int n2) {
        // The coordinates are ignored; the point test lives in containsPoint.
        this.execute();
    }

    public final void setCommand(final String command) {
        // The literal text "null" clears the command, which also makes the item unpressable.
        if (command != null && command.equals("null")) {
            this.command = null;
        }
        else {
            this.command = command;
        }
    }

    /**
     * Rebuilds the eq string with three digits per entry. Entries before the last two are printed
     * as they are, entry length-2 drops its 10000 flag first, and the last entry is always written
     * as "000". For {5, 12, 10307, 99} the result is "005012307000".
     */
    public final String formulaToString() {
        if (this.formula != null) {
            String s = "";
            for (int length = this.formula.length - 2, i = 0; i < length; ++i) {
                s = s + this.formula[i] / '\u0064';
                s = s + this.formula[i] % '\u0064' / '\n';
                s += this.formula[i] % '\n';
            }
            final String s2 = s + this.formula[this.formula.length - 2] % '\u2710' / '\u0064';
            final String s3 = s2 + this.formula[this.formula.length - 2] % '\u2710' % '\u0064' / '\n';
            final String s4 = s3 + this.formula[this.formula.length - 2] % '\u2710' % '\n';
            return s4 + "000";
        }
        return null;
    }

    public final void setCoverId(final int n) {
        this.coverId = (byte)n;
    }

    public final void setValue(final String value) {
        this.value = value;
    }

    /**
     * Runs the item's command, which must be non-null because it seeds the buffer. picIndex 10010
     * makes the item inert. The command gets ":name=value" for every InputField under the root,
     * then ":" plus pendingArg; e.g. "m:shop" with one InputField q=5 becomes "m:shop:q=5".
     */
    final void execute() {
        if (this.picIndex != 10010) {
            final MenuForm root = this.getRoot();
            final StringBuffer sb = new StringBuffer(this.command);
            // Field values are appended in the order collectItems returns them, before pendingArg.
            final Vector collectChildren = MenuForm.collectItems(root, null);
            for (int i = 0; i < collectChildren.size(); ++i) {
                final XmlWidget xmlWidget = (XmlWidget)collectChildren.elementAt(i);
                if (xmlWidget instanceof InputField) {
                    final InputField field = (InputField)xmlWidget;
                    sb.append(':');
                    sb.append(field.name);
                    sb.append('=');
                    sb.append(field.value);
                }
            }
            if (root.pendingArg != null) {
                sb.append(':');
                sb.append(root.pendingArg);
            }
            // Sprite index 10000 only passes the full string to the onFinishCommand handler as the
            // script's "cmd" value and returns, skipping the action and the onClick and onShow
            // handlers.
            if (this.picIndex == 10000) {
                if (this.onFinishCommand != null) {
                    root.getScript().put("cmd", new TextValue(sb.toString()));
                    root.getScript().runHandler(this.onFinishCommand);
                }
                return;
            }
            // The first field picks the action. "m" opens the child form named by the second field
            // and passes any remainder as its pendingArg. "s" closes this form and copies this
            // item's text and the next field into the parent's focused InputField. Anything else
            // is sent as an event.
            final String read = readUntil(sb, ':');
            if (read.equals("m")) {
                // The form name is the next field. An unknown name does nothing, and an empty
                // remainder leaves the child's pendingArg as it was.
                final MenuForm child = root.findChild(readUntil(sb, ':'));
                if (child != null) {
                    if (sb.length() > 0) {
                        child.pendingArg = sb.toString();
                    }
                    root.addChild(child);
                    child.running = true;
                }
            }
            else if (read.equals("s")) {
                // The root closes before its parent's focused field is filled in.
                root.close();
                final Layoutable parent = root.getParent();
                if (parent instanceof MenuForm) {
                    final MenuForm menuForm = (MenuForm)parent;
                    if (menuForm != null && menuForm.getFocused() instanceof InputField) {
                        final InputField field = (InputField)menuForm.getFocused();
                        field.label = this.text;
                        field.value = readUntil(sb, ':');
                    }
                }
            }
            else {
                // For events the consumed first field is put back, so the event carries the whole
                // string.
                sb.insert(0, ':');
                sb.insert(0, read);
                root.sendEvent(sb.toString());
            }
            // onClickCommand sees what is left of the buffer after the action: for "m:shop:q=5"
            // that is "q=5", while for an event it is the whole string.
            if (this.onClickCommand != null) {
                root.getScript().put("cmd", new TextValue(sb.toString()));
                root.getScript().runHandler(this.onClickCommand);
            }
            // onShowCommand runs in the parent form's script, not this form's, and only when the
            // parent is a MenuForm.
            if (this.onShowCommand != null) {
                final Layoutable parent2 = root.getParent();
                if (parent2 instanceof MenuForm) {
                    ((MenuForm)parent2).getScript().runHandler(this.onShowCommand);
                }
            }
        }
    }

    @Override
    public final void setPicIndex(final int n) {
        this.picIndex = (short)n;
    }

    public final String getCommand() {
        return this.command;
    }

    public final int getNumber() {
        return this.number;
    }

    public final String getValue() {
        return this.value;
    }

    /**
     * Reports the sprite index as the type id.
     */
    @Override
    public final int getTypeId() {
        return this.picIndex;
    }

    @Override
    public final void onHide() {
        // After the inherited hide handling, drops this item's cached picture from
        // UiPainter.imageCache; until the entry is added again, paints use the 20 by 20 size and
        // draw no picture.
        super.onHide();
        if (this.picKey != null) {
            UiPainter.imageCache.remove(this.picKey);
        }
    }
}
