/*
 * Represents a table: it sizes and centres itself within its parent, splits its height among its
 * rows, paints its background and logo, paints the rows in order, then draws an optional rim. The
 * rows share one Config whose y moves down by each row's height plus the gap; its incoming
 * rowHeight places the table below what came before. The measured height is stored for the next
 * paint's background. The class also moves focus up or down through one column of cells and reads
 * its settings from a tb element.
 */
package ui;

import app.download.MainCanvas;
import app.ui.Graphics;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;
import java.io.IOException;

public final class Table extends XmlContainer {
    /**
     * Border mode read from ln; it defaults to h1, and Row checks it for n and h2 when drawing
     * cell borders.
     */
    String heading;
    String heightAttr;
    String widthAttr;
    public String rim;
    public String style;
    public String bgLogo;
    /**
     * Number of rows unless lnum is given; it is set at the end of readAttributes.
     */
    public int lineNumber = -1;
    /**
     * Content height measured at the end of the last paint; background drawing uses this value, so
     * it is 0 before the first paint.
     */
    short height = 0;
    /**
     * Pixel space between rows and between cells; when above 0 the table skips its own fill and
     * Row passes the colour or style to the cells.
     */
    public int gap = 0;

    public Table(XmlWidget parent) {
        this.parent = parent;
    }

