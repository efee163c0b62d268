package app.download;

import app.core.App;
import app.ui.Graphics;
import app.ui.Screen;
import app.ui.MenuBinder;
import app.wap.MessageChannel;
import app.world.Actor;
import app.world.CountdownTimer;
import app.world.HeroPlayer;
import app.world.PlayerUnit;
import app.world.TargetManager;
import game.EffectPool;
import game.SpriteLoader;
import game.sync.TileMap;
import game.sync.WorldMap;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import ui.BaseGameCanvas;
import ui.Config;
import ui.GameListener;
import ui.MenuForm;
import ui.UiPainter;
import ui.XmlWidget;

/**
 * The game canvas: the forms' listener and the top of the form stack. It loads the game, pumps
 * the network and the objects once a frame, and paints by game state.
 */
public final class MainCanvas extends BaseGameCanvas implements GameListener, Runnable {

    public static MainCanvas self;

    /**
     * 0 starting, 2 waiting for the world, 3 loading a map, 4 in the world, 7 world-map pick,
     * 100 world map.
     */
    public static int gameState = 0;
    public static MessageChannel socket;
    public static int jadVersion = 2;
    public static String gameNet = "";
    public static GameResources sprites;
    public static int frameCounter = 0;
    public static Hashtable templateParts;
    public static Hashtable templateValues;

    /** 1 while a map change is in progress. */
    public static byte screenMode = 0;
    /** The map's scene byte from the map header; 2 draws the background picture. */
    public static int sceneMode = 0;
    public static boolean mapChangeReady = false;
    public static boolean autoWalking = false;
    public static boolean pendingNotice = false;
    public static boolean motionHintPending = false;
    public static boolean statsSent = false;
    public static boolean awaitingRoute = false;
    /** Bytes sent and received on the socket. */
    public static int bytesTransferred = 0;

    public static boolean trackingEnabled = false;
    public static int bufferLow = 20;
    public static int bufferHigh = 40;
    public static int history = 0;
    public static boolean historyEnabled = false;
    public static boolean showPath = false;
    public static boolean simpleHitMarks = false;

    public static boolean battlefieldActive = false;
    public static int flagTimer = -1;
    public static int flagTimeLimit = 0;
    public static int killCount = 0;
    public static int deathCount = 0;
    public static byte targetMode = 0;
    public static short targetX = -1;
    public static short targetY = -1;

    /** The map description, wrapped for the loading screen. */
    public static String[] lines;
    /** System lines shown at the top of the screen, each for a few seconds. */
    public static Vector chatQueue = new Vector();
    private static long chatQueueTime = 0L;

    /** Skill bar geometry of the non-compact layout. */
    public static int barMargin = 40;
    public static byte slotWidth = 30;
    public static int slotGap = 4;

    private static long playerId = 0L;

    public Screen dialogForm;
    public boolean privateMessageAlert = false;
    public int headerY = 0;
    public byte chatType = 0;
    public String chatText = "";
    public long chatOwnerId = -1L;
    public byte speed = 0;
    public boolean hasCurrentPlayer = false;
    public byte[][] mapPoints;
    public PlayerUnit controlledUnit;
    public Actor currentPlayer;
    public byte[] settingsBytes = new byte[26];

    private TileMap tileMap;
    /** Set while the loop thread is in the network dispatch (which may be loading a map). */
    private volatile boolean dispatching = false;
    private boolean privateUnread = false;
    /** Key bits pressed by the joystick and by the touch buttons. */
    private int stickKeys = 0;
    private int zoneKeys = 0;

    /**
     * The settings come from app.properties.
     */
    public MainCanvas(App display) {
        super(display);
        self = this;
        jadVersion = Integer.parseInt(setting("jadVersion", "2"));
        gameNet = setting("gameNet", "");
        trackingEnabled = setting("trackingEnabled", "false").equals("true");
        historyEnabled = setting("historyEnabled", "false").equals("true");
        history = Integer.parseInt(setting("history", "0"));
        bufferLow = Integer.parseInt(setting("bufferLow", "20"));
        bufferHigh = Integer.parseInt(setting("bufferHigh", "40"));
        showPath = setting("showPath", "false").equals("true");
        simpleHitMarks = setting("simpleHitMarks", "false").equals("true");
    }

