/*
 * Represents a table row: it splits its Table's width into columns from each Cell's width setting,
 * places and paints each cell, grows to fit the tallest cell, and draws cell borders. Table
 * assigns spanY before painting and reads the row height back from the returned Config, whose y
 * has moved below the row. Heights parsed here from h or lh are turned into spanY by Table.
 */
package ui;

import app.ui.Graphics;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;
import java.io.IOException;

public final class Row extends XmlContainer {
    /**
     * Requested height, meaningful only when heightUnit is 1 (percent of the table height, capped
     * at 100) or 2 (pixels).
     */
    short heightValue = Short.MIN_VALUE;
    byte heightUnit = 0;
    String heightAttr;
    /**
     * First measured height, set on the first paint that lays out cells and left unchanged after
     * that.
     */
    public short rowHeight;
    public Row(XmlWidget parent) {
        this.parent = parent;
    }
    
    @Override
    public final Config paintInto(Graphics g, Config itemData) {
      if (!visible) return itemData;
      x = parent.cornerX;
      cornerX = x;
      spanX = parent.spanX;
      width = spanX;


      int top = itemData.y;
      int rowHeight = 0;

      short colCount = childCount;
      int tbGap = ((Table) parent).gap;
      // Gaps sit only between columns, so 3 columns with gap 2 lose 4 pixels: spanX 100 leaves
      // availWidth 96.
      int availWidth = spanX - tbGap * (colCount - 1);
      if (colCount > 0) {


        int[] colWidths = new int[colCount];
        int totalWidth = 0;
        int sizedCount = 0;
        for (int i = 0; i < colCount; i++) {
            Cell cell = (Cell) getChild(i);
          if (cell.widthUnit == 1) {
            colWidths[i] = cell.widthValue * availWidth / 100;
            totalWidth += colWidths[i];
            sizedCount++;
          } else if (cell.widthUnit == 2) {
            colWidths[i] = cell.widthValue;
            totalWidth += colWidths[i];
            sizedCount++;
          }
        }
        // Columns without a width share the rest equally, and rounding leftovers go to the last
        // column. Example: availWidth 97 and three cells with the first at 50% give 48, then (97 -
        // 48) / 2 = 24 for each of the others, for a total of 96, so the last column gets 25.
        if (colCount - sizedCount > 0) {
          int autoWidth = (availWidth - totalWidth) / (colCount - sizedCount);
          for (int i = 0; i < colCount; i++) {
            // A sized column whose computed width is 0 is also filled with the automatic width
            // here.
            if (colWidths[i] == 0) {
              colWidths[i] = autoWidth;
              totalWidth += colWidths[i];
            }
          }
          if (totalWidth < availWidth) {
            colWidths[(colCount - 1)] += availWidth - totalWidth;
          }
        } else if (totalWidth < availWidth) {
          colWidths[(colCount - 1)] += availWidth - totalWidth;
        }


        // With a gap the table skips its own fill, so its colour or style is written into cells
        // that have none of their own, and the cells keep it.
        if (tbGap > 0) {
          if (((Table) this.parent).backgroundColor != -1) {
            for (int i = 0; i < colCount; i++) {
                XmlWidget child = getChild(i);
              if (child.backgroundColor == -1) {
                child.backgroundColor = ((Table) this.parent).backgroundColor;
              }
            }
          } else if (((Table) this.parent).style != null) {
            String parentStyle = ((Table) this.parent).style;
            for (int i = 0; i < colCount; i++) {
                XmlWidget child = getChild(i);
              if (((child instanceof Cell)) && (((Cell) child).style == null)) {
                ((Cell) child).style = parentStyle;
              }
            }
          }
        }


        int childX = this.x;
        for (int j = 0; j < colCount; j++) {
            XmlWidget child = getChild(j);

          // Each cell's inner box sits one pixel inside its column box on every side.
          child.x = ((short) childX);child.y = ((short) top);

          child.cornerX = ((short) (child.x + 1));child.innerTop = ((short) (child.y + 1));

          child.width = ((short) colWidths[j]);
          child.spanX = ((short) (child.width - 2));

          childX += child.width;
          if (j < colCount - 1) childX += tbGap;

          itemData.x = child.cornerX;
          itemData.y = child.innerTop;
          itemData.rowHeight = 0;
          itemData = child.paintInto(g, itemData);

          // The cell's used height is its bottom plus 1 minus the row top, at least 1; the row
          // keeps the largest of these and its assigned spanY, and the cell's spanY becomes that
          // height minus its 2 border pixels.
          itemData.y += 1;
          int h = itemData.y + itemData.rowHeight - top;
          if (h <= 0) h = 1;

          if (rowHeight < h) rowHeight = h;
          if (rowHeight < this.spanY) rowHeight = this.spanY;
          child.spanY = ((short) (rowHeight - 2));
        }

        this.spanY = ((short) rowHeight);
        if (this.rowHeight == 0) this.rowHeight = ((short) rowHeight);

        // The row's top and height go back to the caller in the Config; y is moved to the row's
        // bottom at the end.
        itemData.y = (short) top;
        itemData.rowHeight = ((short) rowHeight);
        int x = this.x;

        // Borders are drawn only when the Config reports the row in view; heading n draws none,
        // and h2 adds a second, inset outline.
        if (itemData.isInView()) {
          g.setColor(palettes[layoutVersion][15]);
          for (int i = 0; i < colCount; i++) {
            getChild(i);
            if ((((Table) this.parent).heading != null) && (((Table) this.parent).heading.equals("n"))) break;

            g.drawRoundRect(x, top, colWidths[i], rowHeight, 5, 5);
            if ((((Table) this.parent).heading != null) && (((Table) this.parent).heading.equals("h2"))) {
              g.drawRoundRect(x + 1, top + 1, colWidths[i] - 2, rowHeight - 2, 4, 4);
            }

            x += colWidths[i];
            if (i < colCount - 1) x += tbGap;
          }
        }
      } else if (this.spanY > 0) {
        rowHeight = this.spanY;
      }

      // Hand back the next line position: the table's left edge, just below this row.
      itemData.x = this.parent.cornerX;
      itemData.y = ((short) (top + rowHeight));
      itemData.rowHeight = 0;
      return itemData;
    }

