/*
 * Represents a table cell: it reads its width, style, logo, flash, colour and hide settings from a
 * td element, then paints its background and its children inside the column box its Row assigns.
 * Row sets x, y, cornerX, innerTop, width and spanX before calling paintInto, and the widthUnit
 * and widthValue read here feed Row's column-width split. Child elements are parsed recursively
 * until the matching end tag, and painting passes one Config through each child in turn.
 */
package ui;

import app.download.MainCanvas;
import app.ui.Graphics;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;
import java.io.IOException;

public final class Cell extends XmlContainer {
    public String style;
    public String bgLogo;
    public String flash;
    /**
     * Requested width; it stays Short.MIN_VALUE unless a value below 100 is parsed, and Row reads
     * it only when widthUnit is 1 or 2.
     */
    short widthValue = Short.MIN_VALUE;
    /**
     * Width kind: 0 means an automatic share, 1 means percent of the row's usable width, 2 means
     * pixels.
     */
    byte widthUnit = 0;

    public Cell(XmlWidget parent) {
        this.parent = parent;
    }
    
    @Override
    public final Config paintInto(Graphics g, Config itemData) {
        if (!visible) return itemData;
        
        int top = itemData.y;
        // The box starts one pixel left of the inner corner and spans spanX + 2 pixels, which is
        // the full column width, because Row sets cornerX = x + 1 and spanX = width - 2.
        int left = itemData.x - 1;
        int right = spanX + 2;
        
        // An explicit bc colour (anything but -1) wins over the style; otherwise each style code
        // picks a fill colour from the current palette.
        if (backgroundColor != -1) {
            g.setColor(backgroundColor);
            g.fillRoundRect(left, top, right, spanY, 5, 5);
        } else if (style != null) {
            if (style.equals("hb")) {
                g.setColor(palettes[layoutVersion][26]);
                g.fillRoundRect(left, top, right, spanY, 5, 5);
            } else if (style.equals("b")) {
                g.setColor(palettes[layoutVersion][27]);
                g.fillRoundRect(left, top, right, spanY, 5, 5);
            } else if (style.equals("nl")) {
                g.setColor(palettes[layoutVersion][28]);
                g.fillRoundRect(left, top, right, spanY, 5, 5);
            } else if (style.equals("d")) {
                g.setColor(palettes[layoutVersion][29]);
                g.fillRoundRect(left, top, right, spanY, 5, 5);
            } else if (style.equals("dd")) {
                g.setColor(palettes[layoutVersion][30]);
                g.fillRoundRect(left, top, right, spanY, 5, 5);
            } else if (style.equals("g")) {
                // The g style is a vertical gradient drawn one scan line at a time, with colours
                // from blendColor of palette entries 31 and 32 by row; the top and bottom two
                // lines are inset by 2 and then 1 pixel on each side so the ends look rounded.
                for (int row = 0; row < spanY; row++) {
                    g.setColor(blendColor(palettes[layoutVersion][31],
                            palettes[layoutVersion][32], row, spanY));

                    if (row == 0 || row == spanY - 1) {
                        g.fillRect(left + 2, top + row, right - 4, 1);
                    } else if (row == 1 || row == spanY - 2) {
                        g.fillRect(left + 1, top + row, right - 2, 1);
                    } else {
                        g.fillRect(left, top + row, right, 1);
                    }
                }
            } else if (style.equals("gr")) {
                g.setColor(palettes[layoutVersion][33]);
                g.fillRoundRect(left, top, right, spanY, 5, 5);
                g.setColor(palettes[layoutVersion][34]);
                // Grid lines run horizontally every 4 pixels from 2 below the top and vertically
                // every 6 pixels from 2 in; for spanY 20 that gives (20 - 4) / 4 + 1 = 5 lines at
                // offsets 2, 6, 10, 14 and 18.
                for (int step = 0; step <= (spanY - 4) / 4; step++) {
                    g.drawLine(left, top + 2 + step * 4, left + right - 1, top + 2 + step * 4);
                }
                for (int step = 0; step <= (right - 4) / 6; step++) {
                    g.drawLine(left + 2 + step * 6, top, left + 2 + step * 6, top + spanY - 1);
                }
            } else if (style.equals("btn")) {
                MenuElement focusTarget = null;
                // The focused colour is used only when the cell holds exactly one child, that
                // child is a MenuElement, and the root reports it as focused.
                if (childCount == 1 && getChild(0) instanceof MenuElement) {
                    focusTarget = (MenuElement) getChild(0);
                }
                if (focusTarget != null && getRoot().getFocused() == focusTarget)
                    g.setColor(palettes[layoutVersion][35]);
                else
                    g.setColor(palettes[layoutVersion][24]);
                UiPainter.drawTiledRow(g, left, top, right, spanY, 0, 1711276032, 1);
            } else if (style.equals("corner")) {
                UiPainter pnt = itemData.uiPainter;
                if (pnt.panelSprites != null) {
                    // Four copies of sprite 0 are placed 3 pixels inside the box, each mirrored
                    // differently; nothing is drawn while the painter has no panel sprites.
                    pnt.panelSprites[0].draw(g, left + 3, top + 3, 0, UiPainter.TRANS_MIRROR_XY);
                    pnt.panelSprites[0].draw(g, left + right - 3 - 11, top + 3, 0, UiPainter.TRANS_MIRROR_Y);
                    pnt.panelSprites[0].draw(g, left + 3, top + spanY - 3 - 12, 0, UiPainter.TRANS_MIRROR_X);
                    pnt.panelSprites[0].draw(g, left + right - 3 - 11, top + spanY - 3 - 12, 0, 0);
                }
            }
        }
        
        // Only the presence of bglogo matters, not its value; sprite 1 is drawn at the centre
        // point of the cell box.
        if ((bgLogo != null) && (itemData.uiPainter.panelSprites != null)
                && (itemData.uiPainter.panelSprites[1] != null)) {
            g.drawImage(itemData.uiPainter.panelSprites[1].image, (right >> 1) + left,
                    top + (spanY >> 1), 3);
        }
        
        if (flash != null) {
            g.setColor(0x0000ff00);
            // The overlay follows the global frame counter: ff shows on 2 of every 3 frames and fs
            // on 4 of every 5, while other values draw nothing.
            if (flash.equals("ff")) {
                if (MainCanvas.frameCounter % 3 > 0)
                    g.fillRoundRect(left, top, right, spanY, 5, 5);
            } else if (flash.equals("fs") && MainCanvas.frameCounter % 5 > 0) {
                g.fillRoundRect(left, top, right, spanY, 5, 5);
            }
        }
        
        for (int childIdx = 0; childIdx < childCount; childIdx++) {
            XmlWidget child = getChild(childIdx);
            // A nested table is laid out against a box one pixel larger on each side, matching the
            // cell border. itemData.y is decreased by one before painting and again after.
            // cornerX, innerTop and spanX are put back.
            boolean shifted = child instanceof Table;
            if (shifted) {
                cornerX--;
                innerTop--;
                itemData.y--;
                spanX += 2;
            }

            itemData = getChild(childIdx).paintInto(g, itemData);

            if (shifted) {
                cornerX++;
                innerTop++;
                itemData.y--;
                spanX -= 2;
            }
        }
        
        return itemData;
    }
    
