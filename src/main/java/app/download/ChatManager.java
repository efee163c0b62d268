/*
 * Keeps the game's chat state in static fields and turns each received message into two forms:
 * wrapped HUD lines (messages with the parallel messageColors) and an XML table row stored in a
 * per-channel history of 20 rows for 8 channels. handlePacket decodes an incoming message and
 * passes it to addMessage. addMessage skips muted channels, marks the channel unread, wraps the
 * HUD text through wrapText, trims it to the current mode's line count, builds a row from
 * rowTemplate, pushes it into history and shows it at once if its channel is active. drawPanel
 * draws the HUD lines through drawLine, which turns block characters into animated icons and
 * '<'RRGGBB ... '>' marks into colour changes. initChat must run before addMessage,
 * setActiveChannel or clearChat, since they use chatForm and history.
 */
package app.download;

import app.ui.Graphics;
import app.ui.Image;
import app.ui.UiFont;
import app.world.HeroPlayer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import ui.Config;
import ui.MenuForm;
import ui.PictureInfo;
import ui.Table;
import ui.UiPainter;
import ui.XmlWidget;

public final class ChatManager {
    // === Static fields ===
    public static MenuForm chatForm;
    /**
     * HUD lines, oldest at index 0; index i here and in messageColors belong to the same line, so
     * every removal drops from both.
     */
    public static Vector messages;
    /**
     * RRGGBB hex strings taken from channelColors, parsed with radix 16 when drawn.
     */
    public static Vector messageColors;
    /**
     * 0 limits the HUD to visibleLinesLarge lines, 1 to visibleLinesSmall; in mode 1 drawPanel
     * draws no background, drawLine draws outlined characters and updateChannels ages lines out.
     */
    public static byte displayMode;
    /**
     * Set by initChat to a third of the screen height less 20, in lines: a 320 pixel screen with a
     * line height of 20 gives 300 / 3 / 20 = 5.
     */
    public static byte visibleLinesSmall;
    public static byte visibleLinesLarge;
    public static byte currentLines;
    /**
     * Indexed by channel 0..7; a value of 1 makes addMessage drop that channel's messages.
     */
    public static byte[] mutedChannels;
    public static int historyLimit;
    public static int idleTimeout;
    /**
     * The channel whose "ctb" table receives rows as they arrive.
     */
    public static byte activeChannel;
    /**
     * Starts at -1, so the first whisper always records its sender.
     */
    public static long lastSenderId;
    public static boolean lastIsSelf;
    public static String lastSender;
    public static String lastText;
    /**
     * Wrapped lines of the latest channel 7 message, replaced by each new one and drawn above the
     * panel until drawPanel drops them.
     */
    public static Vector hornLines;
    public static long lastHornTime;
    /**
     * 8 channels of 20 rows: channel c uses indices c*20 to c*20+19, index c*20 being the newest.
     */
    public static String[] history;
    /**
     * Set by pushHistory to the number of older rows and raised by one in addMessage for the
     * active channel, so it tracks the table's row count.
     */
    public static int lineCount;
    public static PictureInfo[] hornImages;
    /**
     * True once a channel gets a message and false again when setActiveChannel leaves or enters
     * it; updateChannels shows a label for each unread channel that is not active.
     */
    public static boolean[] channelUnread;
    /**
     * Placeholders: $v channel, $pd channel prefix, $d and $e filler text, $id and $md the sender
     * id and its command (left as they are for the player's own or a -1 sender), $name, $c colour,
     * $text.
     */
    public static String rowTemplate;
    public static String iconTemplate;
    /**
     * RRGGBB hex colour of each channel, used for HUD lines, row text and inline icons.
     */
    public static String[] channelColors;
    public static String[] channelPrefixes;
    static int viewWidth;
    /**
     * Raised on each drawPanel call; animTick / 3 % 2 swaps an icon's two frames every third draw.
     */
    private static int animTick;
    public static int tickCount;
    /**
     * Ten characters standing for the icons of digits 0..9: addMessage writes blockChars[d] for
     * "#d", and drawLine maps the character back to d.
     */
    static char[] blockChars;

