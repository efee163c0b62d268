/*
 * Loads and decodes the game's packed resource files and saved records, and draws UI elements,
 * outlined text and tile frames from them. Binary loaders read big-endian counts followed by rows
 * of shorts or bytes from streams opened by openResource, and the Vector readers that take a
 * stream append to a caller's list, some with an id shift. Text setup has an order: loadTexts
 * fills chineseText and functionTable, then initTextTables derives menu labels, default bar slots
 * and uiText, which getText and textsFor read. loadUiData2 must run before the element sizing and
 * drawing overrides, which index spriteIndex and sprites2. Template strings live in MainCanvas
 * tables shared by registerBracedStrings, readLocalizedStrings, updateStrings and
 * getLocalizedText.
 */
package app.download;

import app.recordstore.RecordStore;
import app.recordstore.RecordStoreException;
import app.recordstore.RecordStoreNotFoundException;
import app.ui.Graphics;
import app.ui.Image;
import app.world.Actor;
import app.world.Monster;
import game.EffectPool;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import platform.Connector;
import ui.MenuForm;
import ui.MessageBox;
import ui.PictureInfo;
import ui.UiPainter;
import ui.InputField;

/**
 * The six instance methods override UiPainter; every other member is static and shared.
 */
public final class GameResources extends UiPainter {

    /**
     * Slot k holds the picture loaded from k.png by loadSpritesDefault or loadSpritesAlt; a slot
     * whose load threw stays null.
     */
    public static PictureInfo[] sprites2;
    /**
     * One row per child of function.xml, holding the first four |-separated fields of its text;
     * rows for null children stay all null.
     */
    public static String[][] functionTable;
    public static String[][] defaultBarSlots;
    /**
     * Text of each child of Chinese.xml, in child order; the other text tables are filled from
     * fixed indexes into it.
     */
    public static String[] chineseText;
    /**
     * Filled by initTextTables and read through getText and textsFor.
     */
    public static String[] uiText;

    public static short[] tileGroupA = { 0, 55, 2, 3, 1, 58 };
    public static short[] tileGroupB = { 53, 60, 3, 1, 0 };
    public static short[] tileGroupC = { 0, 60, 3, 1 };
    public static short[] tileGroupD = { 59, 60, 3, 1, 0, 61 };
    public static short[] tileGroupE = { 0, 58, 57, 56, 55, 1, 2, 3 };
    public static final short[] tileGroupF = { 8, 9, 10, 11, 12, 13, 14 };
    public static final short[] tileGroupG = { 15, 16, 17, 18, 19, 20 };
    public static final short[] tileGroupH = { 34, 35, 36 };

    /**
     * Replaced by the first int of uiId1.dat in loadUiData2, and then used as the length of
     * sprites2.
     */
    public static int spriteCount2 = 13;

    /**
     * Seven rows of option labels built by initTextTables; row 2 mixes a text entry with fixed
     * percentage labels.
     */
    public static String[][] optionLabels = new String[7][];

    public static final short[] tileGroupI = { 37, 38, 39, 40, 41, 42, 43,
            44, 45, 46, 47, 48, 49, 50, 51 };

    /**
     * Ids from 4160 up (5000 after adding 840) are actor sizes: after reducing modulo 5000, a
     * remainder from 1000 is sized from the first sorted motion and npcData[0], and a smaller one
     * is remapped by Monster.remapSpriteId and measured from its motion list. Lower ids index
     * spriteIndex pairs, so id 3 reads sheet spriteIndex[6]. For example 4170 becomes 5010 and
     * then 10, a monster id, while 5200 becomes 6040 and then 1040, the npcData branch.
     */
    @Override
    public final int elementWidth(int elementId) {
        elementId += 840;

        if (elementId >= 5000) {
            elementId %= 5000;
            if (elementId >= 1000) {
                return Actor.spriteWidth(
                        Actor.motionData[Actor.sortTable[0][1]][0],
                        Actor.npcData[0]);
            }

            short tile = Monster.remapSpriteId((short) elementId);
            return Actor.frameHeight(((short[]) Actor.motionListFor(tile)
                    .elementAt(((short[]) Actor.sortLists.elementAt(tile))[1]))[0],
                    tile);
        }

        elementId -= 840;
        return sprites2[spriteIndex[elementId << 1]].width;
    }

    @Override
    public final int elementHeight(int elementId) {
        // Uses the same id ranges as elementWidth.
        elementId += 840;

        // Id 5200 again ends at 1040 here, since 6040 - 5000 = 1040, so both methods take the same
        // branch for it.
        if (elementId >= 5000) {
            elementId -= 5000;
            if (elementId >= 1000) {
                return Actor.spriteHeight(
                        Actor.motionData[Actor.sortTable[0][1]][0],
                        Actor.npcData[0]);
            }

            short tile = Monster.remapSpriteId((short) elementId);
            return Actor.frameWidth(((short[]) Actor.motionListFor(tile)
                    .elementAt(((short[]) Actor.sortLists.elementAt(tile))[1]))[0],
                    tile);
        }

        elementId -= 840;
        return sprites2[spriteIndex[elementId << 1]].height;
    }

    /**
     * The last entry of text selects the measure: 0 means a motion and any other value an
     * equipment entry, so text must hold at least one entry.
     */
    @Override
    public final int formulaWidth(short[] text) {
        return text[text.length - 1] == 0 ? Actor.motionWidth(text) : Actor
                .equipOffsetX(text);
    }

    @Override
    public final int formulaHeight(short[] text) {
        return text[text.length - 1] == 0 ? Actor.motionHeight(text) : Actor
                .equipOffsetY(text);
    }