    private String setting(String key, String value) {
        String property = display.getProperty(key);
        return property != null ? property : value;
    }

    public static InputStream loadResourceStream(String path) {
        return GameResources.openResource(path);
    }

    /**
     * Parses a form without showing it.
     */
    public final MenuForm createForm(InputStream in) {
        return (MenuForm) XmlWidget.parseWidget(in, this, this);
    }

    /**
     * Parses a form and puts it on top of the form stack.
     */
    public final void loadStreamForm(InputStream in) {
        MenuForm form = createForm(in);
        if (form == null) {
            return;
        }
        if (getTopMenu() != null) {
            getTopMenu().addChild(form);
        } else {
            addChild(form);
        }
        form.running = true;
        // A motion the server sets while this form is open is explained once.
        motionHintPending = true;
    }

    public final void showPage(String path) {
        loadStreamForm(loadResourceStream(path));
    }

    public final void setCurrentPlayer(Actor actor) {
        this.currentPlayer = actor;
        this.hasCurrentPlayer = actor != null;
    }

    public final void setState(byte state) {
        if (state == 3) {
            game.sync.MapPacketCodec.loaded = false;
        }
        gameState = state;
    }

    public static void setScreenMode(byte mode) {
        screenMode = mode;
        // A finished map change makes the next door usable.
        mapChangeReady = mode == 0;
    }

    /**
     * Called before pages and paks are loaded: frees what the collector can take.
     */
    public static void freeMemory() {
        System.gc();
    }

    public static String[] splitText(String text) {
        return XmlWidget.wrapText(text, screenWidth - 20, ui.Config.font);
    }

    /**
     * True when the touch lies on the joystick, so it is not a tap on the map or a skill.
     */
    public static boolean isTapOnJoystick() {
        int dx = lastPointerX - joystickX;
        int dy = lastPointerY - joystickY;
        return dx * dx + dy * dy < joystickRadius * joystickRadius;
    }

    public static void addChatMessage(String text, int kind) {
        ChatManager.addMessage((byte) kind, -1L, "", text, false);
        if (chatQueue.size() == 0) {
            chatQueueTime = System.currentTimeMillis();
        }
        chatQueue.addElement(text);
    }

    /**
     * Keys the per-character records (the shortcut bar) and loads the bar.
     */
    public static void setPlayerId(long id) {
        playerId = id;
        String[] slots = GameResources.readStringArray("bar" + id, 27);
        for (int tab = 0; tab < 3; tab++) {
            for (int i = 0; i < 9; i++) {
                String s = slots != null && slots[tab * 9 + i] != null ? slots[tab * 9 + i] : GameResources.defaultBarSlots[tab][i];
                HeroPlayer.getInstance().skillBarSlots[tab][i] = s;
            }
        }
    }

    /**
     * Saves the shortcut bar of the current character.
     */
    public static void saveSkillBar() {
        String[] slots = new String[27];
        for (int tab = 0; tab < 3; tab++) {
            for (int i = 0; i < 9; i++) {
                slots[tab * 9 + i] = HeroPlayer.getInstance().skillBarSlots[tab][i];
            }
        }
        GameResources.writeStrings(slots, "bar" + playerId);
    }

    /**
     * The right soft-key label of the form on top, or null when no form is open.
     */
    public final String getRightCommand() {
        MenuForm top = getTopMenu();
        if (top == null) {
            return null;
        }
        return top.rightKeyText != null ? top.rightKeyText : MenuForm.backLabel;
    }

    /**
     * The canvas is the root of the form stack and has nothing to lay out itself.
     */
    @Override
    public final void layout() {
    }

