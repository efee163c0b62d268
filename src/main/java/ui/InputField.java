package ui;

import app.core.App;
import app.download.MainCanvas;
import app.ui.Command;
import app.ui.Graphics;
import app.ui.InputDialog;
import app.ui.MenuBinder;
import app.ui.Screen;
import java.io.IOException;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The form input field, the "i" tag: <i nm='name' val='value'>label</i>. It shows its label and
 * a box with its value. Activating it opens the native InputDialog; OK takes the typed text as the
 * value, and both buttons come back here through App.dispatcher and return to the form's screen.
 * MainCanvas.dialogForm holds the dialog while it is up.
 * Form commands submit it as ":name=value".
 */
public class InputField extends XmlWidget {
    /**
     * The dialog title of a field without a label.
     */
    public static String hintText;
    public String label;
    public String value = "";
    private InputDialog dialog;
    private Screen previous;

    public InputField(XmlWidget parent) {
        this.parent = parent;
    }

    @Override
    public Config paintInto(Graphics g, Config config) {
        if (!visible) {
            return config;
        }
        boolean focused = getRoot().getFocused() == this;
        int right = parent.cornerX + parent.spanX;
        int labelWidth = label != null ? Config.font.stringWidth(label) + 2 : 0;
        int boxHeight = Config.lineHeight + 2;
        // The box keeps room for four characters; otherwise the field starts a new row.
        if (right - config.x - labelWidth < Config.charWidth * 4 && config.x > parent.cornerX) {
            config.y += config.rowHeight;
            config.x = parent.cornerX;
        }
        if (config.rowHeight < boxHeight) {
            config.rowHeight = (short) boxHeight;
        }
        int boxX = config.x + labelWidth;
        int boxWidth = right - boxX - 1;
        x = config.x;
        y = config.y;
        width = (short) (right - config.x);
        height = (short) boxHeight;
        if (config.isInView()) {
            g.setColor(palettes[layoutVersion][3]);
            if (label != null) {
                g.drawString(label, config.x, config.y + 1, 20);
            }
            g.setColor(palettes[layoutVersion][focused ? 35 : 24]);
            g.fillRect(boxX, config.y, boxWidth, boxHeight - 1);
            g.setColor(focused ? 65280 : palettes[layoutVersion][15]);
            g.drawRect(boxX, config.y, boxWidth, boxHeight - 1);
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.clipRect(boxX + 1, config.y, boxWidth - 2, boxHeight);
            g.setColor(palettes[layoutVersion][3]);
            g.drawString(value, boxX + 2, config.y + 1, 20);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        hitRects = new short[][] { { config.x, config.y, (short) right, (short) (config.y + boxHeight) } };
        config.x = (short) right;
        return config;
    }

    @Override
    public void readAttributes(KXmlParser p) throws IOException, XmlPullParserException {
        readName(p);
        String val = p.getAttributeValue(null, "val");
        if (val != null) {
            value = val;
        }
        String text = p.nextText().trim();
        if (text.length() != 0) {
            label = text;
        }
        skipToEndTag(p, "i");
    }

    @Override
    public boolean isPressable() {
        return visible;
    }

    @Override
    public boolean containsPoint(int x, int y) {
        return hitRects != null && x > hitRects[0][0] && y > hitRects[0][1] && x < hitRects[0][2] && y < hitRects[0][3];
    }

    /**
     * Runs every frame while the field has focus: fire, '*' or the left soft key opens it.
     */
    @Override
    public void handleKeys() {
        MenuForm root = getRoot();
        if (root.host != null && (root.host.isKeyDown((byte) 14) || root.host.isKeyDown((byte) 15) || root.host.isKeyDown((byte) 17))) {
            root.host.clearKeys();
            open();
        }
    }

    /**
     * A tap on the focused field opens it.
     */
    @Override
    public void handlePointer(int x, int y) {
        open();
    }

    private void open() {
        dialog = new InputDialog(label != null ? label : hintText, value);
        App.instance.dispatcher = this;
        MenuBinder binder = MenuBinder.bind(App.instance);
        previous = binder.getScreen();
        MainCanvas.self.dialogForm = dialog;
        binder.setScreen(dialog);
    }

    /**
     * The dialog's OK takes the typed text; OK and back both return to the screen shown before.
     */
    public void dispatch(Command c, Object src) {
        if (c == dialog.okCommand) {
            value = dialog.getValue();
        }
        MainCanvas.self.dialogForm = null;
        MenuBinder.bind(App.instance).setScreen(previous);
    }
}