    /**
     * Uses the same 840 and 5000 thresholds as elementWidth; actor ids draw through Actor.drawIcon
     * with the remainder after subtracting 5000. For a UI id the odd spriteIndex slot supplies the
     * frame, so id 3 draws frame spriteIndex[7] of sheet spriteIndex[6].
     */
    @Override
    public final void drawElement(Graphics g, int elementId, int x,
            int y, int relativeInfo) {
        elementId += 840;
        if (elementId >= 5000) {
            elementId -= 5000;
            Actor.drawIcon(g, elementId, x, y);
        } else {
            elementId -= 840;
            try {
                sprites2[spriteIndex[elementId << 1]].draw(g, x, y,
                        spriteIndex[(elementId << 1) + 1], relativeInfo);
            } catch (Exception e) {
                // Any failure, such as a null sprites2 slot left by a failed image load or an id
                // past the end of spriteIndex, draws frame 61 of the shared sprite set instead.
                MainCanvas.sprites.drawFrame(g, 61, x, y, 0);
            }
        }
    }

    @Override
    public final void drawFormula(Graphics g, short[] text, int x, int y,
            int relativeInfo, int anchor) {
        if (text[text.length - 1] == 0) {
            Actor.drawMotionAt(g, text, x, y, relativeInfo, anchor);
        } else {
            Actor.drawEquipmentAt(g, text, x, y);
        }
    }


    /**
     * Two bytes per UI element: the even slot is the sprites2 sheet and the odd slot the frame. It
     * stays null until loadUiData2 reads uiId1.dat, and it is read only once.
     */
    private static byte[] spriteIndex;

    /**
     * Joins with commas and no spaces: {"a","b"} gives "a,b", an empty array gives "" and null
     * gives null.
     */
    public static String join(String[] strs) {
        StringBuffer result = null;

        if (strs != null) {
            result = new StringBuffer();
            for (int i = 0; i < strs.length; i++) {
                result.append(strs[i]);
                if (i != strs.length - 1) {
                    result.append(',');
                }
            }
        }

        return result != null ? result.toString() : null;
    }