    /**
     * The command router for form links and the game code. A command is "verb:field:...", where
     * the form appends ":name=value" for each input field:
     * r:&lt;hex id&gt;[:text] sends that message (no text when there is none); r1 does the same and
     * closes the forms; chat:&lt;channel&gt; and wsp[:&lt;player id&gt;] send the typed text as chat or as
     * a whisper; set:&lt;n&gt; steps option n; bar:&lt;slot&gt; puts a shortcut slot string
     * ("kind:id:sprite:name") on the bar (HeroPlayer.setInfoFromString); fn opens the command
     * list; fw:&lt;action&gt; picks a party member for the action (HeroPlayer.buildFollowerForm); map
     * opens the world map; exit ends the game.
     */
    @Override
    public final void sendInputChoice(String event) {
        int colon = event.indexOf(':');
        String verb = colon < 0 ? event : event.substring(0, colon);
        String rest = colon < 0 ? "" : event.substring(colon + 1);
        colon = rest.indexOf(':');
        String first = colon < 0 ? rest : rest.substring(0, colon);
        String args = colon < 0 ? "" : rest.substring(colon + 1);
        if (verb.equals("r") || verb.equals("r1")) {
            socket.sendAction((int) Long.parseLong(first, 16), args.length() > 0 ? args : null);
            if (verb.equals("r1")) {
                resetView();
            }
        } else if (verb.equals("chat")) {
            chatType = Byte.parseByte(first);
            chatText = rest.substring(rest.indexOf('=') + 1);
            socket.sendAction(0x12000000, null);
        } else if (verb.equals("wsp")) {
            chatOwnerId = first.indexOf('=') < 0 && first.length() > 0 && !first.equals("to") ? Long.parseLong(first) : ChatManager.lastSenderId;
            chatText = rest.substring(rest.indexOf('=') + 1);
            // The whisper form opened on a sender's name: "wsp:to:t=<text>:<his id>", then the
            // fields of the chat tab the name was in.
            Matcher to = Pattern.compile("to:t=(.*?):(\\d+)(:t=.*)?").matcher(rest);
            if (to.matches()) {
                chatText = to.group(1);
                chatOwnerId = Long.parseLong(to.group(2));
            }
            socket.sendAction(0x12000001, null);
        } else if (verb.equals("set")) {
            int option = Integer.parseInt(first);
            settingsBytes[13 + option] = (byte) ((settingsBytes[13 + option] + 1) % GameResources.optionLabels[option].length);
            ChatManager.applyOptions(settingsBytes);
            GameResources.saveRecord(settingsBytes, "settings");
            socket.sendAction(0x03000007, null);
            resetView();
            openSettingsPanel();
        } else if (verb.equals("clear")) {
            // the chat panel's link: empties the panel and the HUD chat
            ChatManager.clearChat();
        } else if (verb.equals("bar")) {
            HeroPlayer.getInstance().setInfoFromString(rest);
        } else if (verb.equals("fn")) {
            openFunctionList();
        } else if (verb.equals("fw")) {
            loadStreamForm(UiPainter.toUtf8Stream(HeroPlayer.getInstance().buildFollowerForm(rest)));
        } else if (verb.equals("map")) {
            resetView();
            openWorldMap();
        } else if (verb.equals("exit")) {
            display.exit();
        }
    }

    /**
     * Shows the world map if the server has sent one, otherwise asks the server for it (the answer
     * 0x02001004 shows it).
     */
    public final void openWorldMap() {
        if (WorldMap.nodesByWorld == null) {
            setBusy(false);
            socket.sendAction(0x02000008, null);
        } else {
            WorldMap.reset();
            gameState = 7;
        }
    }

    /**
     * The game options as a form: each line shows the chosen label of an option row and steps it
     * when pressed (row 1 holds the skill-group names, not an option). Then come the command list
     * and, in a party, the pick list that sends a member away; the last line ends the game.
     */
    public final void openSettingsPanel() {
        StringBuffer xml = new StringBuffer("<form nm='set' tl='" + GameResources.chineseText[345] + "'>");
        for (int i = 0; i < GameResources.optionLabels.length; i++) {
            if (i != 1) {
                String[] labels = GameResources.optionLabels[i];
                xml.append("<a cmd='set:" + i + "'>" + labels[settingsBytes[13 + i] % labels.length] + "</a>`");
            }
        }
        xml.append("<a cmd='fn'>" + GameResources.chineseText[346] + "</a>`");
        if (HeroPlayer.getInstance().hasFollowers()) {
            xml.append("<a cmd='fw:23000001:2'>" + GameResources.chineseText[347] + "</a>`");
        }
        xml.append("<a cmd='exit'>" + GameResources.chineseText[344] + "</a></form>");
        loadStreamForm(UiPainter.toUtf8Stream(xml.toString()));
    }