    static {
        mutedChannels = new byte[8];
        channelColors = new String[]{"37FF00", "FF5FFE", "FF6905",
            "FFB000", "c3c066", "00D9FF", "FFFF8D", "FF0000"};
        channelPrefixes = new String[8];
        rowTemplate = "<tr><td><a nm='$v'>$pd</a><a>$d</a><a nm='$id'"
                      + "cmd='$md'>$name</a><a>$e</a><a c='$c'>说：$text</a>"
                      + "</td></tr>";
        iconTemplate = "</a><a type='chat' pic='$p'/><a c='$c'>";
        messages = new Vector();
        messageColors = new Vector();
        displayMode = 0;
        visibleLinesSmall = 0;
        visibleLinesLarge = 1;
        currentLines = 1;
        historyLimit = 250;
        idleTimeout = 30;
        activeChannel = 7;
        lastSenderId = -1L;
        lastIsSelf = false;
        hornLines = new Vector();
        lastHornTime = 0L;
        hornImages = new PictureInfo[2];
        channelUnread = new boolean[8];
        viewWidth = 0;
        animTick = 0;
        blockChars = new char[]{'\u2581', '\u2582', '\u2583', '\u2584',
            '\u2585', '\u2586', '\u2587', '\u2588', '\u2589', '\u258a'};
    }

