/*
 * Draws interface pieces such as bordered panels, gradient strips, digit counters and transformed
 * sprite regions, and loads the images behind them from packed resources. loadUiData reads the id
 * table in /uiId.dat, unpacks a .pak archive into the index-aligned imageNames and imageData
 * arrays that loadSpriteImage searches, and then builds the sprites table; loadPanelSprites fills
 * the ball table and, outside jadVersion 0, the panel table. Drawing by id goes through the
 * instance drawFrame: ids below 840 map through a uiIds pair to a sprite, and higher ids go to the
 * subclass's drawElement with 840 taken off. All tables and caches are static and shared by every
 * instance, and ids that read sprites or uiIds need loadUiData to have run first. Small helpers
 * for ':'-separated segments, substring replacement and UTF-8 streams sit alongside.
 */
package ui;

import app.download.Cache;
import app.download.CacheEntry;
import app.download.GameResources;
import app.download.MainCanvas;
import app.ui.Graphics;
import app.ui.Image;
import com.b.a.paint.Painter;
import com.b.a.paint.PainterFactory;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Hashtable;

/**
 * Subclasses supply element and formula drawing and measuring; everything else is shared static
 * state plus final helpers built on those abstract methods.
 */
public abstract class UiPainter {
    
    /**
     * Maps a name to a PictureInfo wrapping a registered image; it is null until the first
     * registerImage call creates it.
     */
    public static Hashtable imageCache;
    
    /**
     * Two bytes per drawable id: uiIds[id*2] is the index into sprites and uiIds[id*2+1] is passed
     * as draw's third argument, both masked to 0..255 when read. Loaded once from /uiId.dat and
     * kept across later loadUiData calls.
     */
    private static byte[] uiIds;
    
    /**
     * Size of the sprites table; loadUiData replaces this default with the first int of /uiId.dat
     * before either sprite loader runs.
     */
    public static int spriteCount = 39;
    
    /**
     * Filled by loadSprites or loadSmallSprites; skipped indices and images that fail to load stay
     * null.
     */
    static PictureInfo[] sprites = null;
    
    public static Hashtable cacheTable;
    
    /**
     * Eight entries after loadPanelSprites on jadVersions other than 0, read by the static
     * drawFrame in groups of three starting at index id*3+2.
     */
    public static PictureInfo[] panelSprites;
    
    /**
     * Loaded only when jadVersion is 2; otherwise it stays null, as does ballImage.
     */
    public static Image chestImage;
    
    public static Image ballImage;
    
    public static PictureInfo[] softkeySprites;
    
    public static PictureInfo[] ballSprites;
    
    public static PictureInfo[] bonusSprites;
    
    /**
     * Recreated from the current Graphics on each transformed draw, so it only holds the last
     * target and is shared by all callers.
     */
    public static Painter painter;
    
    /**
     * imageNames[i] is the name of the entry whose decoded bytes are in imageData[i]; loadPak sets
     * both and clearCache drops both.
     */
    public static String[] imageNames;
    
    public static byte[][] imageData;
    
    /**
     * The instance drawFrame calls this for ids from 840 up, passing id - 840.
     */
    public abstract void drawElement(Graphics g, int id, int x, int y, int transform);
    
    public abstract void drawFormula(Graphics g, short[] string, int x, int y, int alpha, int width);
    
    public abstract int elementWidth(int id);
    
    public abstract int elementHeight(int id);
    
    public abstract int formulaWidth(short[] string);
    
    public abstract int formulaHeight(short[] string);
    
    /**
     * The transform constants are plain mutable ints, compared by value in drawTransformed and
     * drawSpriteFrame, and the chosen value is passed on to Painter.paint.
     */
    public static int TRANS_NONE = 0;
    
    public static int TRANS_MIRROR_X = 1;
    
    public static int TRANS_MIRROR_Y = 16;
    
    public static int TRANS_ROT270 = 2;
    
    public static int TRANS_MIRROR_XY = 4;
    
    public static int TRANS_ROT90 = 8;
    
    public static int TRANS_MIRROR_ROT90 = 3;
    
    public static int TRANS_MIRROR_ROT270 = 18;
    