    /**
     * The command list (GameResources.functionTable: name, sprite, command id, description): each
     * line puts its command on the bar as "2:id:sprite:name".
     */
    public final void openFunctionList() {
        StringBuffer xml = new StringBuffer("<form nm='fn' tl='" + GameResources.chineseText[346] + "'>");
        for (int i = 0; i < GameResources.functionTable.length; i++) {
            String[] row = GameResources.functionTable[i];
            xml.append("<a cmd='bar:2:" + row[2] + ":" + row[1] + ":" + row[0] + "'>" + row[0] + ": " + row[3] + "</a>`");
        }
        loadStreamForm(UiPainter.toUtf8Stream(xml.append("</form>").toString()));
    }

    /**
     * An actor's card: its HP bar over its MP bar, 36 px wide, starting k px right of x.
     */
    public final void drawPlayerCard(Graphics g, Actor actor, int x, int y, int k) {
        int left = x + k;
        g.setColor(0);
        g.fillRect(left, y, 38, 8);
        g.setColor(0xFF0000);
        g.fillRect(left + 1, y + 1, actor.maxHp > 0 ? 36 * actor.hp / actor.maxHp : 0, 3);
        g.setColor(0x0080FF);
        g.fillRect(left + 1, y + 4, actor.maxMp > 0 ? 36 * actor.mp / actor.maxMp : 0, 3);
    }