    @Override
    public final void readAttributes(KXmlParser p) throws IOException, XmlPullParserException {
        // The recorded depth lets the read loop tell this cell's own closing td from one belonging
        // to a nested table.
        depth = p.getDepth();
        parseCommon(p);
        String wAttr = p.getAttributeValue(null, "w");
        String lwAttr = p.getAttributeValue(null, "lw");
        // lw takes precedence, and w is used only when lw is absent.
        if (lwAttr == null) lwAttr = wAttr;

        if (lwAttr != null) {
            lwAttr = lwAttr.trim();
            if (lwAttr.length() != 0) {
                try {
                    if (lwAttr.indexOf('%') >= 0) {
                        // The last character is taken to be the percent sign, so 30% gives unit 1
                        // and value 30.
                        lwAttr = lwAttr.substring(0, lwAttr.length() - 1);
                        widthUnit = 1;
                    } else {
                        widthUnit = 2;
                    }
                    int pctVal = Integer.parseInt(lwAttr);
                    // Values of 100 or more are not stored in widthValue.
                    if (pctVal < 100) {
                        widthValue = (short) pctVal;
                    }
                } catch (Exception ex) {
                    // Any parse failure falls back to an automatic width.
                    widthUnit = 0;
                }
            }
        }
        String styleAttr = p.getAttributeValue(null, "style");
        if ((styleAttr != null) && !styleAttr.equals("")) style = styleAttr;
        bgLogo = p.getAttributeValue(null, "bglogo");
        flash = p.getAttributeValue(null, "flash");
        String bcAttr = p.getAttributeValue(null, "bc");
        // bc is read as hex, and a non-hex value throws NumberFormatException out of this method.
        if ((bcAttr != null) && !bcAttr.equals("")) backgroundColor = Integer.parseInt(bcAttr, 16);
        String hideAttr = p.getAttributeValue(null, "hide");
        // Any hide value other than n hides the cell, and paintInto then returns at once.
        if ((hideAttr != null) && !hideAttr.equals("n")) visible = false;
        while (true) {
            // Each step hands text to parseContent and any start tag to parseChild, which must
            // leave the parser on that tag's end tag; the loop stops at the td end tag at this
            // cell's depth.
            p.next();
            String name = p.getName();
            parseContent(p);
            if (p.getEventType() == KXmlParser.START_TAG) {
                parseChild(p);
                p.require(KXmlParser.END_TAG, null, name);
            }
            if ((p.getEventType() == KXmlParser.END_TAG) && p.getName().equals("td") && (depth == p.getDepth()))
                return;
        }
    }
}