    @Override
    public final Config paintInto(Graphics g, Config itemData) {
        if (!visible) return itemData;
        
        int originX;
        int originY;
        int tableWidth;
        int i;
        
        if (parent != null) {
            // A w without a percent sign is pixels, otherwise it is a percentage of the parent's
            // inner width; either way the table is centred. Example: parent spanX 200 and w 50%
            // give spanX 100 and cornerX = parent.cornerX + 50.
            if (widthAttr != null) {
                if (widthAttr.indexOf('%') < 0) {
                    tableWidth = Short.parseShort(widthAttr);
                    spanX = (short) (tableWidth);
                    width = spanX;
                    cornerX = (short) (parent.cornerX + ((parent.spanX - tableWidth) / 2));
                    x = cornerX;
                } else {
                    int pct = Integer.parseInt(widthAttr.substring(0, widthAttr.indexOf('%')));
                    spanX = (short) ((parent.spanX * pct / 100));
                    width = spanX;
                    cornerX = (short) (parent.cornerX + ((parent.spanX - spanX) / 2));
                    x = cornerX;
                }
            } else {
                spanX = parent.spanX;
                width = spanX;
                cornerX = parent.cornerX;
                x = cornerX;
            }

            // Outside a cell a percent height is taken of the parent's inner height; inside a cell
            // it is taken of the full cell box (spanY + 2), and only once the cell has a positive
            // spanY. Without h, spanY keeps its previous value.
            if ((heightAttr != null) && !(parent instanceof Cell)) {
                if (heightAttr.indexOf('%') < 0) {
                    spanY = Short.parseShort(heightAttr);
                    innerTop = parent.innerTop;
                    y = innerTop;
                } else {
                    i = Integer.parseInt(heightAttr.substring(0, heightAttr.indexOf('%')));
                    spanY = (short) ((parent.spanY * i / 100));
                    innerTop = parent.innerTop;
                    y = innerTop;
                }
            } else if ((heightAttr != null) && (parent instanceof Cell)) {
                if (heightAttr.indexOf('%') < 0) {
                    spanY = Short.parseShort(heightAttr);
                    innerTop = parent.innerTop;
                    y = innerTop;
                } else if (parent.spanY > 0) {
                    i = Integer.parseInt(heightAttr.substring(0, heightAttr.indexOf('%')));
                    spanY = (short) (((parent.spanY + 2) * i / 100));
                    innerTop = parent.innerTop;
                    y = innerTop;
                }
            }
        }
        itemData.x = cornerX;
        
        // Inside a cell the table starts below the Config's current rowHeight; elsewhere, a table
        // that is not its parent's first child starts that height plus 3 pixels lower.
        if ((parent != null) && (parent instanceof Cell)) {
            itemData.y += itemData.rowHeight;
        } else if (((XmlContainer) parent).indexOf(this) > 0) {
            itemData.y += itemData.rowHeight + 3;
        }
        originX = itemData.x;
        originY = itemData.y;
        // rowHeight is cleared so the first row starts at originY.
        itemData.rowHeight = 0;
        short nc = childCount;
        i = nc;
        int[] rowHeights = new int[i];
        
        if (nc > 0) {
            int zeroRows = 0;
            for (int i1 = 0; i1 < i; i1++) {
                if (getChild(i1) instanceof Row) {
                    Row row = (Row) getChild(i1);
                    // Percent rows take a share of spanY (only when spanY is positive), and pixel
                    // rows take their value; rows with no cells are marked -1 so they can share
                    // the leftover space.
                    if (row.heightUnit == 1 && spanY > 0) {
                        rowHeights[i1] = spanY * row.heightValue / 100;
                    } else if (row.heightUnit == 2) {
                        rowHeights[i1] = row.heightValue;
                    }
                    if (row.childCount == 0) {
                        rowHeights[i1] = -1;
                        zeroRows++;
                    }
                }
            }
            
            int remaining;
            if (zeroRows > 0) {
                // Leftover space for empty rows is the table height minus the spanY of non-empty
                // rows, split evenly with a floor of 4. Example: spanY 100, non-empty rows of 40
                // and 20, and two empty rows give (100 - 60) / 2 = 20 each; with spanY 60 nothing
                // is left over, so each gets 4.
                int minSpace = 0;
                for (int i2 = 0; i2 < i; i2++) {
                    if (getChild(i2) instanceof Row) {
                        Row r = (Row) getChild(i2);
                        if (r.childCount > 0 && r.spanY > 0) {
                            minSpace += r.spanY;
                        }
                    }
                }
                
                if ((spanY > minSpace)
                        && ((remaining = (spanY - minSpace) / zeroRows) >= 4)) {
                    ;
                } else {
                    remaining = 4;
                }
            } else {
                remaining = 0;
            }
            
            for (int i3 = 0; i3 < i; i3++) {
                if (rowHeights[i3] == -1) {
                    rowHeights[i3] = remaining;
                }
            }
        }
        
        for (i = 0; i < nc; i++) {
            // Only positive results overwrite a row's spanY; rows left at 0 keep the height from
            // their last paint.
            if (rowHeights[i] > 0) {
                (getChild(i)).spanY = (short) (rowHeights[i]);
            }
        }
        // The background fill runs only when there is no gap, and it uses the height stored by the
        // previous paint.
        if (backgroundColor != -1) {
            if (gap == 0) {
                g.setColor(backgroundColor);
                g.fillRoundRect(originX, originY, width, (int) height, 5, 5);
            }
        } else if (style != null) {
            // The wk image is drawn when jadVersion is 2, at the centre point of the parent's
            // inner box, whatever the gap.
            if (style.equals("wk") && MainCanvas.jadVersion == 2) {
                g.drawImage(UiPainter.ballImage, parent.cornerX + 1 + (parent.spanX >> 1), parent.innerTop + 1 + (parent.spanY >> 1), 3);
            }
            
            if (gap == 0) {
                if (style.equals("hb")) {
                    g.setColor(palettes[layoutVersion][26]);
                    g.fillRoundRect(originX, originY, width, height, 5, 5);
                } else if (style.equals("b")) {
                    g.setColor(palettes[layoutVersion][27]);
                    g.fillRoundRect(originX, originY, width, height, 5, 5);
                } else if (style.equals("nl")) {
                    g.setColor(palettes[layoutVersion][28]);
                    g.fillRoundRect(originX, originY, width, height, 5, 5);
                } else if (style.equals("d")) {
                    g.setColor(palettes[layoutVersion][29]);
                    g.fillRoundRect(originX, originY, width, height, 5, 5);
                } else if (style.equals("dd")) {
                    g.setColor(palettes[layoutVersion][30]);
                    g.fillRoundRect(originX, originY, width, height, 5, 5);
                } else if (style.equals("g")) {
                    // This is the same gradient and grid drawing as in Cell, over the table's
                    // stored height and width.
                    for (i = 0; i < height; i++) {
                        g.setColor(blendColor(palettes[layoutVersion][31],
                                palettes[layoutVersion][32], i, height));
                        if (i == 0 || i == height - 1) {
                            g.fillRect(originX + 2, originY + i, width - 4, 1);
                        } else if (i == 1 || i == height - 2) {
                            g.fillRect(originX + 1, originY + i, width - 2, 1);
                        } else {
                            g.fillRect(originX, originY + i, width, 1);
                        }
                    }
                } else if (style.equals("gr")) {
                    g.setColor(palettes[layoutVersion][33]);
                    g.fillRoundRect(originX, originY, width, height, 5, 5);
                    g.setColor(palettes[layoutVersion][34]);
                    for (i = 0; i <= (height - 4) / 4; i++) {
                        g.drawLine(originX, originY + 2 + i * 4, width
                                + originX - 1, originY + 2 + i * 4);
                    }
                    for (i = 0; i <= (width - 4) / 6; i++) {
                        g.drawLine(originX + 2 + i * 6, originY, originX + 2 + i * 6,
                                originY + height - 1);
                    }
                }
            }
        }
        
        if (bgLogo != null) {
            if (itemData.uiPainter.panelSprites != null
                    && itemData.uiPainter.panelSprites[1] != null) {
                g.drawImage(itemData.uiPainter.panelSprites[1].image,
                        (width >> 1) + originX, (height >> 1) + originY, 3);
            }
        }
        int lastY = 0;
        for (i = 0; i < childCount; i++) {
            // Before the last row is painted it is stretched to fill the table: a single row is
            // raised to spanY, otherwise the last row gets spanY minus the rows and gaps already
            // placed, minus 1. Example: spanY 100 and two rows of 30 with gap 2 give lastY 64, so
            // the last row becomes 35.
            if (i == childCount - 1) {
                if (i == 0) {
                    if ((spanY > 0) && (getChild(i).spanY < spanY)) {
                        getChild(i).spanY = (short) (spanY);
                    }
                } else if ((spanY > 0) && (lastY < spanY)) {
                    getChild(i).spanY = (short) (spanY - lastY - 1);
                }
            }
            
            // Each row returns a Config whose y is already past that row; the gap is added only
            // between rows.
            itemData = getChild(i).paintInto(g, itemData);
            
            if (i < childCount - 1) itemData.y += gap;
            
            lastY += getChild(i).spanY;
            if (i < childCount - 1) lastY += gap;
        }
        
        // This is the measured height for the next paint; inside a cell it is raised to the full
        // cell box when it is smaller than the cell's inner height.
        height = (short) (itemData.y - originY);
        
        if ((parent != null) && (parent instanceof Cell)
                && (height < parent.spanY)) {
                height = (short) (parent.spanY + 2);
        }
        
        // Rims are drawn only for tables outside cells that have more than 1 pixel of content.
        if (!(parent instanceof Cell) && itemData.y - originY > 1) {
            if (rim != null && rim.equals("r2")) {
                // Save clip state
                int saveX = g.getClipX();
                int saveY = g.getClipY();
                int saveW = g.getClipWidth();
                int saveH = g.getClipHeight();
                
                // Layer 1: base border (color 12)
                g.setColor(palettes[layoutVersion][12]);
                // Each layer sets the clip relative to the saved one before drawing.
                g.setClip(saveX, saveY, saveW, saveH);
                g.drawRect(originX, originY, width + 1, itemData.y - originY + 1);
                g.drawRoundRect(originX, originY, width, itemData.y - originY, 5, 5);
                
                // Layer 2: offset by -1,-1, shifted border (color 13)
                g.setColor(palettes[layoutVersion][13]);
                g.setClip(saveX - 1, saveY - 1, saveW, saveH);
                g.drawRect(originX - 1, originY - 1, width, itemData.y - originY);
                g.drawRoundRect(originX - 1, originY - 1, width + 2, itemData.y - originY + 2, 5, 5);
                
                // Layer 3: right edge (color 14)
                g.setColor(palettes[layoutVersion][14]);
                g.setClip(saveX, saveY, saveW + 1, saveH + 1);
                g.drawRect(originX - 2 + width, originY - 1, 4, itemData.y - originY);
                g.drawRoundRect(originX - 1, originY - 1, width + 2, itemData.y - originY + 2, 5, 5);
                
                // Layer 4: bottom edge
                g.setClip(saveX, saveY, saveW + 1, saveH + 1);
                g.drawRect(originX - 2, itemData.y - 2, width + 4, 4);
                
                // Layer 5: offset left-1, outer rounded border
                g.drawRoundRect(originX - 1, originY - 1, width + 2, itemData.y - originY + 2, 5, 5);
                
                // Restore clip
                g.setClip(saveX, saveY, saveW, saveH);
            } else if ((rim != null) && rim.equals("r1")) {
                // r1 draws a single rounded outline one pixel outside the content.
                g.setColor(palettes[layoutVersion][13]);
                g.drawRoundRect(originX - 1, originY - 1, width + 2,
                        itemData.y - originY + 2, 5, 5);
            }

            // A table that is not its parent's last child leaves 3 pixels below it.
            if (((XmlContainer) parent).indexOf(this) != ((XmlContainer) parent).childCount - 1) {
                itemData.y += 3;
            }
        }
        
        return itemData;
    }
    