    /**
     * Reads an int count and then that many three-short entries, appending each as a new short[3]
     * to list, or to a new Vector when list is null. dis is closed at the end; on an IOException
     * the error is printed and the entries read so far stay in the list.
     */
    public static Vector readTriples(DataInputStream dis, Vector list) {
        try {
            if (list == null) {
                list = new Vector();
            }

            int n = dis.readInt();
            for (int i = 0; i < n; i++) {
                list.addElement(new short[] { dis.readShort(), dis.readShort(),
                        dis.readShort() });
            }
            dis.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * Same format as readTriples, read from a resource opened by openResource. The result is
     * always a new Vector, and both streams are closed on success.
     */
    public static Vector loadTriples(final String filename, Vector list) {
        InputStream input = openResource(filename);
        DataInputStream dis = new DataInputStream(input);

        try {
            list = new Vector();

            int n = dis.readInt();
            for (int i = 0; i < n; i++) {
                list.addElement(new short[] { dis.readShort(), dis.readShort(),
                        dis.readShort() });
            }
            dis.close();
            input.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return list;
    }



    /**
     * Replaces the contents of the named store with data as its single record; null data writes
     * nothing.
     */
    public static void saveRecord(final byte[] data, final String filename) {
        accessRecordStore(false, data, filename);
    }


    /**
     * Encodes each string with writeUTF back to back and saves the bytes as the record, which
     * readStringArray reads back in the same order. A null array does nothing; if encoding fails,
     * result stays null and accessRecordStore writes nothing. chineseText must be loaded, since
     * its entry 303 prefixes the log line.
     */
    static void writeStrings(final String[] strs, final String record) {
        if (strs != null) {

            byte[] result = null;
            ByteArrayOutputStream bio = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bio);

            try {
                for (int i = 0; i < strs.length; i++) {
                    output.writeUTF(strs[i]);
                }
                result = bio.toByteArray();
                bio.close();
                output.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            accessRecordStore(false, result, record);
            System.out
                    .println(chineseText[303] + record);
        }

    }

    /**
     * Reads (read true) or writes the first record of the named store; a write with null data
     * returns at once without touching the store. Any exception from deleting, opening, writing or
     * reading is printed, and the method then returns null, as it also does for a read of an empty
     * store.
     */
    private static byte[] accessRecordStore(final boolean read,
            final byte[] data, final String record) {
        byte[] result = null;

        if (data != null || read) {
            RecordStore rs = null;

            try {
                // A write first deletes the whole store, so the record written becomes its only
                // one and nothing from the earlier contents survives.
                if (!read) {
                    try {
                        RecordStore.delete(record);
                    } catch (final RecordStoreNotFoundException ex) {
                        // a store written for the first time has nothing to delete
                    }
                }

                rs = RecordStore.open(record, true);
                // An empty store takes the data as a new record on a write; on a read it leaves
                // result null.
                if (rs.getNumRecords() == 0) {
                    if (!read) {
                        rs.addRecord(data, data.length);
                    }
                } else if (!read) {
                    rs.replaceFirstRecord(data);
                } else {
                    result = rs.readFirstRecord();
                }
                rs.commit();
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }

        return result;

    }

    /**
     * Walks from one character at a time, closing a piece after each separator and at the last
     * character; each piece then has separators turned into spaces and is trimmed. "a,,b" with ','
     * gives "a,", "," and "b", trimmed to "a", "" and "b". A trailing separator adds no empty
     * piece, so "a," gives just "a", and an empty string gives an empty array.
     */
    public static String[] splitOn(String from, char separator) {
        int l = from.length();
        String s = "";
        Vector vStrs = new Vector();
        for (int i = 0; i < l; i++) {
            s = "";
            for (int j = 0; j < l; j++) {
                char c = from.charAt(i);
                s += c;
                if (i == l - 1) {
                    vStrs.addElement(s);
                    break;
                }
                if (c == separator) {
                    vStrs.addElement(s);
                    break;
                }
                i++;
            }
        }
        String[] ss = new String[vStrs.size()];
        for (int i = 0; i < ss.length; i++) {
            ss[i] = ((String) vStrs.elementAt(i)).replace(separator, ' ')
                    .trim();
        }
        return ss;
    }

    /**
     * Returns n strings decoded in writeStrings order, or null when the store has no record. If
     * the data runs out, the IOException is printed and the remaining slots stay null, so asking
     * for 5 from a record of 3 gives 3 strings and 2 nulls.
     */
    static String[] readStringArray(final String record, final int n) {
        final String[] result = new String[n];
        byte[] data = accessRecordStore(true, null, record);

        if (data != null) {
            ByteArrayInputStream bio = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(bio);
            for (int i = 0; i < result.length; i++) {
                try {
                    result[i] = input.readUTF();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    break;
                }
            }
        } else {
            return null;
        }
        return result;
    }

    /**
     * Returns null when Image.loadAsset throws an IOException, after printing it.
     */
    public static Image loadImage(final String filename) {
        Image result = null;
        try {
            result = Image.loadAsset(filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return result;
    }

    /**
     * Each of the int-counted groups holds an int entry count followed by three shorts per entry,
     * the first packed as drawFrame decodes it. Groups are appended to list, or to a new Vector
     * when list is null, and dis is closed afterwards.
     */
    public static Vector readShortArrays(DataInputStream dis, Vector list, int shift) {
        try {
            if (list == null) {
                list = new Vector();
            }

            int n = dis.readInt();
            for (int i = 0; i < n; i++) {
                final int m = dis.readInt();
                short[] ids = new short[m * 3];
                for (int j = 0; j < m; j++) {
                    ids[j * 3] = dis.readShort();
                    // Tile numbers count from shift, the tiles loaded before; tile 1023 (-1) marks
                    // an entry to skip and stays. With shift 2, packed 330 (tile 5, flags 10)
                    // becomes 458 (tile 7, flags 10).
                    ids[j * 3] = (short) ((ids[j * 3] >> 6 & 1023) == 1023 ? ids[j * 3]
                            : ids[j * 3] + (shift << 6));
                    ids[j * 3 + 1] = dis.readShort();
                    ids[j * 3 + 2] = dis.readShort();
                }

                list.addElement(ids);
            }

            dis.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * Reads the same grouped format as readShortArrays from a resource into a new Vector, with no
     * tile shift.
     */
    public static Vector loadShortArrays(final String filename, Vector list) {
        InputStream input = openResource(filename);
        DataInputStream dis = new DataInputStream(input);

        try {
            list = new Vector();

            int n = dis.readInt();
            for (int i = 0; i < n; i++) {
                final int m = dis.readInt();
                short[] ids = new short[m * 3];
                for (int j = 0; j < m; j++) {
                    ids[j * 3] = dis.readShort();
                    ids[j * 3 + 1] = dis.readShort();
                    ids[j * 3 + 2] = dis.readShort();
                }

                list.addElement(ids);
            }

            dis.close();
            input.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * Reads chineseText, so loadTexts must run first.
     */
    static void initTextTables() {
        // The row template keeps its $-prefixed placeholders as literal text; only chineseText[8]
        // is spliced in, just before $text.
        ChatManager.rowTemplate = "<tr><td><a nm='$v'>$pd</a><a>$d</a><a nm='$id'cmd='$md'>$name</a><a>$e</a><a c='$c'>"
                + chineseText[8] + "$text</a></td></tr>";
        InputField.hintText = chineseText[309];
        MenuForm.confirmLabel = chineseText[333];
        MenuForm.okLabel = chineseText[334];
        MenuForm.backLabel = chineseText[335];
        MessageBox.closeText = chineseText[343];

        optionLabels[0] = new String[] { chineseText[95], chineseText[96],
                chineseText[97], chineseText[98], chineseText[99] };
        optionLabels[1] = new String[] { chineseText[100], chineseText[101],
                chineseText[102], chineseText[103], chineseText[104],
                chineseText[105], chineseText[106] };
        optionLabels[2] = new String[] { chineseText[107], "20%", "50%", "80%" };
        optionLabels[3] = new String[] { chineseText[108], chineseText[109] };
        optionLabels[4] = new String[] { chineseText[110], chineseText[111] };
        optionLabels[5] = new String[] { chineseText[112], chineseText[113],
                chineseText[114], chineseText[115], chineseText[116] };
        optionLabels[6] = new String[] { chineseText[117], chineseText[118] };

        // Three bars of nine slots, each slot four colon-separated fields with the text last, and
        // "-1:-1:-1:-1" filling a slot with nothing set. All three bars share the same first three
        // fields in slot 8.
        defaultBarSlots = new String[3][9];
        defaultBarSlots[0][0] = "2:56:142:" + chineseText[209];
        defaultBarSlots[0][1] = "2:65:28:" + chineseText[210];
        defaultBarSlots[0][2] = "2:52:138:" + chineseText[211];
        defaultBarSlots[0][3] = "2:67:7:" + chineseText[212];
        defaultBarSlots[0][4] = "2:59:145:" + chineseText[213];
        defaultBarSlots[0][5] = "2:68:29:" + chineseText[214];
        defaultBarSlots[0][6] = "2:64:150:" + chineseText[215];
        defaultBarSlots[0][7] = "2:66:10:" + chineseText[216];
        defaultBarSlots[0][8] = "2:79:577:" + chineseText[217];
        defaultBarSlots[1][0] = "2:63:149:" + chineseText[218];
        defaultBarSlots[1][1] = "2:50:136:" + chineseText[219];
        defaultBarSlots[1][2] = "2:62:148:" + chineseText[220];
        defaultBarSlots[1][3] = "2:76:130:" + chineseText[221];
        defaultBarSlots[1][4] = "2:77:133:" + chineseText[222];
        defaultBarSlots[1][5] = "2:78:131:" + chineseText[223];
        defaultBarSlots[1][6] = "2:58:144:" + chineseText[224];
        defaultBarSlots[1][7] = "-1:-1:-1:-1";
        defaultBarSlots[1][8] = "2:79:577:" + chineseText[225];
        for (int i = 0; i <= 7; i++)
            defaultBarSlots[2][i] = "-1:-1:-1:-1";
        defaultBarSlots[2][8] = "2:79:577:" + chineseText[226];

        uiText = new String[62];

        // Slot i takes chineseText[i + 242], so uiText[0] is chineseText[242] and uiText[61] is
        // chineseText[303]; slot 18 gets the empty string instead of chineseText[260].
        for (int i = 0; i <= 17; i++)
            uiText[i] = chineseText[i + 242];
        uiText[18] = "";
        for (int i = 19; i <= 61; i++)
            uiText[i] = chineseText[i + 242];
    }

    /**
     * Fills value slots for keys already registered for resource. A key with no match leaves the
     * array unchanged. If templateValues holds no array for resource, the exception is caught and printed.
     */
    public static void updateStrings(final String resource, final DataInputStream input) {
        try {
            if (MainCanvas.templateValues != null) {
                int count = input.readShort();

                String tmp1;
                // stored as key/value pairs: [key0, value0, key1, value1, ...]
                String[] tmp2 = (String[]) MainCanvas.templateValues.get(resource);
                for (int i = 0; i < count; i++) {
                    tmp1 = input.readUTF();

                    int tmp3 = -1;
                    // Linear search over the even key slots; the first equal key wins, so with
                    // duplicate keys only the earlier one is updated.
                    for (int j = 0; j < tmp2.length / 2; j++) {
                        if (tmp1.equals(tmp2[j * 2])) {
                            tmp3 = j;
                            break;
                        }
                    }
                    // The value is read even when the key has no match, so the stream stays
                    // aligned on the next key/value pair.
                    String value = input.readUTF();
                    if (tmp3 != -1) {
                        tmp2[(tmp3 * 2) + 1] = value;
                    }
                }
                MainCanvas.templateValues.put(resource, tmp2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a one-character split can match, since the text is compared one character at a time.
     * The piece after the last separator is always added, so "a|b|" gives "a", "b" and "", and
     * "ab" gives just "ab".
     */
    public static String[] splitString(final String strs, final String split) {
        String[] arr = null;

        arr = new String[strs.length()];
        int n = 0, f = 0;
        for (int i = 0; i < strs.length(); i++) {
            if (strs.substring(i, i + 1).equals(split)) {
                arr[n] = strs.substring(f, i);
                n++;
                f = i + 1;
            }
        }
        if (strs.lastIndexOf(split) != strs.length()) {
            arr[n] = strs.substring(f, strs.length());
            n++;
        }
        String[] result = new String[n];
        System.arraycopy(arr, 0, result, 0, n);

        return result;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Prefixes "res" to the name, so "/uiId1.dat" opens "res/uiId1.dat"; when the loader throws an
     * IOException the error is printed and null is returned.
     */
    public static final InputStream openResource(final String filename) {
        System.out.println("path==" + filename);

        InputStream result = null;
        try {
            result = Connector.getLoader().openStream("res"+filename);
        } catch (IOException e){
            
            e.printStackTrace();
        }
        
        return result;
    }

    /**
     * Chinese.xml is read inside the try, so a failure there leaves chineseText unchanged and
     * still goes on to function.xml. Each function.xml child must split into at least four
     * |-separated fields; that part has no try, so an error there reaches the caller.
     */
    static void loadTexts() {
        try {

            MenuForm form = MainCanvas.self.createForm(MainCanvas.loadResourceStream("/xml/Chinese.xml"));

            // A null child leaves its slot null, so every index still equals the child position
            // that the fixed indexes elsewhere rely on.
            String[] strs = new String[form.childCount];
            for (int i = 0; i < form.childCount; i++) {
                if (form.getChild(i) != null) {
                    strs[i] = form.getChild(i).getText();
                }
            }
            chineseText = strs;
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        MenuForm form = MainCanvas.self.createForm(MainCanvas.loadResourceStream("/xml/function.xml"));
        int count = form.childCount;
        functionTable = new String[count][4];
        for (int i = 0; i < count; i++) {
            if (form.getChild(i) != null) {
                String[] parts = splitString(form.getChild(i).getText(), "|");
                functionTable[i][0] = parts[0];
                functionTable[i][1] = parts[1];
                functionTable[i][2] = parts[2];
                functionTable[i][3] = parts[3];
            }
        }
    }

    /**
     * The four black copies, each offset one pixel, form the outline. The character drawn last in
     * colour covers their centre; reversing the order would hide the fill.
     */
    public static void drawOutlinedChar(final Graphics g, final char ch,
            final int x, final int y, final int color) {
        g.setColor(0);
        g.drawChar(ch, x + 1, y);
        g.drawChar(ch, x - 1, y);
        g.drawChar(ch, x, y + 1);
        g.drawChar(ch, x, y - 1);
        g.setColor(color);
        g.drawChar(ch, x, y);
    }

    /**
     * Draws every tile of frame tileIndex in tileList relative to offsetX, offsetY. Each tile is
     * three shorts, a packed word and then x and y; the tile number selects a tileSource entry
     * whose first two shorts and the two bytes of its third short, high then low, are passed to
     * drawSpriteFrame.
     */
    public static void drawFrame(final Graphics g,
            final Image tileImage, final Vector tileList,
            final short tileIndex, final Vector tileSource,
            final int offsetX, final int offsetY) {
        // The column is the transform code 0 to 3 from the packed word, counting quarter turns
        // with TRANS_MIRROR_XY as the half turn; row 1 is used when the mirror bit is set.
        final int[][] map = {
                { TRANS_NONE, TRANS_ROT90, TRANS_MIRROR_XY, TRANS_ROT270 },
                { TRANS_MIRROR_X, TRANS_MIRROR_ROT90, TRANS_MIRROR_Y, TRANS_MIRROR_ROT270 } };

        final int size = (((short[]) tileList.elementAt(tileIndex)).length / 3);
        for (int i = 0; i < size; i++) {
            // bits 6-15: tile number, bit 3: mirror flag, bits 0-2: transform
            final short tileNumber = (short) ((((short[]) tileList
                    .elementAt(tileIndex))[i * 3] >> 6) & 1023);
            // Tile number 1023 marks an empty entry and is skipped; readShortArrays leaves this
            // value unshifted for that reason.
            if (tileNumber == 1023) {
                continue;
            }
            if (tileNumber == -1) {
                return;
            }

            final boolean isLeft = ((((((short[]) tileList
                    .elementAt(tileIndex))[i * 3] & 63) >> 3) == 1) ? true
                    : false);
            final byte tileSequence = (byte) (((short[]) tileList
                    .elementAt(tileIndex))[i * 3] & 7);
            final byte offsetRight = (byte) (((short[]) tileSource
                    .elementAt(tileNumber))[2] >> 8);
            final byte offsetLeft = (byte) (((short[]) tileSource
                    .elementAt(tileNumber))[2] & 255);
            final short tileX = ((short[]) tileList.elementAt(tileIndex))[i * 3 + 1];
            final short tileY = ((short[]) tileList.elementAt(tileIndex))[i * 3 + 2];
            byte shiftX = 0;
            byte spanX;
            byte shiftY;

            // Codes 1 and 3 swap which byte of the source entry becomes the vertical shift and
            // which the horizontal span.
            if ((tileSequence != 1) && (tileSequence != 3)) {
                shiftY = offsetLeft;
                spanX = offsetRight;
            } else {
                shiftY = offsetRight;
                spanX = offsetLeft;
            }

            if (isLeft) {
                shiftX = spanX;
            }

            // With a source third short of 0x0A14 (high byte 10, low 20) and code 2, shiftY is 20
            // and shiftX 10, so the tile is drawn at offsetX + tileX - 10, offsetY + tileY - 20.
            // The mirror bit changes the shift only for code 0, where it sets shiftX to the span;
            // codes 1 and 2 always shift x and code 3 never does.
            switch (tileSequence) {
            case 1:
                shiftY = 0;
                shiftX = spanX;
                break;
            case 2:
                shiftX = spanX;
                break;
            case 3:
                shiftX = 0;
                break;
            default:
                shiftY = 0;
                break;
            }

            drawSpriteFrame(g, tileImage,
                    ((short[]) tileSource.elementAt(tileNumber))[0],
                    ((short[]) tileSource.elementAt(tileNumber))[1],
                    offsetRight, offsetLeft, map[isLeft ? 1 : 0][tileSequence],
                    offsetX + (tileX - shiftX),
                    offsetY + (tileY - shiftY));
        }
    }

    /**
     * outlineColor is the outline colour and fillColor is the fill drawn on top. null or "" draws
     * nothing.
     */
    public static void drawText(final Graphics g, final String text,
            final int x, final int y, final int outlineColor,
            final int fillColor, final int anchor) {

        if (text == null || "".equals(text)) {
            return;
        }

        g.setColor(outlineColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);

        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * uiId1.dat is read only while spriteIndex is null, so later calls keep the first index table
     * and spriteCount2, while loadPak and the sprite table are redone on every call. The file
     * holds an int sprite count, an int byte count and that many index bytes, two per UI element.
     */
    public static void loadUiData2(final String filename) {
        if (spriteIndex == null) {
            InputStream spriterIdInputStream = GameResources.openResource("/uiId1.dat");
            DataInputStream dis = new DataInputStream(spriterIdInputStream);

            try {
                spriteCount2 = dis.readInt();

                spriteIndex = new byte[dis.readInt()];
                for (int i = 0; i < spriteIndex.length; i++) {
                    spriteIndex[i] = dis.readByte();
                }

                spriterIdInputStream.close();
                dis.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        loadPak(filename);

        // jadVersion 0 selects loadSpritesAlt's size table; any other value selects
        // loadSpritesDefault.
        if ((MainCanvas.jadVersion == 0)) {
            loadSpritesAlt();
        } else {
            loadSpritesDefault();
        }
    }

    /**
     * Stores count values in the odd slots of a new key/value array and leaves every key slot
     * null. It replaces any templateValues entry that registerBracedStrings made for the same resource.
     */
    public static void readLocalizedStrings(final String resource,
            final DataInputStream dis) {
        try {
            if (MainCanvas.templateValues == null) {
                MainCanvas.templateValues = new Hashtable(10);
            }

            short tmp1 = dis.readShort();
            // A count of 2 gives [null, v0, null, v1]. getLocalizedText reads only the odd slots,
            // so the null keys don't matter there, but updateStrings finds no key to match
            // against.
            final String strs[] = new String[tmp1 * 2];
            for (int i = 0; i < tmp1; i++) {
                strs[i * 2 + 1] = dis.readUTF();
            }

            MainCanvas.templateValues.put(resource, strs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits f at {key} placeholders. templateParts gets the literal pieces. templateValues gets the keys in even
     * slots, with the odd value slots left null. "a{x}b{y}c" stores ["a","b","c"] and
     * ["x",null,"y",null]. A "{" with no closing brace keeps the rest, brace included, as literal
     * text. This replaces any templateValues entry that readLocalizedStrings made for the same resource.
     */
    public static void registerBracedStrings(final String resource, String f) {
        if (MainCanvas.templateParts == null) {
            MainCanvas.templateParts = new Hashtable(10);
        }

        if (MainCanvas.templateValues == null) {
            MainCanvas.templateValues = new Hashtable(10);
        }

        Vector v = new Vector();
        Vector v2 = new Vector();
        int r = 0;
        int s;
        // Each pass removes text up to and including the next closing brace. A key runs from the
        // first "{" to the next "}", so "{a{b}c" stores the key "a{b" and the literal parts "" and
        // "c".
        while ((s = f.indexOf('{')) != -1) {
            v.addElement(f.substring(0, s));
            if ((r = f.indexOf('}', s + 1)) != -1) {
                v2.addElement(f.substring(s + 1, r));
                f = f.substring(r + 1);
            } else {
                v.addElement(f.substring(s));
                f = "";
                break;
            }
        }
        v.addElement(f);

        String[] s3 = new String[v.size()];
        String[] s4 = new String[v2.size() * 2];

        v.copyInto(s3);

        for (int i = 0; i < v2.size(); i++) {
            s4[i * 2] = (String) v2.elementAt(i);
        }

        MainCanvas.templateParts.put(resource, s3);
        MainCanvas.templateValues.put(resource, s4);
    }

    /**
     * Slot k loads k.png; the listed ids pass two extra numbers to PictureInfo and the rest use
     * the one-argument form. A slot whose load throws stays null, and drawElement then falls back
     * to its default frame.
     */
    private static void loadSpritesDefault() {
        sprites2 = new PictureInfo[spriteCount2];

        for (int k = 0, count = sprites2.length, ni; k < count; k++) {
            ni = k;
            try {
                if (k == 2 || k == 6 || k == 7 || k == 16) {
                    sprites2[k] = new PictureInfo(ni + ".png", 10, 12);
                } else if (k == 1) {
                    sprites2[k] = new PictureInfo(ni + ".png", 19, 14);
                } else if (k == 3) {
                    sprites2[k] = new PictureInfo(ni + ".png", 9, 8);
                } else if (k == 4) {
                    sprites2[k] = new PictureInfo(ni + ".png", 5, 7);
                } else if (k == 5) {
                    sprites2[k] = new PictureInfo(ni + ".png", 5, 6);
                } else if (k == 10) {
                    sprites2[k] = new PictureInfo(ni + ".png", 40, 27);
                } else if (k == 0) {
                    sprites2[k] = new PictureInfo(ni + ".png", 16, 16);
                } else if (k == 12) {
                    sprites2[k] = new PictureInfo(ni + ".png", 10, 18);
                } else if (k == 13) {
                    sprites2[k] = new PictureInfo(ni + ".png", 20, 13);
                } else if (k == 14) {
                    sprites2[k] = new PictureInfo(ni + ".png", 57, 15);
                } else if (k == 15) {
                    sprites2[k] = new PictureInfo(ni + ".png", 46, 15);
                } else {
                    sprites2[k] = new PictureInfo(ni + ".png");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Unlike the write path in accessRecordStore, a missing store is printed here too; no failure
     * reaches the caller.
     */
    static void deleteRecord(final String filename) {
        try {
            RecordStore.delete(filename);
        } catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same scheme as loadSpritesDefault with a smaller table: ids 0, 2, 3, 4, 5 and 9 get extra
     * arguments, and id 5 gets 8, 10 instead of 5, 6.
     */
    private static void loadSpritesAlt() {
        sprites2 = new PictureInfo[spriteCount2];

        for (int i = 0, count = sprites2.length, ni; i < count; i++) {
            ni = i;
            try {
                if (i == 0) {
                    sprites2[i] = new PictureInfo(ni + ".png", 16, 16);
                } else if ((i == 2) || (i == 9)) {
                    sprites2[i] = new PictureInfo(ni + ".png", 10, 12);
                } else if (i == 3) {
                    sprites2[i] = new PictureInfo(ni + ".png", 9, 8);
                } else if (i == 4) {
                    sprites2[i] = new PictureInfo(ni + ".png", 5, 7);
                } else if (i == 5) {
                    sprites2[i] = new PictureInfo(ni + ".png", 8, 10);
                } else {
                    sprites2[i] = new PictureInfo(ni + ".png");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the first record of the store, or null when it is empty or the read fails.
     */
    static byte[] readRecordBytes(final String filename) {
        return accessRecordStore(true, null, filename);
    }

    /**
     * Parses a string of three-digit decimal codes into one short each, plus a trailing 1. Null or
     * a length not divisible by 3 gives null, and a group that isn't a number throws
     * NumberFormatException. Under jadVersion 0, "007003005" parses to 7, 3, 5, 1 and is remapped
     * to 0, 1, 0, 1: 7 is in the first primary group, 3 falls in range index 1, and later codes
     * become 0.
     */
    public static short[] parseCodes(final String strs) {
        final byte[][] primary = { { 0, 7, 8, 4, 5, 15 }, { 1, 2, 3, 11, 9, 14 } };
        final byte[][] complex = { { 0, 2 }, { 3, 5 }, { 6, 8 }, { 9, 11 },
                { 12, 14 }, { 15, 17 }, { 18, 20 }, { 22, 22 }, { 24, 26 },
                { 27, 40 } };

        if (strs == null || strs.length() % 3 != 0) {
            return null;
        }

        final short[] ids = new short[strs.length() / 3 + 1];
        for (int i = 0, count = ids.length; i < count; i++) {
            if (i == ids.length - 1) {
                ids[i] = 1;
            } else {
                ids[i] = Short.parseShort(strs.substring(i * 3, i * 3 + 3), 10);
            }

            if (MainCanvas.jadVersion == 0) {
                switch (i) {
                case 0:
                    // codes of the first group map to 0, of the second to 1
                    for (int j = 0; j < primary[0].length; j++) {
                        if (primary[0][j] == ids[i]) {
                            ids[i] = 0;
                            break;
                        } else if (primary[1][j] == ids[i]) {
                            ids[i] = 1;
                            break;
                        }
                    }
                    break;

                case 1:
                    // Slot 1 becomes the index of the inclusive range that holds it; 21, 23 and
                    // values above 40 are in no range and keep their parsed value.
                    for (short j = 0; j < complex.length; j++) {
                        if (ids[i] >= complex[j][0] && ids[i] <= complex[j][1]) {
                            ids[i] = j;
                            break;
                        }
                    }
                    break;

                default:
                    if (i != ids.length - 1) {
                        ids[i] = 0;
                    }
                    break;
                }
            } else if (MainCanvas.jadVersion == 1) {
                // Under jadVersion 1 only slot 4 changes, to 0, even when it is the trailing slot.
                switch (i) {
                case 4:
                    ids[i] = 0;
                }
            }
        }

        return ids;
    }

    /**
     * Format is an int row count, then per row an int entry count and four shorts per entry,
     * flattened into one array per row. On an IOException the rows read so far are returned and
     * later rows are null.
     */
    public static short[][] loadQuadShorts(final String filename) {
        InputStream input = openResource(filename);
        DataInputStream dis = new DataInputStream(input);

        int n = 0;
        short[][] list = null;

        try {
            n = dis.readInt();
            list = new short[n][];
            for (int i = 0; i < n; i++) {
                final int m = dis.readInt();
                list[i] = new short[m * 4];
                for (int j = 0; j < m; j++) {
                    list[i][j * 4] = dis.readShort();
                    list[i][j * 4 + 1] = dis.readShort();
                    list[i][j * 4 + 2] = dis.readShort();
                    list[i][j * 4 + 3] = dis.readShort();
                }
            }

            dis.close();
            input.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * An int length followed by that many bytes; null if the length can't be read.
     */
    public static byte[] loadBytes(String filename) {
        InputStream input = openResource(filename);
        DataInputStream dis = new DataInputStream(input);

        int n = 0;
        byte[] list = null;

        try {
            n = dis.readInt();
            list = new byte[n];
            for (int i = 0; i < n; i++) {
                list[i] = dis.readByte();
            }

            dis.close();
            input.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * Same layout as loadQuadShorts with three shorts per entry.
     */
    public static short[][] loadTripleShorts(final String filename) {
        InputStream input = openResource(filename);
        DataInputStream dis = new DataInputStream(input);

        int n = 0;
        short[][] list = null;

        try {
            n = dis.readInt();
            list = new short[n][];
            for (int i = 0; i < n; i++) {
                final int m = dis.readInt();
                list[i] = new short[m * 3];
                for (int j = 0; j < m; j++) {
                    list[i][j * 3] = dis.readShort();
                    list[i][j * 3 + 1] = dis.readShort();
                    list[i][j * 3 + 2] = dis.readShort();
                }
            }

            dis.close();
            input.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * Rows of plain shorts: an int row count, then per row an int length and its shorts.
     */
    public static short[][] loadShortRows(final String filename) {
        InputStream input = openResource(filename);
        DataInputStream dis = new DataInputStream(input);

        int n = 0;
        short[][] list = null;

        try {
            n = dis.readInt();
            list = new short[n][];
            for (int i = 0; i < n; i++) {
                final int m = dis.readInt();
                list[i] = new short[m];
                for (int j = 0; j < m; j++) {
                    list[i][j] = dis.readShort();
                }
            }

            dis.close();
            input.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * Same layout as loadShortRows, but each value is one byte read as 0 to 255, so byte 0xFF
     * gives 255 rather than -1.
     */
    public static short[][] loadUnsignedByteRows(final String filename) {
        InputStream input = openResource(filename);
        DataInputStream dis = new DataInputStream(input);

        int n = 0;
        short[][] list = null;

        try {
            n = dis.readInt();
            list = new short[n][];
            for (int i = 0; i < n; i++) {
                final int m = dis.readInt();
                list[i] = new short[m];
                for (int j = 0; j < m; j++) {
                    list[i][j] = (short) (dis.readByte() & 255);
                }
            }

            dis.close();
            input.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * Counts here are single signed bytes rather than ints, so rows and entries are limited to
     * 127, and values keep their sign, so 0xFF gives -1.
     */
    public static short[][] loadByteRows(final String filename) {
        InputStream input = openResource(filename);
        DataInputStream dis = new DataInputStream(input);

        short[][] list = null;
        byte n = 0;

        try {
            n = dis.readByte();
            list = new short[n][];
            for (byte i = 0; i < n; i++) {
                byte m = dis.readByte();
                list[i] = new short[m];
                for (byte j = 0; j < m; j++) {
                    list[i][j] = dis.readByte();
                }
            }

            dis.close();
            input.close();
        } catch (final IOException ex) {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * Three nested levels, each starting with an int count, ending in bytes.
     */
    public static byte[][][] loadByteCube(final String filename) {
        final InputStream input = openResource(filename);
        final DataInputStream dis = new DataInputStream(input);

        byte[][][] list = null;

        int n = 0;
        try {

            n = dis.readInt();
            list = new byte[n][][];
            for (int i = 0; i < n; i++) {
                final int m = dis.readInt();
                list[i] = new byte[m][];
                for (int j = 0; j < m; j++) {
                    final int l = dis.readInt();
                    list[i][j] = new byte[l];
                    for (int k = 0; k < l; k++) {
                        final byte temp = dis.readByte();
                        if (temp < 0) {
                            list[i][j][k] = (byte) (temp & 0xFF);
                        } else {
                            list[i][j][k] = temp;
                        }
                    }
                }
            }

            dis.close();
            input.close();
        } catch (final IOException ex) {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * An int count followed by two bytes per row.
     */
    public static byte[][] loadByteMatrix(final String filename) {
        final InputStream input = openResource(filename);
        final DataInputStream dis = new DataInputStream(input);

        byte[][] list = null;

        int n = 0;
        try {
            n = dis.readInt();
            list = new byte[n][2];
            for (int i = 0; i < n; i++) {
                list[i][0] = dis.readByte();
                list[i][1] = dis.readByte();
            }

            dis.close();
            input.close();
        } catch (final IOException ex) {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * The file starts with one byte stored in EffectPool.idOffset before the int-counted id list,
     * so the offset is set even if reading the list then fails.
     */
    public static byte[] loadSkillIds(final String filename) {
        final InputStream input = openResource(filename);
        final DataInputStream dis = new DataInputStream(input);

        byte[] list = null;

        int n = 0;
        try {
            EffectPool.idOffset = dis.readByte();

            n = dis.readInt();
            list = new byte[n];
            for (int i = 0; i < n; i++) {
                list[i] = dis.readByte();
            }

            dis.close();
            input.close();
        } catch (final IOException ex) {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * Interleaves the literal parts of resource with the odd value slots: parts "a", "b", "c" with
     * values [k1, "1", k2, "2"] give "a1b2c". Returns "" when either table or either entry is
     * missing.
     */
    public static String getLocalizedText(final String resource) {
        StringBuffer sb = new StringBuffer();

        String[] parts = null;
        String[] values = null;
        if ((MainCanvas.templateParts != null) && (MainCanvas.templateParts.size() > 0)) {
            parts = (String[]) MainCanvas.templateParts.get(resource);
            if ((MainCanvas.templateValues != null) && (MainCanvas.templateValues.size() > 0)) {
                values = (String[]) MainCanvas.templateValues.get(resource);

            }

            if ((parts != null) && (values != null)) {
                for (int i = 0; i < parts.length; i++) {
                    sb.append(parts[i]);
                    if (i < values.length / 2) {
                        sb.append(values[i * 2 + 1]);
                    }
                }
            }
        }
        return sb.toString();
    }

    public static Random random = new Random();

    /**
     * Clears the sign bit of a random int and takes it modulo range, so for a positive range the
     * result lies in 0 to range - 1, and a range of 0 throws ArithmeticException. For nextInt -5
     * (0xFFFFFFFB) the shifts give 0x7FFFFFFB = 2147483643, and range 10 gives 3.
     */
    public static int randomInt(final int range) {
        int ranN = random.nextInt();
        ranN = ranN << 1;
        ranN = ranN >>> 1;
        ranN = (ranN % range);

        return ranN;
    }

    /**
     * Integer square root by ten Newton steps c = (c + r / c) / 2 starting from (r + 1) / 2, with
     * no convergence check. For 10, b is 5, then 3, and it stays 3; 0 returns 0 before any
     * division.
     */
    public static int sqrt(int r) {
        int a = r, b = a + 1 >> 1, c;
        if (b == 0) {
            return 0;
        }

        c = b;
        for (int k = 0; k < 10; k++) {
            c = (c + a / c) >> 1;
        }
        return c;
    }

    /**
     * Skips the first four bytes of the resource, then decodes characters with readUtf8Char until
     * it returns -1. Errors are printed and the text decoded so far is returned.
     */
    public static String readTextFile(String str) {
        StringBuffer sb = new StringBuffer();
        InputStream is = GameResources.openResource(str);
        try {
            for (int i = 0; i < 4; i++) {
                is.read();
            }
            int k;
            while ((k = readUtf8Char(is)) != -1) {
                sb.append((char) k);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Splits at each comma (char 44) without trimming: "a,,b" gives "a", "" and "b", and a leading
     * comma gives a leading empty piece. A trailing comma adds no empty piece, "" gives an empty
     * array and null gives null.
     */
    public static String[] splitComma(String text) {
        if (text != null) {
            StringBuffer modifyString = new StringBuffer(text);
            StringBuffer s = new StringBuffer();
            String[] strs = null;
            char characterA = 44;
            Vector v = new Vector();
            while (modifyString.length() > 0) {
                char characterB = modifyString.charAt(0);
                modifyString.deleteCharAt(0);
                if (characterB != characterA) {
                    s.append(characterB);
                    if (modifyString.length() == 0) {
                        v.addElement(s.toString());
                    }
                } else {
                    v.addElement(s.toString());
                    s = new StringBuffer();
                }
            }
            strs = new String[v.size()];
            for (int i = 0; i < v.size(); i++) {
                strs[i] = (String) v.elementAt(i);
            }

            return strs;
        }

        return null;
    }

    /**
     * Same int-counted rows as loadShortRows, appended as short[] to list or to a new Vector, with
     * dis closed afterwards.
     */
    public static Vector readShortArrayList(DataInputStream dis, Vector list) {
        try {
            if (list == null) {
                list = new Vector();
            }

            int n = dis.readInt();
            for (int i = 0; i < n; i++) {
                int m = dis.readInt();
                short[] ids = new short[m];
                for (int j = 0; j < m; j++) {
                    ids[j] = dis.readShort();
                }
                list.addElement(ids);
            }

            dis.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * Resource form of readShortArrayList; it always builds a new Vector.
     */
    public static Vector loadShortArrayList(String filename, Vector list) {
        InputStream input = openResource(filename);
        DataInputStream dis = new DataInputStream(input);

        try {
            list = new Vector();

            int n = dis.readInt();
            for (int i = 0; i < n; i++) {
                final int m = dis.readInt();
                short[] ids = new short[m];
                for (int j = 0; j < m; j++) {
                    ids[j] = dis.readShort();
                }
                list.addElement(ids);
            }

            dis.close();
            input.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return list;
    }

    public static Vector readOffsetShortArrays(DataInputStream dis, Vector list, int shift) {
        try {
            if (list == null) {
                list = new Vector();
            }

            // ids are shifted by shift, the size before this read of the list they index
            int n = dis.readInt();
            for (int i = 0; i < n; i++) {
                int m = dis.readInt();
                short[] ids = new short[m];
                for (int j = 0; j < m; j++) {
                    // With 3 arrays already in the list they index, a stored 7 becomes 10.
                    ids[j] = (short) ((dis.readShort()) + shift);
                }
                list.addElement(ids);
            }
            dis.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * Reads the same layout as readOffsetShortArrays from a resource but adds no offset.
     */
    public static Vector loadOffsetShortArrays(final String filename,
            Vector list) {
        InputStream input = openResource(filename);
        DataInputStream dis = new DataInputStream(input);

        try {
            list = new Vector();

            int n = dis.readInt();
            for (int i = 0; i < n; i++) {
                final int m = dis.readInt();
                short[] ids = new short[m];
                for (int j = 0; j < m; j++) {
                    ids[j] = dis.readShort();
                }
                list.addElement(ids);
            }

            dis.close();
            input.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * Looks up each id through getText, so initTextTables must have built uiText; null ids give
     * null.
     */
    public final static String[] textsFor(short[] textIds) {
        String[] textStrs = null;

        if (textIds != null) {
            textStrs = new String[textIds.length];
            for (int i = 0; i < textIds.length; i++) {
                textStrs[i] = GameResources.getText(textIds[i]);
            }
        }
        return textStrs;
    }

    /**
     * id must be 0 to 61 once initTextTables has run; any other id throws.
     */
    public static final String getText(final int id) {
        return uiText[id];
    }

}