    @Override
    public final void readAttributes(KXmlParser p) throws IOException, XmlPullParserException {
        depth = p.getDepth();
        
        parseCommon(p);
        String hideAttr = p.getAttributeValue(null, "hide");
        if ((hideAttr != null) && !hideAttr.equals("n")) visible = false;
        heightAttr = p.getAttributeValue(null, "h");
        String lhAttr = p.getAttributeValue(null, "lh");
        // lh overrides h when present.
        if (lhAttr != null) heightAttr = lhAttr;



        if (heightAttr != null) {
          heightAttr = heightAttr.trim();
          if (heightAttr.length() != 0) {
            try {
              // The format matches Cell widths: a trailing percent sign means unit 1, otherwise
              // pixels; percentages above 100 are cut to 100, and a parse failure means automatic
              // height.
              if (heightAttr.indexOf('%') >= 0) {
                heightAttr = heightAttr.substring(0, heightAttr.length() - 1);
                heightUnit = 1;
              } else {
                heightUnit = 2;
              }
              int hVal = Integer.parseInt(heightAttr);
              heightValue = ((short) hVal);
              if ((heightUnit == 1) && (hVal > 100)) {
                heightValue = 100;
              }
            } catch (Exception e) {
              heightUnit = 0;
            }
          }
        }
        // Child start tags are parsed recursively until this row's own tr end tag at the recorded
        // depth.
        while (true) {
            p.next();
            String name = p.getName();
            if (p.getEventType() == KXmlParser.START_TAG) {
                parseChild(p);
                p.require(KXmlParser.END_TAG, null, name);
            }
            if ((p.getEventType() == KXmlParser.END_TAG) && p.getName().equals("tr")
                    && (depth == p.getDepth()))
                return;
        }
    }
}