    @Override
    public final XmlWidget findDescendant(XmlWidget from, byte direction) {
        // from must sit directly inside a cell of one of this table's rows; that cell's column
        // index is reused in the neighbouring rows.
        XmlContainer cell = (XmlContainer) from.parent;
        XmlContainer row = (XmlContainer) cell.parent;
        int col = row.indexOf(cell);
        int idx = indexOf(row);
        XmlContainer found = null;

        // Direction 0 walks up and direction 1 walks down through the rows, returning the first
        // child of the same-column cell when that child is pressable. When no row matches, or for
        // any other direction, the search passes to the parent with this table as the origin.
        switch (direction) {
            case 0:
                while (idx >= 0) {
                    if (idx >= 0 && childCount > 0) {
                        XmlContainer prevRow = (XmlContainer) getChild(--idx);
                        if (prevRow != null && prevRow.getChild(col) != null) {
                            found = (XmlContainer) prevRow.getChild(col);
                            if (found != null && found.childCount > 0) {
                                if (found.getChild(0).isPressable()) {
                                    return found.getChild(0);
                                }
                            }
                        }
                    }
                }
                break;
            case 1:
                while (idx < childCount) {
                    if (++idx < childCount && childCount > 0) {
                        XmlContainer nextRow = (XmlContainer) getChild(idx);
                        if (nextRow != null && nextRow.getChild(col) != null) {
                            found = (XmlContainer) nextRow.getChild(col);
                            if (found != null && found.childCount > 0) {
                                if (found.getChild(0).isPressable()) {
                                    return found.getChild(0);
                                }
                            }
                        }
                    }
                }
                break;
        }

        return parent.findDescendant(this, direction);
    }
    