    /**
     * One frame of game logic. The map loader threads call it too, while the loop thread is inside
     * the network dispatch that loads the map; then the network is left alone.
     */
    public final void tick() {
        if (!dispatching && socket != null) {
            dispatching = true;
            try {
                synchronized (this) {
                    socket.dispatchReceived();
                    MessageQueue.processQueue();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dispatching = false;
            }
        }
        synchronized (this) {
            frameCounter++;
            dialogForm = MenuBinder.bind(display).getScreen() != this ? MenuBinder.bind(display).getScreen() : null;
            // After the route request 0x03000009 (statsSent) the hero, whose own search failed,
            // says once that he asks the server the way; its answer 0x0300100A clears awaitingRoute.
            if (statsSent) {
                statsSent = false;
                awaitingRoute = true;
                pendingNotice = true;
            }
            boolean unread = ChatManager.channelUnread[0];
            if (unread && !privateUnread) {
                privateMessageAlert = true;
            }
            privateUnread = unread;
            if (gameState == 3 && game.sync.MapPacketCodec.loaded) {
                gameState = 4;
            }
            applyTouchKeys();
            if (gameState == 4) {
                TargetManager.updateStates();
                ChatManager.updateChannels();
                if (getActiveForm() == null && isInteractive() && isKeyDown((byte) 18)) {
                    addChild(ChatManager.chatForm);
                    ChatManager.setActiveChannel(ChatManager.activeChannel);
                    clearKeys();
                } else if (getActiveForm() == null && isInteractive() && isKeyDown((byte) 15)) {
                    // '*' opens the game menu: the options and the exit.
                    clearKeys();
                    openSettingsPanel();
                }
            }
            if (chatQueue.size() > 0 && frameTime - chatQueueTime > 3000L) {
                chatQueue.removeElementAt(0);
                chatQueueTime = frameTime;
            }
        }
    }

    /**
     * Turns the joystick and the touch buttons into key bits, and drops them once the touch ends.
     */
    private void applyTouchKeys() {
        int stick = 0;
        if ((pointerHeld || pointerDragged) && dialogForm == null && getActiveForm() == null
                && tapArea[0] != -1 && tapArea[0] < joystickX + joystickRadius
                && tapArea[1] > joystickY - joystickRadius && tapArea[1] < joystickY + joystickRadius) {
            int dx = lastPointerX - joystickX;
            int dy = lastPointerY - joystickY;
            int dead = maxStickDistance / 3;
            stick = (dx < -dead ? 0x1000 : dx > dead ? 0x2000 : 0) | (dy < -dead ? 0x400 : dy > dead ? 0x800 : 0);
        }
        if (!(pointerHeld || pointerDragged)) {
            heldKeys &= ~zoneKeys;
            zoneKeys = 0;
        }
        heldKeys = (heldKeys & ~stickKeys) | stick;
        stickKeys = stick;
    }

    /**
     * A press with no form open: the touch buttons of the world press their keys (zone 1 the left
     * soft key, 2 fire, 3 the right soft key); the tap also goes to the controlled unit, or to the
     * world map.
     */
    @Override
    public final void pointerDown(int x, int y) {
        if (gameState == 4) {
            int zone = getHitButton(x, y);
            if (zone != 0) {
                zoneKeys = 1 << new int[] {0, 17, 14, 18}[zone];
                heldKeys |= zoneKeys;
                pressedKeys |= zoneKeys;
            }
            if (currentPlayer != null) {
                currentPlayer.onTouch(x, y);
            }
        } else if (gameState == 7) {
            WorldMap.onClick(x, y);
        }
    }

    @Override
    public final void pointerTapped(int x, int y) {
        if (gameState == 4 && currentPlayer != null) {
            currentPlayer.reset();
        }
    }

    @Override
    public final void onDragY(int y) {
        if (gameState == 4 && currentPlayer != null) {
            currentPlayer.onIdle(y);
        }
    }

    public final void render() {
        repaint();
    }

    @Override
    public final void paintGame(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (gameState == 4) {
            paintWorld(g);
        } else if (gameState == 7) {
            WorldMap.render(g);
            paintNotice(g);
        } else {
            paintLoading(g);
        }
    }

    /**
     * The loading picture, the map description, the receive error once the link has closed, and a
     * moving progress bar.
     */
    private void paintLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (gameState < 2) {
            return;
        }
        SpriteLoader.draw(g, screenWidth >> 1, screenHeight);
        g.setColor(0xFFFFFF);
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], screenWidth >> 1, 20 + i * Config.lineHeight, 17);
            }
        }
        String error = linkError();
        if (error != null) {
            g.drawString(error, screenWidth >> 1, screenHeight - 34, 33);
        }
        int barWidth = screenWidth - 40;
        g.drawRect(20, screenHeight - 30, barWidth, 6);
        g.fillRect(21, screenHeight - 29, frameCounter * 4 % barWidth, 5);
    }

    private void paintWorld(Graphics g) {
        tileMap.render(g);
        EffectPool.updateAndDraw(g);
        TargetManager.drawSpeechBubbles(g);
        HeroPlayer hero = HeroPlayer.getInstance();
        HeroPlayer.drawPortraitRing(g);
        hero.drawHud(g);
        hero.drawFollowers(g);
        // The hero's buffs: the 10 px icon each buff id names as a UI sprite, five a row in the
        // 11 px rows that effectLevel keeps above the party list.
        for (int i = 0; i < hero.effectSlots.length; i++) {
            if (hero.effectSlots[i] > 0) {
                sprites.drawFrame(g, hero.effectSlots[i], 2 + i % 5 * 11, headerY + 20 + i / 5 * 11, 0);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        CountdownTimer.drawTimers(g, screenWidth - CountdownTimer.slotWidth, 50);
        if (!ChatOptions.hideChat) {
            ChatManager.render(g, ChatManager.displayMode);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (mapPoints != null) {
            // The minimap: a 40 px box at the top right, the points scaled from the map size.
            int left = screenWidth - 45;
            g.setColor(0);
            g.fillRect(left, 5, 40, 40);
            g.setColor(0x808080);
            g.drawRect(left - 1, 4, 41, 41);
            for (int i = 0; i < mapPoints.length; i++) {
                g.setColor(Actor.levelColors[(mapPoints[i][2] & 0xFF) % Actor.levelColors.length]);
                g.fillRect(left + (mapPoints[i][0] & 0xFF) * 40 / Math.max(1, TileMap.tilesWide), 5 + (mapPoints[i][1] & 0xFF) * 40 / Math.max(1, TileMap.tilesHigh), 2, 2);
            }
            if (battlefieldActive && frameCounter % 4 < 3) {
                // The battlefield's goal, blinking: targetY holds its tile x and targetX its tile y.
                g.setColor(0xFFFFFF);
                g.fillRect(left - 1 + targetY * 40 / Math.max(1, TileMap.tilesWide), 4 + targetX * 40 / Math.max(1, TileMap.tilesHigh), 4, 4);
            }
        }
        if (battlefieldActive) {
            // The battlefield: kills, deaths and the time bar.
            g.setColor(0xFFFF00);
            // Below the round's status strip (a form of type sm, one line at the top).
            g.drawString(killCount + " / " + deathCount, screenWidth >> 1, 8 + Config.lineHeight, 17);
            if (flagTimeLimit > 0 && flagTimer >= 0) {
                g.fillRect((screenWidth >> 1) - 30, 10 + 2 * Config.lineHeight, 60 * flagTimer / flagTimeLimit, 3);
            }
        }
        paintNotice(g);
    }

    /**
     * Once the connection has closed (it failed or dropped), the game's receive error text; else null.
     */
    private static String linkError() {
        return socket != null && socket.isReady() ? GameResources.chineseText[316] : null;
    }

    /**
     * The oldest queued system line, at the top of the screen (of the world and of the world map);
     * the receive error once the link has closed.
     */
    private void paintNotice(Graphics g) {
        String text = linkError();
        if (text == null && chatQueue.size() > 0) {
            text = (String) chatQueue.elementAt(0);
        }
        if (text != null) {
            g.fillBackground(0, 0, screenWidth, Config.lineHeight + 4);
            GameResources.drawText(g, text, screenWidth >> 1, 2, 0, 0xFFFFFF, 17);
        }
    }

    /**
     * A full-screen form hides the world, so the system line is drawn over it.
     */
    @Override
    public final void paintLayer(Graphics g, boolean isFullOverlay) {
        paintNotice(g);
    }

    /**
     * Loads the game, connects and sends the enter request, then runs a frame every 80 ms until
     * the app ends.
     */
    @Override
    public final void run() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        sprites = new GameResources();
        gameState = 1;
        GameResources.loadTexts();
        GameResources.initTextTables();
        UiPainter.loadUiData("ui");
        GameResources.loadUiData2("ui1");
        UiPainter.loadPanelSprites();
        setSpriteSet(sprites);
        Actor.loadTables();
        // The actors read the controlled actor while the hero's own record is being loaded.
        currentPlayer = HeroPlayer.getInstance();
        // The hero is one instance that outlives a game in this process: a new game's starts alive
        // (status 0), as its record (0x03001000) expects.
        currentPlayer.status = 0;
        Actor.loadLists();
        Actor.loadSprites();
        EffectPool.loadStatic();
        // A new game starts without the streamed skill effects, the round and the countdowns of the last.
        EffectPool.clearDynamic();
        battlefieldActive = false;
        CountdownTimer.clearTimers();
        SpriteLoader.loadDefault();
        CountdownTimer.updateSlotWidth();
        ChatManager.initChat();
        TileMap.scrollEnabled = true;
        TileMap.viewWidth = screenWidth;
        TileMap.viewHeight = screenHeight;
        tileMap = new TileMap();
        ChatManager.putOptions(settingsBytes);
        byte[] saved = GameResources.readRecordBytes("settings");
        if (saved != null && saved.length >= settingsBytes.length) {
            settingsBytes = saved;
        }
        ChatManager.applyOptions(settingsBytes);
        socket = new MessageChannel(display.getProperty("server"));
        gameState = 2;
        socket.sendAction(0x01000000, null);
        while (display.running) {
            long start = System.currentTimeMillis();
            try {
                tick();
                render();
                Thread.sleep(Math.max(10L, 80L - (System.currentTimeMillis() - start)));
            } catch (Exception e) {
                // one failed frame does not end the game
                e.printStackTrace();
            }
        }
    }
}
