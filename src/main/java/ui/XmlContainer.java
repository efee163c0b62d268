package ui;

import java.io.IOException;
import java.util.Vector;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A widget that holds child widgets in document order and parses them from its XML content.
 */
public abstract class XmlContainer extends XmlWidget {
    XmlWidget[] childItems = new XmlWidget[0];
    public short childCount = 0;
    /**
     * The parser depth of this element's start tag, so its parse loop stops at its own end tag.
     */
    int depth;

    /**
     * Returns the pressable widgets under root in document order, appended to out (a new Vector
     * when out is null). The children of hidden containers are skipped.
     */
    public static Vector collectItems(XmlWidget root, Vector out) {
        if (out == null) {
            out = new Vector();
        }
        if (root instanceof XmlContainer) {
            XmlContainer container = (XmlContainer) root;
            for (int i = 0; i < container.childCount; i++) {
                XmlWidget child = container.childItems[i];
                if (child instanceof XmlContainer) {
                    if (child.visible) {
                        collectItems(child, out);
                    }
                } else if (child.isPressable()) {
                    out.addElement(child);
                }
            }
        }
        return out;
    }

    /**
     * Returns null for an index out of range.
     */
    public final XmlWidget getChild(int i) {
        return i >= 0 && i < childCount ? childItems[i] : null;
    }

    public final int indexOf(XmlWidget widget) {
        for (int i = 0; i < childCount; i++) {
            if (childItems[i] == widget) {
                return i;
            }
        }
        return -1;
    }

    public final void appendChild(XmlWidget widget) {
        insertChild(widget, childCount);
    }

    /**
     * Puts widget at index i, shifting the later children back, and makes this its parent.
     */
    public final void insertChild(XmlWidget widget, int i) {
        if (childCount == childItems.length) {
            XmlWidget[] items = new XmlWidget[childCount + 4];
            System.arraycopy(childItems, 0, items, 0, childCount);
            childItems = items;
        }
        System.arraycopy(childItems, i, childItems, i + 1, childCount - i);
        childItems[i] = widget;
        childCount++;
        widget.parent = this;
    }

    public final void removeChildAt(int i) {
        if (i >= 0 && i < childCount) {
            System.arraycopy(childItems, i + 1, childItems, i, childCount - i - 1);
            childCount--;
            childItems[childCount] = null;
        }
    }

    public final void clear() {
        childItems = new XmlWidget[0];
        childCount = 0;
    }

    /**
     * Reads the attributes every container shares.
     */
    public final void parseCommon(KXmlParser p) {
        readName(p);
    }

    /**
     * Called on every event inside this element: text that is not blank becomes a text element.
     */
    public final void parseContent(KXmlParser p) throws IOException, XmlPullParserException {
        if (p.getEventType() == KXmlParser.TEXT) {
            String content = p.getText().trim();
            if (content.length() != 0) {
                MenuElement element = new MenuElement(this);
                element.setText(content);
                appendChild(element);
            }
        }
    }

    /**
     * Called on a start tag: parses the child widget it names and leaves the parser on the
     * matching end tag. Unknown tags are skipped.
     */
    public final void parseChild(KXmlParser p) throws IOException, XmlPullParserException {
        String tag = p.getName();
        XmlWidget widget;
        if ("tb".equals(tag)) {
            widget = new Table(this);
        } else if ("tr".equals(tag)) {
            widget = new Row(this);
        } else if ("td".equals(tag)) {
            widget = new Cell(this);
        } else if ("a".equals(tag)) {
            widget = new MenuElement(this);
        } else if ("i".equals(tag)) {
            widget = new InputField(this);
        } else {
            skipToEndTag(p, tag);
            return;
        }
        widget.readAttributes(p);
        appendChild(widget);
    }

    @Override
    public XmlWidget findByName(String name) {
        XmlWidget found = super.findByName(name);
        for (int i = 0; found == null && i < childCount; i++) {
            found = childItems[i].findByName(name);
        }
        return found;
    }

    @Override
    public void onHide() {
        super.onHide();
        for (int i = 0; i < childCount; i++) {
            childItems[i].onHide();
        }
    }
}