    /**
     * Replaces each '#' or full-width '#' (U+FF03) followed by a digit d with iconTemplate, pic
     * set to iconOffset(d), and copies the text between markers; iLastEnd is the last marker's
     * index, so +2 skips '#' and digit. Example "a#1b": at i=1 sTemp becomes "a" plus the icon
     * markup with pic 177, iLastEnd=1; the tail from index 3 adds "b". Text with no marker comes
     * back unchanged.
     */
    private static String replaceEmoji(String s) {
        int iLastEnd = -1;
        int jFoundCount = 0;
        String sTemp = s;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '#' || s.charAt(i) == 65283) {
                if (i + 1 >= s.length()) {
                    continue;
                }
                if (Character.isDigit(s.charAt(i + 1))) {
                    int jVal = Character.digit(s.charAt(i + 1), 10);
                    if (jVal < 10) {
                        String sIcon = UiPainter.replaceAll(iconTemplate, "$p",
                            Integer.toString(iconOffset((byte) jVal)));
                        if (jFoundCount == 0) {
                            // The first marker starts the result from the text before it.
                            sTemp = s.substring(0, i);
                        }
                        String sSeg = "";
                        if (iLastEnd >= 0 && iLastEnd + 2 < i) {
                            iLastEnd += 2;
                            sSeg = s.substring(iLastEnd, i);
                        }
                        sTemp = (new StringBuilder(String.valueOf(sTemp)))
                            .append(sSeg).append(sIcon).toString();
                        jFoundCount++;
                        iLastEnd = i;
                    }
                }
            }
        }

        // Appends what follows the last marker's digit, if anything.
        if (iLastEnd >= 0 && iLastEnd + 2 < s.length()) {
            String sTail = s.substring(iLastEnd + 2, s.length());
            sTemp = (new StringBuilder(String.valueOf(sTemp)))
                .append(sTail).toString();
        }
        return sTemp;
    }

    public static void initChat() {
        // Channel prefixes are the first eight entries of the game text table.
        for (int c = 0; c <= 7; c++) {
            channelPrefixes[c] = GameResources.chineseText[c];
        }

        chatForm = new MenuForm(MainCanvas.self, MainCanvas.self);
        try {
            // A failed load only prints a message; chatForm still exists, so later findByName
            // calls need not guard against null.
            chatForm.load(MainCanvas.loadResourceStream("/xml/chat.xml"), "form");
        } catch (Exception e) {
            System.out.println("loadchatForm error");
        }

        visibleLinesSmall = (byte)((MainCanvas.screenHeight - 20) / 3
            / Config.lineHeight);
        // Screens taller than 220 pixels get 3 HUD lines, others 1.
        if (MainCanvas.screenHeight > 220) {
            visibleLinesLarge = 3;
        } else {
            visibleLinesLarge = 1;
        }

        currentLines = visibleLinesLarge;
        history = new String[160];
        channelUnread = new boolean[8];
        // The compact layout takes half the screen less 20: a 240 pixel screen gives 100.
        viewWidth = ChatOptions.compactLayout ? (MainCanvas.screenWidth >> 1)
            - 20 : MainCanvas.screenWidth;
        // Horn images load only for jadVersion 2, the only case in which drawPanel draws them.
        if (MainCanvas.jadVersion == 2) {
            try {
                for (int j = 0; j < hornImages.length; ++j) {
                    hornImages[j] = new PictureInfo(Image
                        .loadAsset("/horn" + j + ".png"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A new game in this process starts without the HUD lines of the last one.
        clearChat();
    }

    /**
     * Drops the oldest HUD lines so that no more remain than the new mode shows; nothing happens
     * if the mode is unchanged. Example: 5 lines, switching to mode 0 with visibleLinesLarge 3,
     * removes 2.
     */
    public static void setMode(byte mode) {
        if (mode != displayMode) {
            int excess;
            if (mode == 0) {
                if (messages.size() > visibleLinesLarge) {
                    excess = (byte)(messages.size() - visibleLinesLarge);

                    for (int i = 0; i < excess; ++i) {
                        messages.removeElementAt(0);
                        messageColors.removeElementAt(0);
                    }
                }
            } else if (messages.size() > visibleLinesSmall) {
                excess = (byte)(messages.size() - visibleLinesSmall);

                for (int i = 0; i < excess; ++i) {
                    messages.removeElementAt(0);
                    messageColors.removeElementAt(0);
                }
            }

            displayMode = mode;
        }

    }

    /**
     * Builds the HUD body from text (which must be non-empty, as charAt(0) is read first), then a
     * prefixed HUD line, then the table row, and updates history, the visible table and the
     * last-sender fields.
     */
    public static void addMessage(byte channel, long senderId, String sender,
        String text, boolean isWhisper) {
        int excess;
        if (mutedChannels[channel] != 1) {
            channelUnread[channel] = true;
            StringBuffer buffer = new StringBuffer();
            // The character added here is deleted again at i == 0, so the buffer starts empty.
            buffer.append(text.charAt(0));

            for (int i = 0; i < text.length(); i++) {
                if (i == 0) {
                    buffer.deleteCharAt(0);
                }

                char nextChar = text.charAt(i);
                char nextNext = 32;
                if (i < text.length() - 1) {
                    nextNext = text.charAt(i + 1);
                }

                // "#d" becomes blockChars[d] and the digit is skipped.
                if ((nextChar == '#' || nextChar == 65283)
                    && Character.isDigit(nextNext)
                    && Character.digit(nextNext, 10) < 10
                    && Character.digit(nextNext, 10) >= 0) {
                    ++i;
                    buffer.append(blockChars[Character.digit(nextNext, 10)]);
                } else {
                    char anotherChar;
                    // A tag runs to its '>': when a space is followed by "c=", a value not
                    // starting with '$' emits " <" plus its six characters, the colour mark that
                    // wrapText and drawLine read; a value starting with '$' emits '>' to close the
                    // colour. Example "<a c='FF0000'>hi" gives " <FF0000hi".
                    if (nextChar == '<' && text.indexOf('>', i) > 0) {
                        anotherChar = text.charAt(i);

                        // skip the tag; only a " c=" color value is kept
                        while (anotherChar != '>') {
                            if (anotherChar == 32 && text.charAt(i) == 99
                                && text.charAt(i + 1) == 61) {
                                if (text.charAt(i + 3) != 36) {
                                    buffer.append(' ').append('<');
                                    buffer.append(text.substring(i + 3, i + 9));
                                } else {
                                    buffer.append('>');
                                }
                            }

                            anotherChar = text.charAt(i);
                            ++i;
                        }

                        // The loop stops one past '>', so stepping back lets the for loop resume
                        // right after it.
                        --i;
                    } else {
                        buffer.append(nextChar == '<' ? TYPED_LT : nextChar == '>' ? TYPED_GT : nextChar);
                        // At the last character nextNext is still a space, so the body ends with
                        // one.
                        if (i == text.length() - 1) {
                            buffer.append(nextNext);
                        }
                    }
                }
            }

            String body = buffer.toString();
            buffer = new StringBuffer();
            // Channels other than 0 are prefix, sender, separator and body; channel 0 uses
            // different surrounding text for whispers and for normal messages.
            if (channel != 0) {
                buffer.append(channelPrefixes[channel]);
                buffer.append(sender);
                buffer.append(GameResources.chineseText[9]);
                buffer.append(body);
            } else if (isWhisper) {
                buffer.append(channelPrefixes[channel]);
                buffer.append(GameResources.chineseText[10]);
                buffer.append(sender);
                buffer.append(GameResources.chineseText[11]);
                buffer.append(body);
            } else {
                buffer.append(channelPrefixes[channel]);
                buffer.append(sender);
                buffer.append(GameResources.chineseText[12]);
                buffer.append(body);
            }

            // Records the name and id of a whisper's sender when it differs from the last one.
            if (channel == 0 && isWhisper
                && lastSenderId != senderId) {
                lastSender = sender;
                lastSenderId = senderId;
            }

            // The current font is kept and put back after wrapping.
            UiFont previousFont = Config.getFont();
            Config.setFont(null, Config.defaultFont);
            // The added space gives wrapText a final index to break on, since a line ends before
            // its break index and the last real character would otherwise be lost.
            wrapText(Config.chatFont, buffer.append(' '),
                viewWidth, channel);
            Config.setFont(null, previousFont);
            if (displayMode == 0) {
                excess = messages.size() - visibleLinesLarge;
                if (excess > 0) {
                    for (int i = 0; i < excess; ++i) {
                        messages.removeElementAt(0);
                        messageColors.removeElementAt(0);
                    }
                }
            } else {
                excess = messages.size() - visibleLinesSmall;
                if (excess > 0) {
                    for (int i = 0; i < excess; ++i) {
                        messages.removeElementAt(0);
                        messageColors.removeElementAt(0);
                    }
                }
            }

            // escape runs before replaceEmoji, so the icon markup is not escaped, and $text is
            // replaced before $c so that the $c inside inserted icons also gets the channel
            // colour.
            body = UiPainter.replaceAll(rowTemplate, "$name", escape(sender));
            body = UiPainter.replaceAll(body, "$text", replaceEmoji(escape(text)));
            body = UiPainter.replaceAll(body, "$c", channelColors[channel]);
            body = UiPainter.replaceAll(body, "$pd",
                channelPrefixes[channel]);
            body = UiPainter.replaceAll(body, "$v", Integer.toString(channel));
            // Rows from the player or from sender -1 keep the $id and $md placeholders unfilled.
            if (senderId != HeroPlayer.getInstance().objectId
                && senderId != -1L) {
                body = UiPainter.replaceAll(body, "$id", Long.toString(senderId));
                body = UiPainter.replaceAll(body, "$md", "m:m:" + senderId);
            }

            String row;
            if (channel == 0) {
                if (isWhisper) {
                    row = UiPainter.replaceAll(body, "$d", GameResources.chineseText[13]);
                    row = UiPainter.replaceAll(row, "$e", " ");
                } else {
                    row = UiPainter.replaceAll(body, "$d", " ");
                    row = UiPainter.replaceAll(row, "$e", GameResources.chineseText[14]);
                }
            } else {
                row = UiPainter.replaceAll(body, "$d", " ");
                row = UiPainter.replaceAll(row, "$e", " ");
            }

            pushHistory(row, channel);
            if (activeChannel == channel) {
                ++lineCount;
                XmlWidget table = chatForm.findByName("ctb" + activeChannel);
                XmlWidget rowWidget = XmlWidget.parseWidget(UiPainter
                    .toUtf8Stream(row), MainCanvas.self, MainCanvas.self);
                if (table != null && table instanceof Table) {
                    // With a full history of 20 rows pushHistory counts 19 older rows, the
                    // increment makes 20, the last table row is removed and the new one goes on
                    // top, so the table matches history.
                    if (lineCount >= 20) {
                        ((Table)table).removeChildAt(lineCount - 1);
                        --lineCount;
                    }

                    ((Table)table).insertChild(rowWidget, 0);
                }
            }

            if (channel == 0) {
                // Only channel 0 updates lastText and lastIsSelf; lastIsSelf is true for a
                // non-whisper.
                lastText = row;
                lastIsSelf = !isWhisper;
            }

        }
    }

    /**
     * Clears the unread flags of both the old and the new channel, then rebuilds the new channel's
     * table from history, newest row at index 0.
     */
    public static void setActiveChannel(int channel) {
        channelUnread[activeChannel] = false;
        activeChannel = (byte)channel;
        channelUnread[channel] = false;
        XmlWidget table = chatForm.findByName("ctb" + activeChannel);
        if (table != null && table instanceof Table) {
            ((Table)table).clear();

            for (int i = 0; i < 20; ++i) {
                // pushHistory fills a channel's rows from slot 0 onward, so inserting at i keeps
                // the history order.
                if (history[channel * 20 + i] != null) {
                    XmlWidget rowWidget = XmlWidget.parseWidget(UiPainter
                        .toUtf8Stream(history[channel * 20 + i]),
                        MainCanvas.self, MainCanvas.self);
                    ((Table)table).insertChild(rowWidget, i);
                }
            }
        }

    }

    /**
     * The one handled type carries a channel byte, the sender id as a long, then sender and text
     * as UTF strings; a channel 0 message from someone other than the player counts as a whisper.
     */
    public static void handlePacket(int msgType, byte[] data)
        throws IOException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(byteStream);
        switch (msgType) {
            case 301993984:
                byte channel = in.readByte();
                long senderId = in.readLong();
                String sender = in.readUTF();
                String text = in.readUTF();
                addMessage(channel, senderId, sender, text, channel == 0 && senderId != HeroPlayer.getInstance().objectId);
            // The handled case has no break, so it falls through and the streams are closed for
            // every type.
            default:
                in.close();
                byteStream.close();
        }
    }

    /**
     * Splits buffer into lines no wider than maxWidth; colour marks raise the limit by their own
     * width so they take no space, and a '`' forces a break. Channel 7 lines replace hornLines,
     * others are added to messages with the channel colour.
     */
    private static void wrapText(UiFont font, StringBuffer buffer, int maxWidth,
        int channel) {
        if (channel == 7) {
            hornLines.removeAllElements();
        }

        int inColor = 0;
        String colorTag = null;
        int limit = maxWidth;
        int lineStart = 0;

        for (int i = 0; i < buffer.length(); ++i) {
            char ch = buffer.charAt(i);
            if (ch == 60) {
                // A mark is '<' plus six hex digits; the index moves past it and the open colour
                // is remembered.
                colorTag = buffer.toString().substring(i, i + 7);
                limit += font.stringWidth(colorTag);
                i += 7;
                inColor = 1;
            }

            if (ch == 62) {
                limit += font.stringWidth(">");
                ++i;
                inColor = 0;
            }

            // A line ends when it reaches the limit, at the last index or at '`', and runs from
            // lineStart up to but not including i.
            if (font.stringWidth(buffer.toString()
                .substring(lineStart, i + 1)) >= limit
                || i == buffer.length() - 1 || ch == 96) {
                String line = buffer.toString().substring(lineStart, i);
                // A line holding only a space is not kept.
                if (!line.equals(" ")) {
                    if (channel == 7) {
                        lastHornTime = GameResources.now();
                        hornLines.addElement(buffer.toString()
                            .substring(lineStart, i));
                    } else {
                        messages.addElement(buffer.toString().substring(lineStart,
                            i));
                        messageColors.addElement(channelColors[channel]);
                    }
                }

                // carry the open color over to the next line
                if (inColor != 0) {
                    // While a colour is open, " " plus the mark is inserted at the break so the
                    // next line starts in the same colour.
                    buffer.insert(i, " " + colorTag);
                }

                // After a normal break the character at i begins the next line; after '`' or with
                // a colour open the line starts at i + 1, dropping the '`' or the inserted space.
                if (ch != 96 && inColor == 0) {
                    limit = maxWidth;
                    lineStart = i;
                } else {
                    lineStart = i + 1;
                    limit = maxWidth;
                }
            }
        }

    }

    /**
     * Mode 0 draws visibleLinesLarge lines, mode 1 visibleLinesSmall; any other mode draws
     * nothing.
     */
    public static void render(Graphics g, byte mode) {
        switch (mode) {
            case 0:
                drawPanel(g, visibleLinesLarge);
                break;
            case 1:
                drawPanel(g, visibleLinesSmall);
                break;
            default:
                break;
        }
    }

    /**
     * Draws one HUD line character by character from x: a block character draws sprite frame
     * iconOffset(index), or the frame after it, and advances 13 pixels; '<' sets the colour from
     * the next six hex digits and skips them; '>' restores the line colour; other characters
     * advance by the chat font's width.
     */
    private static void drawLine(Graphics g, String line, int x, int y,
        int color) {
        if (line != null && line.length() != 0) {
            g.setColor(color);
            int offset = 0;

            for (int i = 0; i < line.length(); ++i) {
                char ch = line.charAt(i);

                int index = 0;
                while (true) {
                    if (index >= blockChars.length) {
                        index = -1;
                        break;
                    }
                    if (ch == blockChars[index]) {
                        break;
                    }
                    index++;
                }

                byte icon = (byte)index;
                if (icon >= 0) {
                    MainCanvas.sprites.drawFrame(g, animTick / 3 % 2 + iconOffset(icon),
                        x + offset, y, 0);
                    offset += 13;
                } else if (ch == 60) {
                    g.setColor(Integer
                        .parseInt(line.substring(i + 1, i + 7), 16));
                    i += 6;
                } else if (ch == 62) {
                    g.setColor(color);
                } else {
                    // Typed angle brackets are shown as the characters the player wrote.
                    ch = ch == TYPED_LT ? '<' : ch == TYPED_GT ? '>' : ch;
                    if (displayMode == 1) {
                        GameResources.drawOutlinedChar(g, ch, x + offset, y,
                            g.getColor());
                    } else {
                        g.drawChar(ch, x + offset, y);
                    }

                    offset += Config.chatFont.charWidth(ch);
                }
            }

        }
    }

    /**
     * Moves the channel's rows one slot older, so slot 19's row is dropped, counts the rows moved
     * in lineCount, and stores the new row in slot 0.
     */
    private static void pushHistory(String row, int channel) {
        int slot;
        for (lineCount = 0, slot = 19; slot > 0; --slot) {
            if (history[channel * 20 + slot - 1] != null) {
                history[channel * 20 + slot] = history[channel * 20 + slot - 1];
                ++lineCount;
            }
        }

        history[channel * 20 + 0] = row;
    }

    private static int iconOffset(byte digit) {
        // Each digit owns two sprite frames: 0 gives 175 and 176, 9 gives 193 and 194; digits
        // above 9 give -1.
        return digit > 9 ? -1 : digit * 2 + 175;
    }

    /**
     * Empties the HUD lines, the visible table, the history and the unread flags; hornLines are
     * left alone. It needs chatForm from initChat.
     */
    public static void clearChat() {
        messages.removeAllElements();
        messageColors.removeAllElements();
        XmlWidget table = chatForm.findByName("ctb" + activeChannel);
        if (table != null && table instanceof Table) {
            ((Table)table).clear();
        }

        history = new String[160];
        channelUnread = new boolean[8];
    }

    /**
     * Draws the HUD chat panel and any horn lines above it; a count of 0 lines draws nothing.
     */
    public static void drawPanel(Graphics g, byte lines) {
        if (lines != 0) {
            UiFont previousFont = Config.getFont();
            Config.setFont(g, Config.defaultFont);
            int lineHeight = Config.defaultFont.getHeight() + 2;
            // Centred less 10: a 240 pixel screen with viewWidth 100 gives (240 - 100) / 2 - 10 =
            // 60.
            int left = (MainCanvas.screenWidth - viewWidth >> 1) - 10;
            int width = viewWidth;
            // Rows are lineHeight + 2 apart; a font height of 12 gives 16, so 3 lines make a
            // height of 53 and on a 320 pixel screen a top of 217.
            int height = (lineHeight + 2) * lines + 5;
            int top = MainCanvas.screenHeight - height - 50;
            ++animTick;
            // Every line in messages is drawn; addMessage and setMode keep their count within the
            // mode's limit.
            int count = messages.size();
            if (displayMode == 1) {
                for (int i = 0; i < count; ++i) {
                    drawLine(g, (String)messages.elementAt(i), left + 4,
                        (lineHeight + 2) * i + top + 1,
                        Integer.parseInt((String)messageColors
                            .elementAt(i), 16));
                }
            } else {
                g.fillBackground(left, top - 2, width + 5, height + 2);
                g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][5]);
                if (MainCanvas.jadVersion == 2) {
                    // The palette colour's RGB is drawn with alpha 0x88 and 0xbb.
                    UiPainter.drawTiledRow(g, left, top, width + 5, height,
                        0x88000000 | 16777215 & XmlWidget.palettes[
                            XmlWidget.layoutVersion][5],
                        0xbb000000 | 16777215
                            & XmlWidget.palettes[XmlWidget.layoutVersion][5],
                        1);
                } else {
                    g.fillRect(left,
                        top,
                        width, (lineHeight + 2) * lines);
                    g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][8]);
                    g.drawLine(left, top - 3, left + width, top - 3);
                    g.drawLine(left, top - 1, left + width, top - 1);
                    g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][9]);
                    g.drawLine(left, top - 2, left + width, top - 2);
                }

                for (int i = 0; i < count; ++i) {
                    drawLine(g, (String)messages.elementAt(i), left + 4,
                        (lineHeight + 2) * i + top + 1,
                        Integer.parseInt((String)messageColors
                            .elementAt(i), 16));
                }
            }

            if (hornLines != null && hornLines.size() > 0) {
                // At most 3 horn lines are drawn, in a box above the panel.
                byte maxPending = 3;
                int pendingCount = hornLines.size() > maxPending ? maxPending : hornLines
                    .size();
                int pendingHeight = (lineHeight + 2) * pendingCount;
                int pendingTop = top - pendingHeight - 15;
                g.fillBackground(left, pendingTop - 30, width, pendingHeight + 32);

                for (int i = 0; i < pendingCount; ++i) {
                    drawLine(g, (String)hornLines.elementAt(i),
                        left + 4, (lineHeight + 2) * i + pendingTop + 1,
                        Integer.parseInt(channelColors[7], 16));
                }

                if (MainCanvas.jadVersion == 2) {
                    // The two horn images swap every 2 values of frameCounter.
                    g.drawImage(MainCanvas.frameCounter % 4 < 2
                        ? hornImages[0].image : hornImages[1].image, left,
                        pendingTop - 30, 0);
                } else {
                    MainCanvas.sprites.drawFrame(g, 383, left, pendingTop - 20, 0);
                }

                // Horn lines are dropped once now() is more than 15000 past lastHornTime.
                if (GameResources.now() - lastHornTime > 15000L) {
                    hornLines.removeAllElements();
                }
            }

            Config.setFont(g, previousFont);
        }
    }

    /**
     * Builds the payload of an outgoing message from MainCanvas.self: chat type byte and text, an
     * owner id as a long and text, or settings bytes 4 to 8, a zero byte and bytes 24 and 25. Any
     * other type gives an empty array.
     */
    public static byte[] serialize(int msgType) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        byte[] bytes;
        switch (msgType) {
            case 301989888:
                out.writeByte(MainCanvas.self.chatType);
                out.writeUTF(MainCanvas.self.chatText);
                break;
            case 301989889:
                out.writeLong(MainCanvas.self.chatOwnerId);
                out.writeUTF(MainCanvas.self.chatText);
                break;
            case 301989890:
                for (int i = 4; i < 9; ++i) {
                    out.writeByte(MainCanvas.self.settingsBytes[i]);
                }

                out.writeByte(0);
                out.writeByte(MainCanvas.self.settingsBytes[24]);
                out.writeByte(MainCanvas.self.settingsBytes[25]);
                break;
            default:
                break;
        }
        bytes = byteStream.toByteArray();
        out.close();
        byteStream.close();
        return bytes;
    }

    /**
     * In mode 1 drops the oldest HUD line every 100 calls, or every 160 if that line has channel
     * 5's colour; then shows each channel's label when it is unread and not active.
     */
    public static final void updateChannels() {
        if (displayMode == 1 && messages.size() > 0) {
            ++tickCount;
            int interval = channelColors[5]
                .equals(messageColors.elementAt(0).toString()) ? 160 : 100;
            if (tickCount % interval == 0) {
                messages.removeElementAt(0);
                messageColors.removeElementAt(0);
                tickCount = 0;
            }
        }

        int slot;
        // Channels map to label slots 6, 0, 1, 3, 2, 4, 7, 5 in slot order 0 to 7.
        for (int channel = 0; channel < 8; ++channel) {
            if (channel == 6) {
                slot = 0;
            } else if (channel == 0) {
                slot = 1;
            } else if (channel == 1) {
                slot = 2;
            } else if (channel == 3) {
                slot = 3;
            } else if (channel == 2) {
                slot = 4;
            } else if (channel == 4) {
                slot = 5;
            } else if (channel == 7) {
                slot = 6;
            } else {
                slot = channel == 5 ? 7 : 0;
            }

            chatForm.labelVisible[slot] = channelUnread[channel]
                && channel != activeChannel;
        }

    }

    /**
     * A typed '<' or '>' that is no tag stands in a HUD line as one of these, so that the line's
     * colour marks ('<' RRGGBB ... '>') stay apart from it; drawLine shows it as typed.
     */
    static final char TYPED_LT = '\uE03C';
    static final char TYPED_GT = '\uE03E';

    /** The line counts of the "Chat:" option (settings byte 18) after its first choice, hidden. */
    static final byte[] optionLines = {1, 2, 3, 5};

    /** A sender or a line as the text of a row's XML. */
    static String escape(String s) {
        // '&' is replaced first so the entities added after it are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Puts the chat options the game starts with into the settings (byte 18 the HUD line count that
     * initChat chose, 19 the compact layout, ChatOptions' first value), as they stand until the
     * player picks some.
     */
    public static void putOptions(byte[] settings) {
        // Stores the 1-based position of visibleLinesLarge in optionLines: 3 lines give 3; a count
        // not in the list leaves byte 18 unchanged.
        for (byte i = 0; i < optionLines.length; i++) {
            if (optionLines[i] == visibleLinesLarge) {
                settings[18] = (byte) (i + 1);
            }
        }
        settings[19] = 1;
    }

    /**
     * Applies the chat options of the settings: byte 18 hides the HUD chat (0) or shows 1, 2, 3 or
     * 5 lines of it, byte 19 picks the normal (0) or the compact (1) layout.
     */
    public static void applyOptions(byte[] settings) {
        ChatOptions.hideChat = settings[18] == 0;
        ChatOptions.compactLayout = settings[19] == 1;
        viewWidth = ChatOptions.compactLayout ? (MainCanvas.screenWidth >> 1) - 20 : MainCanvas.screenWidth;
        if (settings[18] > 0) {
            // A setting of 4 gives 5 lines.
            visibleLinesLarge = optionLines[settings[18] - 1];
            // setMode drops the lines over the count only when the mode changes.
            displayMode = 1;
            setMode((byte) 0);
        }
    }
}