    @Override
    public final void readAttributes(KXmlParser p) throws IOException, XmlPullParserException {
        depth = p.getDepth();
        
        // ln defaults to h1, so heading is never null after reading.
        String lnAttr = p.getAttributeValue(null, "ln");
        if (lnAttr == null) lnAttr = "h1";

        heading = lnAttr;
        
        rim = p.getAttributeValue(null, "rim");
        widthAttr = p.getAttributeValue(null, "w");
        heightAttr = p.getAttributeValue(null, "h");
        String lineNumAttr = p.getAttributeValue(null, "lnum");
        if (lineNumAttr != null) lineNumber = Integer.parseInt(lineNumAttr);
        String styleAttr = p.getAttributeValue(null, "style");
        
        if ((styleAttr != null) && !styleAttr.equals(""))
            style = styleAttr;
        
        bgLogo = p.getAttributeValue(null, "bglogo");
        String bcAttr = p.getAttributeValue(null, "bc");
        // bc is read as hex and gap and lnum as decimal; a malformed value throws
        // NumberFormatException out of this method.
        if ((bcAttr != null) && !bcAttr.equals("")) backgroundColor = Integer.parseInt(bcAttr, 16);
        String gapAttr = p.getAttributeValue(null, "gap");
        
        if ((gapAttr != null) && !gapAttr.equals(""))
            gap = Integer.parseInt(gapAttr);
        
        String hideAttr = p.getAttributeValue(null, "hide");
        if ((hideAttr != null) && !hideAttr.equals("n")) visible = false;
        parseCommon(p);
        // Child start tags are parsed recursively until the tb end tag at this table's depth;
        // lineNumber then defaults to the number of rows.
        while (true) {
            p.next();
            String name = p.getName();
            if (p.getEventType() == KXmlParser.START_TAG) {
                parseChild(p);
                p.require(KXmlParser.END_TAG, null, name);
            }
            if ((p.getEventType() == KXmlParser.END_TAG) && p.getName().equals("tb")
                    && (depth == p.getDepth())) {
                if (lineNumAttr == null)
                    lineNumber = childCount;
                return;
            }
        }
    }
}