    /**
     * Builds the sprites table for jadVersion 0 and leaves indices 2, 6, 9 and 13 null. Indices 0,
     * 7, 11, 14, 15, 17, 18 and 19 get two extra integer arguments; the rest use the one-argument
     * constructor. Each index has its own try, so one failing image leaves only its slot null and
     * the loop goes on.
     */
    private static void loadSmallSprites() {
        sprites = new PictureInfo[spriteCount];
        for (int i = 0; i < spriteCount; ++i) {
            try {
                if (i != 2 && i != 6 && i != 9 && i != 13) {
                    if (i == 0) {
                        sprites[i] = new PictureInfo(i + ".png", 6, 9);
                    }
                    else if (i == 7) {
                        sprites[i] = new PictureInfo(i + ".png", 5, 7);
                    }
                    else if (i == 11) {
                        sprites[i] = new PictureInfo(i + ".png", 8, 18);
                    }
                    else if (i == 14) {
                        sprites[i] = new PictureInfo(i + ".png", 16, 16);
                    }
                    else if (i == 15) {
                        sprites[i] = new PictureInfo(i + ".png", 12, 12);
                    }
                    else if (i == 17) {
                        sprites[i] = new PictureInfo(i + ".png", 15, 14);
                    }
                    else if (i == 18) {
                        sprites[i] = new PictureInfo(i + ".png", 16, 16);
                    }
                    else if (i == 19) {
                        sprites[i] = new PictureInfo(i + ".png", 16, 16);
                    }
                    else {
                        sprites[i] = new PictureInfo(i + ".png");
                    }
                }
            }
            catch (Exception ex) {
                System.out.println("初始化sysImg出错！！" + i);
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Builds the sprites table for other jadVersions and leaves 2, 6, 22, 23, 26, 27, 30 and 31
     * null. Some integer pairs differ from loadSmallSprites, for example 17 and 18 get 32 and 32
     * here instead of 15, 14 and 16, 16. A failing index is printed and stays null.
     */
    private static void loadSprites() {
        sprites = new PictureInfo[spriteCount];
        for (int i = 0; i < spriteCount; ++i) {
            try {
                if (i != 2 && i != 6 && i != 22 && i != 23 && i != 26 && i != 27 && i != 30 && i != 31) {
                    if (i == 0) {
                        sprites[i] = new PictureInfo(i + ".png", 6, 9);
                    }
                    else if (i == 7) {
                        sprites[i] = new PictureInfo(i + ".png", 5, 7);
                    }
                    else if (i == 16) {
                        sprites[i] = new PictureInfo(i + ".png", 18, 11);
                    }
                    else if (i == 20) {
                        sprites[i] = new PictureInfo(i + ".png", 32, 32);
                    }
                    else if (i == 11) {
                        sprites[i] = new PictureInfo(i + ".png", 8, 18);
                    }
                    else if (i == 17) {
                        sprites[i] = new PictureInfo(i + ".png", 32, 32);
                    }
                    else if (i == 18) {
                        sprites[i] = new PictureInfo(i + ".png", 32, 32);
                    }
                    else if (i == 33) {
                        sprites[i] = new PictureInfo(i + ".png", 13, 15);
                    }
                    else if (i == 34) {
                        sprites[i] = new PictureInfo(i + ".png", 32, 32);
                    }
                    else if (i == 35) {
                        sprites[i] = new PictureInfo(i + ".png", 32, 32);
                    }
                    else if (i == 36) {
                        sprites[i] = new PictureInfo(i + ".png", 32, 32);
                    }
                    else if (i == 37) {
                        sprites[i] = new PictureInfo(i + ".png", 32, 32);
                    }
                    else if (i == 38) {
                        sprites[i] = new PictureInfo(i + ".png", 32, 32);
                    }
                    else {
                        sprites[i] = new PictureInfo(i + ".png");
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Fills a length by height box with a 4-pixel gradient tile. Modes 0 and 1 build a tile whose
     * gradient spans height and repeat it across the box in steps of 4; modes 2 and 3 build one
     * spanning length and repeat it down the box in steps of 4. Even modes ramp once from color0
     * toward color1, odd modes ramp to the middle and back. Any other mode, or a size of zero or
     * less, gives a null tile and draws nothing.
     */
    public static void drawTiledRow(Graphics g, int x, int y, int length, int height, int color0, int color1, int mode) {
        Image modeImg = null;
        switch (mode) {
            case 0:
            case 1: {
                modeImg = getCachedImage(height, color0, color1, mode);
                break;
            }
            case 2:
            case 3: {
                modeImg = getCachedImage(length, color0, color1, mode);
                break;
            }
        }
        if (modeImg != null) {
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();
            // The clip keeps the last partial tile inside the box; the caller's clip is saved just
            // above and restored after drawing.
            g.setClip(x, y, length, height);
            switch (mode) {
                case 0:
                case 1: {
                    // length / 4 + 1 copies cover any remainder: length 10 draws at x, x+4 and
                    // x+8, and the clip trims the last copy to 2 pixels.
                    for (int i = 0; i < length / 4 + 1; ++i) {
                        g.drawImage(modeImg, i * 4 + x, y, 0);
                    }
                    break;
                }
                case 2:
                case 3: {
                    for (int i = 0; i < height / 4 + 1; ++i) {
                        g.drawImage(modeImg, modeImg.getWidth(), modeImg.getHeight(), 5, x, y + i * 4, 20);
                    }
                    break;
                }
            }
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        }
    }
    
    /**
     * TRANS_NONE draws straight through the Graphics, and any other value goes through a newly
     * created Painter. Each branch of the chain below assigns the constant it tested, so paint
     * receives transform as given, including a value that matches no constant.
     */
    public static void drawTransformed(Graphics g, Image img, int transform, int x, int y) {
        if (transform == UiPainter.TRANS_NONE) {
            g.drawImage(img, x + 0, y + 0, 20);
        }
        else {
            painter = PainterFactory.create(g);
            int oldTransform = transform;
            if (transform == UiPainter.TRANS_MIRROR_X) {
                oldTransform = UiPainter.TRANS_MIRROR_X;
            }
            else if (transform == UiPainter.TRANS_MIRROR_Y) {
                oldTransform = UiPainter.TRANS_MIRROR_Y;
            }
            else if (transform == UiPainter.TRANS_ROT270) {
                oldTransform = UiPainter.TRANS_ROT270;
            }
            else if (transform == UiPainter.TRANS_MIRROR_XY) {
                oldTransform = UiPainter.TRANS_MIRROR_XY;
            }
            else if (transform == UiPainter.TRANS_ROT90) {
                oldTransform = UiPainter.TRANS_ROT90;
            }
            else if (transform == UiPainter.TRANS_MIRROR_ROT90) {
                oldTransform = UiPainter.TRANS_MIRROR_ROT90;
            }
            else if (transform == UiPainter.TRANS_MIRROR_ROT270) {
                oldTransform = UiPainter.TRANS_MIRROR_ROT270;
            }
            painter.paint(img, x + 0, y + 0, 20, oldTransform);
        }
    }
    
    /**
     * Draws the regionW by regionH part of img found at regionX, regionY so that it lands at x, y,
     * applying transform. The clip is set to the region size, with width and height swapped for
     * TRANS_ROT270, TRANS_ROT90, TRANS_MIRROR_ROT90 and TRANS_MIRROR_ROT270; a value matching none
     * of the eight constants leaves the caller's clip unchanged. The region offset is then mapped
     * into the transformed image so that paint puts the wanted part under the clip, and the
     * caller's clip is restored at the end.
     */
    public static void drawSpriteFrame(Graphics g, Image img, int regionX, int regionY, int regionW, int regionH, int transform, int x, int y) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        if (transform != UiPainter.TRANS_NONE && transform != UiPainter.TRANS_MIRROR_X && transform != UiPainter.TRANS_MIRROR_Y && transform != UiPainter.TRANS_MIRROR_XY) {
            if (transform == UiPainter.TRANS_ROT270 || transform == UiPainter.TRANS_ROT90 || transform == UiPainter.TRANS_MIRROR_ROT90 || transform == UiPainter.TRANS_MIRROR_ROT270) {
                g.setClip(x, y, regionH, regionW);
            }
        }
        else {
            g.setClip(x, y, regionW, regionH);
        }
        if (transform == UiPainter.TRANS_NONE) {
            // Untransformed, shifting the whole image back by the region offset puts the region at
            // x, y, and the clip hides the rest.
            g.drawImage(img, x - regionX, y - regionY, 20);
        }
        else {
            painter = PainterFactory.create(g);
            int oldTransform = transform;
            int oldRegionX = 0;
            int oldRegionY = 0;
            // Example for TRANS_MIRROR_X with a 64 by 32 image and region 16, 0, 16, 16:
            // oldRegionX = 0 and oldRegionY = 64 - 16 - 16 = 32, so paint draws at x - 32, y.
            if (transform == UiPainter.TRANS_MIRROR_X) {
                oldTransform = UiPainter.TRANS_MIRROR_X;
                oldRegionX = regionY;
                oldRegionY = img.getWidth() - regionX - regionW;
            }
            else if (transform == UiPainter.TRANS_MIRROR_Y) {
                oldTransform = UiPainter.TRANS_MIRROR_Y;
                oldRegionX = img.getHeight() - regionY - regionH;
                oldRegionY = regionX;
            }
            else if (transform == UiPainter.TRANS_ROT270) {
                oldTransform = UiPainter.TRANS_ROT270;
                oldRegionX = img.getWidth() - regionX - regionW;
                oldRegionY = regionY;
            }
            else if (transform == UiPainter.TRANS_MIRROR_XY) {
                oldTransform = UiPainter.TRANS_MIRROR_XY;
                oldRegionX = img.getHeight() - regionY - regionH;
                oldRegionY = img.getWidth() - regionX - regionW;
            }
            else if (transform == UiPainter.TRANS_ROT90) {
                oldTransform = UiPainter.TRANS_ROT90;
                oldRegionX = regionX;
                oldRegionY = img.getHeight() - regionY - regionH;
            }
            else if (transform == UiPainter.TRANS_MIRROR_ROT90) {
                oldTransform = UiPainter.TRANS_MIRROR_ROT90;
                oldRegionX = img.getWidth() - regionX - regionW;
                oldRegionY = img.getHeight() - regionY - regionH;
            }
            else if (transform == UiPainter.TRANS_MIRROR_ROT270) {
                oldTransform = UiPainter.TRANS_MIRROR_ROT270;
                oldRegionX = regionX;
                oldRegionY = regionY;
            }
            // oldRegionY is taken from x and oldRegionX from y, and the branches above store their
            // values in that crossed order; an unmatched transform leaves both at 0 and draws at
            // x, y.
            painter.paint(img, x - oldRegionY, y - oldRegionX, 20, oldTransform);
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }
    
    /**
     * Wraps img in a PictureInfo under name, replacing any earlier entry with the same name.
     */
    public static void registerImage(String name, Image img) {
        if (UiPainter.imageCache == null) {
            UiPainter.imageCache = new Hashtable();
        }
        UiPainter.imageCache.put(name, new PictureInfo(img));
    }
    
    /**
     * The key joins the prefix, 4, size, both colors and mode, the last four each after a comma.
     * An entry is stored even when the created image is null, so each key is built only once.
     */
    private static Image getCachedImage(int size, int color0, int color1, int mode) {
        // Example: size 12, color0 0, color1 -1 and mode 1 give the key "ui4,12,0,-1,1".
        StringBuffer cacheKey = new StringBuffer("ui");
        cacheKey.append(4).append(',').append(size).append(',').append(color0).append(',').append(color1).append(',').append(mode);
        // A hit returns the stored image without building a new one.
        CacheEntry cacheImg = Cache.get("UI", cacheKey.toString());
        if (cacheImg == null) {
            Image createdImg = createGradientImage(size, color0, color1, mode);
            cacheImg = new CacheEntry(createdImg);
            Cache.put("UI", cacheKey.toString(), cacheImg);
        }
        return (Image) cacheImg.value;
    }
    
    // Reads one UTF-8 character whose bytes are stored inverted; -1 at the end or on error.
    public static int readUtf8Char(InputStream in) {
        // result stays -1 at end of stream and for every malformed sequence, because the
        // UTFDataFormatException thrown below is swallowed by the catch.
        int result = -1;
        try {
            int c = in.read();
            if (c != -1) {
                // Undoes the inversion and keeps 0..255. Example: a stored 0xBE becomes 0x41 and
                // is returned as 65.
                c = ((c ^ 0xFF) & 0xFF);
                // The high nibble of the lead byte picks the length: 0 to 7 one byte, 12 and 13
                // two, 14 three; 8 to 11 and 15 are rejected.
                switch (c >> 4) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7: {
                        result = (char) c;
                        break;
                    }
                    case 12:
                    case 13: {
                        // A missing continuation byte reads as -1, which inverts to a value whose
                        // top two bits are 0, so it fails the 10xxxxxx test and the call returns
                        // -1. Bytes already read stay consumed either way.
                        int c2 = (in.read() ^ 0xFF);
                        if ((c2 & 0xC0) != 0x80) {
                            throw new UTFDataFormatException();
                        }
                        // Example: stored 0x3C 0x57 invert to 0xC3 0xA8, giving (3 << 6) | 0x28 =
                        // 232.
                        result = (char) (((c & 0x1F) << 6) | (c2 & 0x3F));
                        break;
                    }
                    case 14: {
                        int c2 = (in.read() ^ 0xFF);
                        int c3 = (in.read() ^ 0xFF);
                        if ((c2 & 0xC0) != 0x80 || (c3 & 0xC0) != 0x80) {
                            throw new UTFDataFormatException();
                        }
                        // Four bits from the lead byte and six from each continuation byte give a
                        // value up to 0xFFFF.
                        result = (char) (((c & 0x0F) << 12) | ((c2 & 0x3F) << 6) | ((c3 & 0x3F) << 0));
                        break;
                    }
                    default: {
                        throw new UTFDataFormatException();
                    }
                }
            }
        }
        catch (Exception ex) {}
        return result;
    }
    
    /**
     * Returns src with its id-th ':'-separated segment, counted from 0, replaced by name. Example:
     * "a:b:c" with id 1 and "X" gives "a:X:c", and with id 0 gives "X:b:c". An id past the last
     * segment returns src unchanged and a null src returns "". Segment 0 is replaced only if it
     * holds at least one character, so ":b" with id 0 stays ":b".
     */
    public static String setSegment(String src, int id, String name) {
        int index = 0;
        boolean flag = false;
        StringBuffer result = new StringBuffer();
        if (src != null) {
            try {
                for (int l = src.length(), i = 0; i < l; ++i) {
                    char ch = src.charAt(i);
                    // The colon is counted before the test, so for an id above 0 the colon that
                    // opens the target segment falls inside it and comes back as the ":" written
                    // below.
                    if (ch == ':') {
                        ++index;
                    }
                    if (id == index) {
                        // flag makes name go in only once; the segment's other characters are
                        // dropped.
                        if (!flag) {
                            flag = true;
                            if (id != 0) {
                                result.append(":");
                            }
                            result.append(name);
                        }
                    }
                    else {
                        result.append(ch);
                    }
                }
            }
            catch (Exception ex) {}
        }
        return result.toString();
    }
    
    /**
     * Each pass searches on after the text it put in, so a replacement is never matched again:
     * "aab" with "ab" replaced by "b" gives "ab", and "$a" replaced by "$a$a" gives "$a$a". If any
     * argument is null, or oldStr is empty, in is returned as given.
     */
    public static final String replaceAll(String in, String oldStr, String newStr) {
        try {
            if (in != null && oldStr != null && newStr != null) {
                int at = in.indexOf(oldStr);
                while (-1 != at && oldStr.length() > 0) {
                    in = in.substring(0, at) + newStr + in.substring(at + oldStr.length());
                    at = in.indexOf(oldStr, at + newStr.length());
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return in;
    }
    
    /**
     * Draws a border around a width by height box from panelSprites group id: index id*3+2 is the
     * corner, +3 the horizontal edge and +4 the vertical edge. Corners go at the four box corners
     * with mirror transforms, and the offsets leave 11 by 8 pixels for each; the top and bottom
     * edges repeat every 6 pixels between them and the side edges every 3 pixels. Only ids 0 and 1
     * stay inside the 8-entry table, and nothing is drawn while panelSprites is null.
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height, int id) {
        if (UiPainter.panelSprites == null) {
            return;
        }
        UiPainter.panelSprites[id * 3 + 2].draw(g, x, y, 0, UiPainter.TRANS_MIRROR_X);
        UiPainter.panelSprites[id * 3 + 2].draw(g, x + width - 11, y, 0, UiPainter.TRANS_NONE);
        UiPainter.panelSprites[id * 3 + 2].draw(g, x, y + height - 8, 0, UiPainter.TRANS_MIRROR_XY);
        UiPainter.panelSprites[id * 3 + 2].draw(g, x + width - 11, y + height - 8, 0, UiPainter.TRANS_MIRROR_Y);
        // (width - 22) / 6 + 1 tiles start at x + 11: width 40 gives 4 tiles at x+11, x+17, x+23
        // and x+29. The bottom edge sits 4 pixels above the box's bottom.
        for (int i = 0; i <= (width - 22) / 6; ++i) {
            UiPainter.panelSprites[id * 3 + 2 + 1].draw(g, i * 6 + (x + 11), y, 0, UiPainter.TRANS_NONE);
            UiPainter.panelSprites[id * 3 + 2 + 1].draw(g, i * 6 + (x + 11), y + height - 4, 0, UiPainter.TRANS_MIRROR_XY);
        }
        // (height - 16) / 3 + 1 tiles start at y + 8: height 30 gives 5 tiles, the last at y + 20.
        // The right edge is drawn 4 pixels inside x + width.
        for (int i = 0; i <= (height - 16) / 3; ++i) {
            UiPainter.panelSprites[id * 3 + 2 + 2].draw(g, x, y + 8 + i * 3, 0, UiPainter.TRANS_MIRROR_X);
            UiPainter.panelSprites[id * 3 + 2 + 2].draw(g, x + width - 4, i * 3 + (y + 8), 0, UiPainter.TRANS_NONE);
        }
    }
    
    // Bytes are stored as 127 - b; the second and third parts come out swapped.
    private static byte[] mergeChannels(byte[][] channels, int[] sizes) {
        int totalLen = 0;
        for (int i = 0; i < 3; ++i) {
            totalLen += channels[i].length;
        }
        byte[] result = new byte[totalLen];
        for (int i = 0; i < sizes[0]; ++i) {
            // Example: a stored 127 gives 0, and a stored -1 gives 128, kept as the byte -128.
            // result is sized from the channel lengths, which loadPak makes equal to sizes.
            result[i] = (byte) (127 - channels[0][i]);
        }
        for (int i = 0; i < sizes[2]; ++i) {
            result[sizes[0] + i] = (byte) (127 - channels[2][i]);
        }
        for (int i = 0; i < sizes[1]; ++i) {
            result[sizes[0] + i + sizes[2]] = (byte) (127 - channels[1][i]);
        }
        return result;
    }
    
    /**
     * Reads /dir.pak: a short entry count, that many names in DataInput UTF form, then for each
     * entry three 4-byte part sizes followed by the three parts, which are merged into imageData.
     * Any read error is printed and ends loading, so entries not yet reached stay null.
     */
    public static void loadPak(String dir) {
        try {
            InputStream in = GameResources.openResource("/" + dir + ".pak");
            DataInputStream dis = new DataInputStream(in);
            int[] sizes = new int[3];
            int count = dis.readShort();
            imageData = new byte[count][];
            imageNames = new String[count];
            for (int i = 0; i < count; ++i) {
                imageNames[i] = dis.readUTF();
            }
            byte[][] channels = new byte[3][];
            for (int i = 0; i < count; ++i) {
                for (int j = 0; j < 3; ++j) {
                    byte[] be32Bytes = new byte[4];
                    dis.readFully(be32Bytes);
                    // The sizes are little-endian, unlike DataInputStream's own ints: bytes 16, 0,
                    // 0, 0 give 16.
                    sizes[j] = ((be32Bytes[3] & 0xFF) << 24 | (be32Bytes[2] & 0xFF) << 16 | (be32Bytes[1] & 0xFF) << 8 | (be32Bytes[0] & 0xFF));
                }
                for (int j = 0; j < 3; ++j) {
                    // channels is reused for every entry; mergeChannels copies into a new array,
                    // so earlier entries keep their bytes.
                    channels[j] = new byte[sizes[j]];
                    dis.readFully(channels[j]);
                }
                imageData[i] = mergeChannels(channels, sizes);
            }
            dis.close();
            in.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Finds the entry whose stored name equals name in lower case; stored names are compared as
     * read, with no case change. An unknown name, or a call before loadPak or after clearCache,
     * throws inside the try and yields null after the trace is printed.
     */
    public static Image loadSpriteImage(String name) {
        Image result = null;
        try {
            String lowerName = name.toLowerCase();
            byte[] bytes = null;
            for (int i = 0; i < imageNames.length; ++i) {
                if (lowerName.equals(imageNames[i])) {
                    bytes = imageData[i];
                    break;
                }
            }
            return Image.decodeBytes(bytes, bytes.length);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Every build loads the balls; jadVersion 0 loads nothing else, so panelSprites stays null.
     * Index 1 stays null on jadVersion 1. A panel image that fails stops the panel loop; a ball
     * image that fails leaves only its entry null.
     */
    public static void loadPanelSprites() {
        // ballSprites has 21 slots from the static block, so this loads /ball0.png to /ball20.png.
        for (int i = 0; i < UiPainter.ballSprites.length; ++i) {
            try {
                UiPainter.ballSprites[i] = new PictureInfo(Image.loadAsset("/ball" + i + ".png"));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (MainCanvas.jadVersion == 0) {
            return;
        }
        if (MainCanvas.jadVersion == 2) {
            UiPainter.chestImage = GameResources.loadImage("/chest.png");
            UiPainter.ballImage = GameResources.loadImage("/ball.png");
        }
        // A new 8-slot table replaces any earlier one on each call.
        UiPainter.panelSprites = null;
        UiPainter.panelSprites = new PictureInfo[8];
        try {
            for (int i = 0; i < 8; ++i) {
                if (i != 1 || MainCanvas.jadVersion != 1) {
                    // Layout versions up to 3 pick files layoutVersion*10 to layoutVersion*10+7,
                    // for example version 2 loads /ui/20.png to /ui/27.png; higher versions use
                    // /ui/10.png to /ui/17.png.
                    if (XmlWidget.layoutVersion <= 3) {
                        UiPainter.panelSprites[i] = new PictureInfo(Image.loadAsset("/ui/" + (XmlWidget.layoutVersion * 10 + i) + ".png"));
                    }
                    else {
                        UiPainter.panelSprites[i] = new PictureInfo(Image.loadAsset("/ui/" + (10 + i) + ".png"));
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Drops the pak tables so loadSpriteImage returns null until loadPak runs again, and asks the
     * VM to collect them; sprites already built are kept.
     */
    public static void clearCache() {
        imageData = null;
        imageNames = null;
        System.gc();
    }
    
    /**
     * /uiId.dat holds an int for spriteCount, an int byte count and then the bytes; it is read
     * only while uiIds is null, so later calls reload just the pak and rebuild sprites.
     */
    public static void loadUiData(String dir) {
        if (uiIds == null) {
            InputStream in = GameResources.openResource("/uiId.dat");
            DataInputStream dis = new DataInputStream(in);
            try {
                spriteCount = dis.readInt();
                int cnt = dis.readInt();
                uiIds = new byte[cnt];
                for (int i = 0; i < cnt; ++i) {
                    uiIds[i] = dis.readByte();
                }
                in.close();
                dis.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // loadPak runs before the sprite loaders, and the spriteCount read above sizes the new
        // sprites table.
        loadPak(dir);
        if (MainCanvas.jadVersion == 0) {
            loadSmallSprites();
        }
        else {
            loadSprites();
        }
    }
    
    /**
     * Builds size groups of four equal ARGB values and turns them into an Image through
     * createFromPixels with 4 and size. Each channel of color0 and color1 is split out and
     * interpolated with integer division, so the ramp starts at color0 and stops one step short of
     * color1. Returns null for a size of zero or less.
     */
    private static Image createGradientImage(int size, int color0, int color1, int mode) {
        if (size <= 0) {
            return null;
        }
        int[] buffer = new int[size * 4];
        int argb0 = color0;
        int a0 = argb0 >> 24 & 0xFF;
        int r0 = argb0 >> 16 & 0xFF;
        int g0 = argb0 >> 8 & 0xFF;
        int b0 = argb0 & 0xFF;
        argb0 = color1;
        int a1 = argb0 >> 24 & 0xFF;
        int r1 = argb0 >> 16 & 0xFF;
        int g1 = argb0 >> 8 & 0xFF;
        int b1 = argb0 & 0xFF;
        if (mode == 0 || mode == 2) {
            for (int i = 0; i < size; ++i) {
                // Example: alpha from 0 to 255 over size 4 gives 0, 63, 127 and 191.
                int a = (a1 - a0) * i / size + a0;
                if (a > 255) {
                    a = 255;
                }
                else if (a < 0) {
                    a = 0;
                }
                int r = (r1 - r0) * i / size + r0;
                if (r > 255) {
                    r = 255;
                }
                else if (r < 0) {
                    r = 0;
                }
                int g = (g1 - g0) * i / size + g0;
                if (g > 255) {
                    g = 255;
                }
                else if (g < 0) {
                    g = 0;
                }
                int b = (b1 - b0) * i / size + b0;
                if (b > 255) {
                    b = 255;
                }
                else if (r < 0) {
                    b = 0;
                }
                for (int j = i * 4; j < i * 4 + 4; ++j) {
                    buffer[j] = (a << 24 | r << 16 | g << 8 | b);
                }
            }
        }
        else if (mode == 1 || mode == 3) {
            if (size != 1) {
                // Symmetric gradient: the second half mirrors the first.
                for (int half = size >> 1, i = 0; i < half; ++i) {
                    // Example: size 5 gives half 2; groups 0 and 1 ramp over i / 2, groups 4 and 3
                    // mirror them, and group 2 is filled by the odd-size step below.
                    int a = (a1 - a0) * i / half + a0;
                    if (a > 255) {
                        a = 255;
                    }
                    else if (a < 0) {
                        a = 0;
                    }
                    int r = (r1 - r0) * i / half + r0;
                    if (r > 255) {
                        r = 255;
                    }
                    else if (r < 0) {
                        r = 0;
                    }
                    int g = (g1 - g0) * i / half + g0;
                    if (g > 255) {
                        g = 255;
                    }
                    else if (g < 0) {
                        g = 0;
                    }
                    int b = (b1 - b0) * i / half + b0;
                    if (b > 255) {
                        b = 255;
                    }
                    else if (r < 0) {
                        b = 0;
                    }
                    for (int j = i * 4; j < i * 4 + 4; ++j) {
                        buffer[j] = (a << 24 | r << 16 | g << 8 | b);
                        buffer[size * 4 - 1 - j] = buffer[j];
                    }
                }
                // With an odd size the loop never writes the middle group, so it copies its left
                // neighbour.
                if ((size & 0x1) != 0x0) {
                    int half = size >> 1;
                    for (int k = 0; k < 4; ++k) {
                        buffer[half * 4 + k] = buffer[(half - 1) * 4 + k];
                    }
                }
            }
            else {
                // Size 1 has no half to ramp over, so its one group is color0.
                for (int i = 0; i < 4; ++i) {
                    buffer[i] = color0;
                }
            }
        }
        return Image.createFromPixels(buffer, 4, size);
    }
    
    /**
     * Returns the characters of the id-th ':'-separated segment, counted from 0, or "" for a null
     * src or an id past the end. Example: "a:bc:d" with id 1 gives "bc". Colons are never copied,
     * and reading stops at the first character of the next segment.
     */
    public static String getSegment(String src, int id) {
        int index = 0;
        StringBuffer result = new StringBuffer();
        if (src != null) {
            try {
                for (int l = src.length(), i = 0; i < l; ++i) {
                    char ch = src.charAt(i);
                    if (ch == ':') {
                        ++index;
                    }
                    else {
                        if (id == index - 1) {
                            break;
                        }
                        if (id == index) {
                            result.append(ch);
                        }
                    }
                }
            }
            catch (Exception ex) {}
        }
        return result.toString();
    }
    
    /**
     * Width and Height reach drawFormula as its alpha and width arguments.
     */
    public final void drawFormulaAt(Graphics g, short[] buffer, int X, int Y, int Width, int Height) {
        drawFormula(g, buffer, X, Y, Width, Height);
    }
    
    public final int measureWidth(short[] buffer) {
        return formulaWidth(buffer);
    }
    
    /**
     * Fills and borders a w by h panel in one of three styles; a colorType outside 0 to 3 draws
     * nothing. Styles 0 and 3 use palette entries 8 and 9 of the current layout and corner id 4
     * placed 3 pixels outside the box; style 2 uses fixed colors and corner id 5 at the box edges;
     * style 1 draws top and bottom bars sized by MenuForm.softkeyHeight and softkeyOffset.
     */
    public final void drawPanel(Graphics g, int x, int y, int w, int h, int colorType) {
        switch (colorType) {
            case 0:
            case 3: {
                g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][8]);
                g.fillRect(x, y, w, h);
                g.fillRect(x + 2, y + 2, w - 4, h - 4);
                g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][9]);
                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                drawFrame(g, 4, x - 3, y - 3, 0);
                // Corners are mirrored by position: no transform top-left, TRANS_MIRROR_Y
                // bottom-left, TRANS_MIRROR_X top-right and TRANS_MIRROR_XY bottom-right, each
                // placed from the corner sprite's own size.
                drawFrame(g, 4, x - 3, y + 3 + h - getSpriteHeight(4) + 1, UiPainter.TRANS_MIRROR_Y);
                drawFrame(g, 4, x + 3 + w - getSpriteWidth(4) + 1, y - 3, UiPainter.TRANS_MIRROR_X);
                drawFrame(g, 4, x + 3 + w - getSpriteWidth(4) + 1, y + 3 + h - getSpriteHeight(4) + 1, UiPainter.TRANS_MIRROR_XY);
                break;
            }
            case 2: {
                g.setColor(0);
                g.fillRect(x, y, w, h);
                g.fillRect(x + 2, y + 2, w - 4, h - 4);
                g.setColor(16764244);
                g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
                g.setColor(14523953);
                g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
                g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
                g.setColor(11228160);
                g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
                drawFrame(g, 5, x, y, 0);
                drawFrame(g, 5, x, y + h - getSpriteHeight(5) + 1, UiPainter.TRANS_MIRROR_Y);
                drawFrame(g, 5, x + w - getSpriteWidth(5) + 1, y, UiPainter.TRANS_MIRROR_X);
                drawFrame(g, 5, x + w - getSpriteWidth(5) + 1, y + h - getSpriteHeight(5) + 1, UiPainter.TRANS_MIRROR_XY);
                break;
            }
            case 1: {
                g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][2]);
                g.fillRect(x, y, w, y + 5 + MenuForm.softkeyHeight + 4);
                g.fillRect(x, h - 5 - MenuForm.softkeyOffset - 4, w, MenuForm.softkeyOffset + 5 + 4);
                g.fillRect(x, y + 5 + MenuForm.softkeyHeight, 5, h - 2 * (5 + MenuForm.softkeyHeight));
                g.fillRect(w - 5, y + 5 + MenuForm.softkeyHeight, 5, h - 2 * (5 + MenuForm.softkeyHeight));
                int x2 = x + 5;
                int y2 = y + 5;
                int width = w - 10;
                // Each row blends palette 19 toward 20 by row index; rows 0 and last are inset 2
                // pixels a side and rows 1 and second-to-last 1 pixel, which rounds the bar's
                // ends. Example: softkeyHeight 10 insets rows 0, 9, 1 and 8 and draws rows 2 to 7
                // at full width.
                for (int i = 0; i < MenuForm.softkeyHeight; ++i) {
                    g.setColor(XmlWidget.blendColor(XmlWidget.palettes[XmlWidget.layoutVersion][19], XmlWidget.palettes[XmlWidget.layoutVersion][20], i, MenuForm.softkeyHeight));
                    if (i == 0 || i == MenuForm.softkeyHeight - 1) {
                        g.fillRect(x2 + 2, y2 + i, width - 2 * 2, 1);
                    }
                    else if (i == 1 || i == MenuForm.softkeyHeight - 2) {
                        g.fillRect(x2 + 1, y2 + i, width - 2, 1);
                    }
                    else {
                        g.fillRect(x2, y2 + i, width, 1);
                    }
                }
                g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][21]);
                for (int i = 0; i <= (MenuForm.softkeyHeight - 2 * 4) / 7; ++i) {
                    g.drawLine(x2, y2 + 4 + i * 7, x2 + w - 10 - 1, y2 + 4 + i * 7);
                }
                for (int i = 0; i < (w - 2 * 4) / 8; ++i) {
                    g.drawLine(x + 4 + i * 8, y2, x + 4 + i * 8, y2 + MenuForm.softkeyHeight - 1);
                }
                g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][22]);
                g.drawRoundRect(x2, y2, w - 11, MenuForm.softkeyHeight - 1, 5, 5);
                g.fillRect(x + 6, y + 6, w - 13, MenuForm.softkeyHeight - 3);
                g.drawRoundRect(x2, y2 + MenuForm.softkeyHeight + 2, width - 1, h - 2 * (5 + MenuForm.softkeyHeight + 2) - 1, 5, 5);
                g.fillRect(x2 + 1, y2 + MenuForm.softkeyHeight + 2 + 1, width - 3, h - 2 * (5 + MenuForm.softkeyHeight + 2) - 3);
                // bottomY is h - 5 - softkeyOffset, with no y term, and the bottom bar repeats the
                // top bar's row pattern over softkeyOffset rows.
                int bottomY = h - 5 - MenuForm.softkeyOffset;
                for (int i = 0; i < MenuForm.softkeyOffset; ++i) {
                    g.setColor(XmlWidget.blendColor(XmlWidget.palettes[XmlWidget.layoutVersion][19], XmlWidget.palettes[XmlWidget.layoutVersion][20], i, MenuForm.softkeyOffset));
                    if (i == 0 || i == MenuForm.softkeyOffset - 1) {
                        g.fillRect(x2 + 2, bottomY + i, width - 2 * 2, 1);
                    }
                    else if (i == 1 || i == MenuForm.softkeyOffset - 2) {
                        g.fillRect(x2 + 1, bottomY + i, width - 2, 1);
                    }
                    else {
                        g.fillRect(x2, bottomY + i, width, 1);
                    }
                }
                g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][22]);
                g.drawRoundRect(x2, bottomY, w - 11, MenuForm.softkeyOffset - 1, 5, 5);
                g.fillRect(x + 6, bottomY + 1, w - 13, MenuForm.softkeyOffset - 3);
                g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][22]);
                g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, 5, 5);
                g.fillRect(x + 2, y + 2, w - 5, h - 5);
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Draws value as up to three digits 4 pixels apart, digit d using id 16 + d. A zero hundreds
     * digit is not drawn and shifts the rest 4 pixels left, and a zero tens digit is dropped only
     * when hundreds is zero too. Example: 7 draws one digit at x + 4, 42 draws at x and x + 4, 305
     * at x, x + 4 and x + 8. value / 100 is not limited, so 1234 uses id 28 for the hundreds
     * place.
     */
    public final void drawNumber(Graphics g, int value, int x, int y) {
        byte[] digits = { (byte) (value / 100), (byte) (value % 100 / 10), (byte) (value % 10) };
        for (int i = 0; i < 3; ++i) {
            if (digits[i] == 0) {
                digits[i] = 16;
            }
            else {
                digits[i] += 16;
            }
        }
        if (digits[0] > 16) {
            drawFrame(g, digits[0], x, y, 0);
        }
        else {
            x -= 4;
        }
        if (digits[0] > 16 || digits[1] > 16) {
            drawFrame(g, digits[1], x + 4, y, 0);
        }
        drawFrame(g, digits[2], x + 8, y, 0);
    }
    
    /**
     * Ids from 10000 to 10009 draw nothing; 10020 fills a 16 by 16 box in a fixed color; other ids
     * from 10010 draw sprites[8]; ids below 840 go through their uiIds pair; the rest go to
     * drawElement as id - 840, apart from a few offsets drawn here on jadVersion 0.
     */
    public final void drawFrame(Graphics g, int id, int x, int y, int transform) {
        int version = XmlWidget.layoutVersion;
        if (version > 3) {
            version = 0;
        }
        // Ids 1..4 are replaced by the variants of the current layout.
        if (id > 0 && id < 5 && version > 0) {
            version--;
            // Example: layoutVersion 2 and id 3 give version 1 and id 3 + 4 + 161 = 168;
            // layoutVersion 1 maps ids 1 to 4 onto 162 to 165.
            id += version * 4 + 161;
        }
        if (id < 10000 || id >= 10010) {
            if (id == 10020) {
                g.setColor(65535);
                g.fillRect(x, y, getSpriteWidth(id), getSpriteHeight(id));
            }
            else if (id >= 10010) {
                UiPainter.sprites[8].draw(g, x, y, 0, transform);
            }
            else if (id < 840) {
                // On jadVersion 0, ids 7, 10, 28 and 29 ignore the caller's transform and use a
                // fixed one.
                if (MainCanvas.jadVersion == 0) {
                    if (id == 7) {
                        UiPainter.sprites[uiIds[id << 1] & 0xFF].draw(g, x, y, uiIds[(id << 1) + 1] & 0xFF, UiPainter.TRANS_ROT90);
                    }
                    else if (id == 10) {
                        UiPainter.sprites[uiIds[id << 1] & 0xFF].draw(g, x, y, uiIds[(id << 1) + 1] & 0xFF, 0);
                    }
                    else if (id == 28) {
                        UiPainter.sprites[uiIds[id << 1] & 0xFF].draw(g, x, y, uiIds[(id << 1) + 1] & 0xFF, UiPainter.TRANS_MIRROR_Y);
                    }
                    else if (id == 29) {
                        UiPainter.sprites[uiIds[id << 1] & 0xFF].draw(g, x, y, uiIds[(id << 1) + 1] & 0xFF, UiPainter.TRANS_ROT270);
                    }
                    else {
                        UiPainter.sprites[uiIds[id << 1] & 0xFF].draw(g, x, y, uiIds[(id << 1) + 1] & 0xFF, transform);
                    }
                }
                else {
                    UiPainter.sprites[uiIds[id << 1] & 0xFF].draw(g, x, y, uiIds[(id << 1) + 1] & 0xFF, transform);
                }
            }
            else if (MainCanvas.jadVersion == 0) {
                // Offsets 46 to 49 are filled 30 by 17 ellipses inset 5 pixels, one color each; 54
                // to 57 draw a fullwidth punctuation character twice in black one pixel up and
                // up-right as a shadow, then in color at x, y.
                if (id - 840 == 46) {
                    g.setColor(13194751);
                    g.fillArc(x + 5, y + 5, 30, 17, 0, 360);
                }
                else if (id - 840 == 47) {
                    g.setColor(16743315);
                    g.fillArc(x + 5, y + 5, 30, 17, 0, 360);
                }
                else if (id - 840 == 48) {
                    g.setColor(4883711);
                    g.fillArc(x + 5, y + 5, 30, 17, 0, 360);
                }
                else if (id - 840 == 49) {
                    g.setColor(572415);
                    g.fillArc(x + 5, y + 5, 30, 17, 0, 360);
                }
                else if (id - 840 == 54) {
                    g.setColor(0);
                    g.drawString("\uff01", x + 1, y - 1, 20);
                    g.drawString("\uff01", x, y - 1, 20);
                    g.setColor(7638395);
                    g.drawString("\uff01", x, y, 20);
                }
                else if (id - 840 == 55) {
                    g.setColor(0);
                    g.drawString("\uff01", x + 1, y - 1, 20);
                    g.drawString("\uff01", x, y - 1, 20);
                    g.setColor(16761856);
                    g.drawString("\uff01", x, y, 20);
                }
                else if (id - 840 == 56) {
                    g.setColor(0);
                    g.drawString("\uff1f", x + 1, y - 1, 20);
                    g.drawString("\uff1f", x, y - 1, 20);
                    g.setColor(7638395);
                    g.drawString("\uff1f", x, y, 20);
                }
                else if (id - 840 == 57) {
                    g.setColor(0);
                    g.drawString("\uff1f", x + 1, y - 1, 20);
                    g.drawString("\uff1f", x, y - 1, 20);
                    g.setColor(16761856);
                    g.drawString("\uff1f", x, y, 20);
                }
                else {
                    drawElement(g, id - 840, x, y, transform);
                }
            }
            else {
                drawElement(g, id - 840, x, y, transform);
            }
        }
    }
    
    /**
     * Negative ids report 0. Every id from 10000 up reports 16. Ids below 840 use the sprite's
     * size, and the rest use elementWidth(id - 840).
     */
    public final int getSpriteWidth(int id) {
        return id < 0 ? 0
                : id >= 10000 ? 16
                : id >= 10010 ? (int) sprites[8].width
                : id < 840 ? (int) sprites[uiIds[id << 1] & 0xFF].width : elementWidth(id - 840);
    }
    
    /**
     * Routes ids like getSpriteWidth but has no case for negative ids.
     */
    public final int getSpriteHeight(int id) {
        return id >= 10000 ? 16
                : id >= 10010 ? (int) sprites[8].height
                : id < 840 ? (int) sprites[uiIds[id << 1] & 0xFF].height : elementHeight(id - 840);
    }
    
    public final int measureHeight(short[] buffer) {
        return formulaHeight(buffer);
    }
    
    /**
     * Encodes source with DataOutputStream.writeUTF, which writes a 2-byte length followed by
     * modified UTF-8, and returns a stream over the bytes after that length.
     */
    public static InputStream toUtf8Stream(String source) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(source);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Dropping the first 2 bytes removes the length prefix: "ab" is written as 0, 2, 'a', 'b'
        // and the stream yields only 'a', 'b'.
        byte[] bytes = new byte[baos.size() - 2];
        System.arraycopy(baos.toByteArray(), 2, bytes, 0, bytes.length);
        return new ByteArrayInputStream(bytes);
    }
    
    static {
        // ballSprites is sized here to 21, which sets how many ball images loadPanelSprites reads;
        // the other tables start null and are filled by the loaders.
        UiPainter.cacheTable = new Hashtable();
        UiPainter.panelSprites = null;
        UiPainter.chestImage = null;
        UiPainter.ballImage = null;
        UiPainter.softkeySprites = null;
        UiPainter.ballSprites = new PictureInfo[21];
        UiPainter.bonusSprites = null;
        UiPainter.painter = null;
    }
}
