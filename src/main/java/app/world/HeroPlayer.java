/*
 * Controls the local player's actor. Each frame, update reads keys and turns them into walking
 * steps, attacks, target changes and skill-bar actions, then sends the matching requests through
 * MainCanvas.socket; onTouch does the same for taps. A skill-bar slot is a colon-separated string
 * in one of three tabs of nine. A skill or item slot must pass checkSkillReady in
 * executeSlotAction, then either activates at once or enters status 100, which update completes
 * after castDuration by calling activateSlot. activateSlot writes ready times both into
 * skillReadyTimes and into the static per-skill and per-item arrays, and refreshCooldowns rebuilds
 * the bar from those arrays. drawHud, draw, drawPortraitRing and drawFollowers paint the HUD, the
 * cast arc, the portrait ring and the party list, and onTouch maps taps back onto the same
 * layouts.
 */
package app.world;

import app.download.ChatOptions;
import app.download.GameResources;
import app.download.GzipDecoder;
import app.download.MainCanvas;
import ui.BaseGameCanvas;
import ui.Config;
import app.ui.Graphics;
import ui.UiPainter;
import ui.XmlWidget;
import game.EffectPool;
import game.sync.TileMap;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The local player's actor, kept as one shared instance through getInstance. Besides the actor
 * state, it holds the static skill and item dictionaries, three tabs of nine skill-bar slots, a
 * party table of ten entries, and the ring of screen positions used for nearby-actor portraits.
 * Most methods read TargetManager.selected directly, so the selected target is shared state for
 * attack, cast and menu code.
 */
public final class HeroPlayer extends Actor {
        /**
         * When set, the refocus step in update still selects and faces the next target but does
         * not open its left menu. It is not assigned in this class.
         */
        public static boolean keepMenuClosed;
        /**
         * clearFollowers sets it to false; nothing else in this class reads or writes it.
         */
        public static boolean followersVisible;
        /** 上次技能和装备的CD时间 **/
        public static long[] skillCooldowns;
        /**
         * Per-item ready times, indexed like findItemIndex and itemData. activateSlot writes an
         * item's time here and into every matching slot, refreshCooldowns copies it back into the
         * bar, and clearState with a scope other than 1 sets it to null. It is not allocated in
         * this class.
         */
        public static long[] itemCooldowns;
        /**
         * Holds the objectId of the state-1 object most recently entered or tapped; it is written
         * right before action 0x6000018 is sent, both in tryEnterNearbyNpc and in onTouch.
         */
        public static long lastTargetId;
        /**
         * Commands 60, 61 and 62 set it to 0, 1 and 2 before sending the same request.
         * setCooldownForType takes the same 0 to 2 value and adds 60 to it to find the matching
         * command slots.
         */
        public static byte attackMode;
        /**
         * slotCount, rowCount, columnCount and slotPositions describe the portrait ring. Only the
         * constructor writes them, so they reflect the screen size at the first getInstance call.
         */
        public static int slotCount;
        public static int rowCount;
        public static int columnCount;
        /**
         * Each entry is an x, y pair in screen pixels. drawPortraitRing and onTouch both index it
         * by the number of portraits counted so far.
         */
        public static int[][] slotPositions;
        /**
         * Created on the first getInstance call. The constructor is private, so every caller
         * shares this one object.
         */
        private static HeroPlayer instance;
        /** 技能字典 **/
        public static ItemDefTable skillData;
        /** 装备字典 **/
        public static ItemDef[] itemData;

        // 每个方向上可尝试的三个步进方向
        public static byte[][][] moveDirections = {
                        {{0, -1}, {-1, -1}, {1, -1}},
                        {{0, 1}, {-1, 1}, {1, 1}},
                        {{-1, 0}, {-1, -1}, {-1, 1}},
                        {{1, 0}, {1, -1}, {1, 1}}};
        /**
         * Turn keys 10 to 13 become directions 0 to 3 after subtracting 10 and index
         * moveDirections: 0 moves up (y minus), 1 down, 2 left, 3 right. Commands 65 to 68 use the
         * same order after subtracting 65. Each direction row lists the straight step first and
         * its two diagonal neighbours after it, so walkStep tries the straight step before
         * sliding.
         */
        public static final byte[] turnKeys = {10, 11, 12, 13};
        /**
         * Keys 1 to 9 select skill-bar slots 0 to 8 after subtracting 1; both update and the
         * status-9 branch rely on this offset.
         */
        public static final byte[] slotKeys = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        /**
         * Overwritten by load from the character stream; meetsRequirements adds both actors'
         * interactRange to it.
         */
        public static byte baseRange = 30;
        /**
         * Centres of the five skill buttons, given as offsets back from the bottom-right corner: a
         * button sits at screenWidth minus the first value and screenHeight minus the second.
         * Entry i shows and runs slot i of the current tab, so only slots 0 to 4 are reachable by
         * touch. A tap counts when it lies less than 20 pixels from a centre.
         */
        public static int[][] menuButtonPos = {{93, 20}, {115, 58}, {100, 100}, {58, 115}, {20, 93}};
        /**
         * Same corner-relative form as menuButtonPos. The last entry is computed once when the
         * class initializes, which puts button 5 at x = 35 and y = screenHeight - screenHeight /
         * 2, about mid height on the left. A later change of screen size does not move it.
         */
        public static int[][] sideButtonPos = {{345, 23}, {295, 23}, {245, 23}, {195, 23}, {145, 23},
                        {MainCanvas.screenWidth - 35, MainCanvas.screenHeight / 2}};
        /**
         * Toggled by side button 5 in onTouch. While it is true, taps on the portrait ring select
         * the actor shown there, and drawHud shows ballSprites[20] instead of ballSprites[19] on
         * that button.
         */
        public static boolean portraitPicking = false;
        /**
         * These margins and the two steps below feed the portrait ring built in the constructor.
         * slotStepY is the vertical step and slotStepX the horizontal one.
         */
        public static int startPosX = 130;
        /**
         * marginRight and marginBottom are the space left free on the right and at the bottom. The
         * constructor subtracts them, together with the start positions, before dividing by the
         * steps.
         */
        public static int marginRight = 150;
        public static int startPosY = 30;
        public static int marginBottom = 120;
        public static int slotStepY = 50;
        public static int slotStepX = 90;
        static int portraitNameWidth = 0; // 名字的文字宽度
        static int portraitNameScroll = 0; // 名字滚动的偏移

        /**
         * Drawn as the experience bar in drawHud; load reads both from the character stream.
         * drawHud turns a progressMax of 0 into 1 with a value of 0, so the bar shows empty
         * instead of dividing by zero.
         */
        public int progressValue;
        public int progressMax;
        public byte level;
        /**
         * When true, the next update in the input statuses selects the hero, clears the flag and
         * tries selectNextTarget(true). This class only reads and clears it.
         */
        boolean needRefocus;
        /**
         * castSlotRow and castSlotCol hold the tab and slot of the cast in progress.
         * executeSlotAction records them when it enters status 100, and update passes them to
         * activateSlot when the cast completes.
         */
        public byte castSlotRow;
        public byte castSlotCol;
        /**
         * targetType, targetHostility and targetEnemyType copy the kind, targetHostility and
         * enemyType of the last skill or item that passed checkSkillReady. During status 100,
         * update feeds them to canActOnTarget every frame and ends the cast once the selection no
         * longer fits.
         */
        public byte targetType;
        public byte targetHostility;
        public byte targetEnemyType;
        public long lastActionTime;
        /**
         * Set after an attack request is sent. While it stays true and another actor is selected,
         * update calls attackTarget every frame with savedTab and savedSlot. walkStep,
         * openLeftMenu, a map tap and the loss of the target clear it.
         */
        public boolean needFollowUpAction;
        /**
         * savedTab and savedSlot are -1 for attacks started by key 14 or by a tap, and the real
         * tab and slot for command 59.
         */
        public byte savedTab;
        public byte savedSlot;
        /**
         * True while the hero walks toward a target that was out of range for an attack. Every
         * path that clears needFollowUpAction clears this flag as well.
         */
        public boolean walkingToTarget;
        public int speedLevel;
        public int moveSpeed;
        /**
         * checkSkillReady refuses every skill and item while this is true. It is not assigned in
         * this class.
         */
        public boolean isFighting;
        /**
         * requireSameGroup, blockF36 and blockAllSkills are set outside this class. isSkillUsable
         * refuses skills because of them, and drawHud greys out the matching icons.
         */
        public boolean requireSameGroup;
        public boolean blockF36;
        public boolean blockAllSkills;
        /**
         * Key 0 in update sets it once per press, and side button 4 sets it too. drawHud consumes
         * it and advances currentSkillTab through 0, 1, 2 and back to 0, so the tab changes at the
         * next HUD draw rather than at once.
         */
        public boolean nextSlotRequested;
        /** Key 0 is down and has switched the tab already. */
        private boolean tabKeyHeld;
        /**
         * When true, command 52 and side button 1 send a second request with "0:0" and then clear
         * the flag. drawHud also advances its blink counter for slots whose last two characters
         * match GameResources.chineseText[332].
         */
        public boolean stallTaskPending;
        /**
         * Counts up to 10000 and wraps back to 0; every fourth count flips blinkOn.
         */
        int blinkCounter;
        /**
         * currentSkillTab is the bar tab, 0 to 2, and every slot lookup uses it. currentSkillSlot
         * is the slot last chosen by a key, a tap or activateSlot.
         */
        public byte currentSkillTab;
        public byte currentSkillSlot;
        public int skillPoints;
        public int statusValue;
        public int statusMax;
        public int hudAnimTick;
        public byte lastState;
        public long castStartTime; // 开始读条的时间
        /**
         * Id of the actor that shows the special overhead marker (frames 853 to 855) instead of
         * its side marker.
         */
        public long markedActorId;
        public long castDuration; // 读条时长
        /**
         * Holds the y of the last touch passed to onTouch; reset sets it to -1.
         */
        public int mouseY;
        /**
         * intendedLen sums the intended diagonal step lengths and movedLen the lengths actually moved.
         * walkStep compares them to choose the rounding and resets both when the diagonal
         * direction changes.
         */
        double intendedLen;
        double movedLen;
        /**
         * lastTileX and lastTileY hold the cell last recorded for the position report: lastTileX
         * stores cellY and lastTileY stores cellX. snapToTile sets both to the current cell, so no
         * report follows a snap.
         */
        private short lastTileX;
        private short lastTileY;
        /**
         * stepDeltaX and stepDeltaY are the pixel offsets walkStep chose for the current step, or
         * zero when every candidate was blocked. walkStep adds them to both the pixel and the tile
         * position.
         */
        private int stepDeltaX;
        private int stepDeltaY;
        /**
         * The frameTime that must be passed before attackTarget may send another attack request.
         * It starts at 0, so the first attack is not delayed.
         */
        private long nextAllowedTime;
        /**
         * Direction 0 to 3 from the last turn-key poll, or -1 when no turn key is down. It is
         * assigned again on every input frame.
         */
        private byte heldTurn;
        public byte unitFlagA = 0;
        public byte unitFlagB = 0;
        public byte unitFlagC = 0;
        /**
         * Entries are compared with BaseGameCanvas.frameTime. The constructor starts each one at
         * 1000, so a slot is ready once frameTime passes 1000.
         */
        public long[][] skillReadyTimes = new long[3][9]; // 三组技能按键可以操作的时间
        /**
         * Each slot string is colon-separated. Segment 0 is the kind: -1 empty, 0 skill, 1 item, 2
         * command. Segment 1 is the skill or item name, or the command id as a number. For items,
         * drawHud reads segment 3 as the icon id. A trailing ":x" makes segment 4 "x", which hides
         * the icon in drawHud while segments 0 and 1 still parse the same.
         */
        public String[][] skillBarSlots = { // 3组技能按键对应的技能
                        {"-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1",
                                        "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1"},
                        {"-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1",
                                        "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1"},
                        {"-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1",
                                        "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1"}};
        /**
         * Template used by buildFollowerForm, which replaces $name, $pid, $id and $m once for each
         * party member.
         */
        public String followerLinkXml = "<a pic='$pid' pl='min' cmd='r1:$m:$id' oc='setOpe(false)'>$name</a>`";
        /**
         * Minimum gap in milliseconds between two attack requests from attackTarget; it is added
         * to frameTime to set nextAllowedTime.
         */
        public short attackDelayMs = 3000;
        /**
         * Time of the last position report. load sets it to the load time, so the first report
         * comes at least one second after a load.
         */
        private long lastRefreshTime = 0L;
        public int rowHeight = 20;
        /**
         * drawHud flips it on every fourth blinkCounter step; nothing in this class draws with it.
         */
        boolean blinkOn = false;
        int rowSpacing = 30;
        /**
         * Diagonal code of the previous diagonal walkStep, 0 to 3. It starts at -1 so that the
         * first diagonal always resets the length sums. Straight steps leave it unchanged, so
         * returning to the same diagonal after straight walking keeps the old sums.
         */
        int lastDiagonal = -1;
        // 队伍列表
        public Actor[] allytable = new Actor[10];

        private HeroPlayer() {
                // State 5 is also what load gives a hero with a non-negative id.
                state = 5;
                for (int i = 0; i < skillReadyTimes.length; i++) {
                        for (int k = 0; k < 9; k++) {
                                skillReadyTimes[i][k] = 1000L;
                        }
                }

                // The ring is built once from the screen size. On a 640 by 360 screen, rowCount =
                // (360 - 30 - 120) / 50 = 4 and columnCount = (640 - 130 - 150) / 90 = 4, which
                // gives 16 slots. They run down the left side, right along the bottom, up the
                // right side and left along the top. Each side starts at a corner, so no position
                // repeats.
                rowCount = (MainCanvas.screenHeight - startPosY - marginBottom) / slotStepY;
                columnCount = (MainCanvas.screenWidth - startPosX - marginRight) / slotStepX;
                slotCount = rowCount * 2 + columnCount * 2;
                slotPositions = new int[slotCount][2];
                // Left side: x stays at startPosX and y grows by slotStepY. In the example above,
                // the y values are 30, 80, 130 and 180.
                for (int i = 0; i < rowCount; i++) {
                        slotPositions[i][0] = startPosX;
                        slotPositions[i][1] = startPosY + slotStepY * i;
                }
                // Bottom side at y = startPosY + rowCount * slotStepY (230 in the example), with x
                // stepping right by slotStepX from 130 to 400.
                for (int i = rowCount; i < rowCount + columnCount; i++) {
                        slotPositions[i][0] = startPosX + (i - rowCount) * slotStepX;
                        slotPositions[i][1] = startPosY + rowCount * slotStepY;
                }
                // Right side at x = startPosX + columnCount * slotStepX (490 in the example), with
                // y climbing from 230 to 80.
                for (int i = rowCount + columnCount; i < rowCount * 2 + columnCount; i++) {
                        slotPositions[i][0] = startPosX + columnCount * slotStepX;
                        slotPositions[i][1] = startPosY + rowCount * slotStepY - (i - rowCount - columnCount)
                                        * slotStepY;
                }
                // Top side at y = startPosY, with x moving left from 490 to 220. The next step
                // would reach 130, where the left side began.
                for (int i = rowCount * 2 + columnCount; i < slotCount; i++) {
                        slotPositions[i][0] = startPosX + columnCount * slotStepX - (i - rowCount * 2 - columnCount)
                                        * slotStepX;
                        slotPositions[i][1] = startPosY;
                }
        }

        /**
         * 返回当前按下的键减去偏移后的值, 没有按键时返回-1.
         */
        private static byte pressedKeyCode(byte[] keys, byte offset) {
                // Scans in array order and returns the first key found down, so with several keys
                // held the earliest entry wins. For turnKeys with offset 10, holding key 12 gives
                // 2 (left), and holding up and down together gives 0.
                int size = keys.length;

                for (int i = 0; i < size; i++) {
                        if (MainCanvas.self.isKeyDown(keys[i])) {
                                return (byte) (keys[i] - offset);
                        }
                }
                return -1;
        }

        /**
         * Linear scan by exact name. Returns the first match, or null when the name is missing or
         * loadSkillData has not yet succeeded.
         */
        public static ItemDef findSkill(String skillName) {
                if (skillData != null) {
                        for (int i = 0; i < skillData.items.length; i++) {
                                if (skillData.items[i].name.equals(skillName))
                                        return skillData.items[i];
                        }
                        return null;
                } else {
                        return null;
                }
        }

        /**
         * The payload is gzip-compressed. After decompression, the first byte goes to the
         * ItemDefTable constructor and read reads the rest. skillCooldowns is recreated with
         * one entry per skill, indexed the same way as findSkillIndex, so every reload sets all
         * stored skill cooldowns to zero. Read errors are printed and not rethrown.
         */
        public static final void loadSkillData(byte[] data) {
                try {
                        byte[] decompressed = new GzipDecoder().decompress(data);
                        ByteArrayInputStream bais = new ByteArrayInputStream(decompressed);
                        DataInputStream dis = new DataInputStream(bais);
                        skillData = new ItemDefTable(dis.readByte());
                        skillData.read(dis);
                        dis.close();
                        bais.close();
                        skillCooldowns = null;
                        skillCooldowns = new long[skillData.items.length];
                } catch (IOException ex) {
                        System.out.println("技能数据载入错误");
                        ex.printStackTrace();
                }
        }

        /**
         * Decides whether the current selection fits a skill's target rules. kind 0 or 1 always
         * allows. Otherwise, hostility 0 needs a selected actor that is not hostile, 1
         * needs one that is hostile, and 2 allows whatever is selected. Any other value, or a
         * selection that fails the hostility test, refuses. When the hostility test passes,
         * enemyType 0 accepts any actor, 1 only a Building (another player) and 2 only a Monster; any other
         * enemyType refuses.
         */
        public static boolean canActOnTarget(byte kind, byte hostility, byte enemyType) {
                // Starts as true, so kinds 0 and 1 return without looking at the selection.
                // Example: kind 2, hostility 1 and enemyType 2 with a hostile Monster selected
                // returns true. With a friendly actor selected, case 1 breaks and execution falls
                // through to the refusal below.
                boolean result = true;
                if (kind != 0 && kind != 1) {
                        switch (hostility) {
                                case 0:
                                        if (TargetManager.selected != null && !TargetManager.selected.hostile) {
                                                if (enemyType != 0
                                                                && (enemyType != 1 || !(TargetManager.selected instanceof Building))
                                                                && (enemyType != 2 || !(TargetManager.selected instanceof Monster))) {
                                                        result = false;
                                                }
                                                return result;
                                        }
                                        break;
                                case 1:
                                        if (TargetManager.selected != null && TargetManager.selected.hostile) {
                                                if (enemyType != 0
                                                                && (enemyType != 1 || !(TargetManager.selected instanceof Building))
                                                                && (enemyType != 2 || !(TargetManager.selected instanceof Monster))) {
                                                        result = false;
                                                }
                                                return result;
                                        }
                                        break;
                                case 2:
                                        return result;
                                default:
                                        break;
                        }
                        // Reached only when the hostility case found no fitting selection or the
                        // hostility value was not 0, 1 or 2.
                        result = false;
                }
                return result;
        }

        /**
         * A null skillDef stands for input that uses no skill, such as walking or cycling targets.
         * The order matters. In statuses 3 to 8 a solid skill returns true at once and skips the
         * requireSameGroup and blockF36 tests below, while a non-solid skill is refused. In statuses
         * 2 to 6 a null skillDef is refused, so those statuses block plain input too; statuses 7 and 8
         * still let it through. blockAllSkills refuses only real skills, never a null.
         */
        private boolean isSkillUsable(ItemDef skillDef) {
                // An inactive hero refuses everything, including input that uses no skill.
                if (!active) {
                        return false;
                }
                if (blockAllSkills && skillDef != null) {
                        return false;
                }
                else {
                        if (status == 4 || status == 5 || status == 6 || status == 3
                                        || status == 8 || status == 7) {
                                if (skillDef != null && skillDef.solid) {
                                        return true;
                                }
                                if (skillDef != null) {
                                        return false;
                                }
                        }

                        // With requireSameGroup on, a skill whose requiredIdleAnim matches the
                        // hero's current idleAnim is refused.
                        if (requireSameGroup && skillDef != null && skillDef.requiredIdleAnim != -1
                                        && idleAnim == skillDef.requiredIdleAnim) {
                                return false;
                        }
                        if (blockF36 && skillDef != null && skillDef.name.equals("f36")) {
                                return false;
                        }

                        if ((status == 3 || status == 4 || status == 5 || status == 6 || status == 2)
                                        && skillDef == null) {
                                return false;
                        }
                }
                return true;
        }

        // 判断是否为带冷却的特殊指令
        private static boolean isSpecialSkill(short level) {
                // True only for command ids 60, 61 and 62. executeSlotAction holds those back on
                // skillReadyTimes and gives them cooldowns, and drawHud draws their cooldown arcs.
                return level == 60 || level == 60 || level == 61
                                || level == 62;
        }

        /**
         * Index into skillData.items and skillCooldowns for a name, or -1 when the name is missing
         * or no dictionary is loaded. refreshCooldowns skips slots that get -1.
         */
        public static int findSkillIndex(String skillName) {
                if (skillData != null) {
                        for (int i = 0; i < skillData.items.length; i++) {
                                if (skillData.items[i].name.equals(skillName))
                                        return i;
                        }
                        return -1;
                } else {
                        return -1;
                }
        }

        // 对当前目标发起攻击, 超出距离时先走过去
        private void attackTarget(byte tab, byte slot) {
                // The steps run in order, and each earlier one can consume the input. First comes
                // entering an NPC on the hero's tile, then selectNextTarget, then openLeftMenu,
                // which takes over for any target that is not hostile. Only after those does the
                // hero face the target and try to attack. Status 8 stops before anything is stored.
                if (tryEnterNearbyNpc(this))
                        return;
                if (TargetManager.selectNextTarget(false)) {
                        return;
                }
                if (openLeftMenu()) {
                        return;
                }
                faceTarget(this, TargetManager.selected);
                if (status == 8) {
                        return;
                }
                // savedTab and savedSlot are kept so that update can call this again
                // with the same arguments while needFollowUpAction is set.
                if (tab == -1) {
                        savedTab = -1;
                } else {
                        savedTab = tab;
                }
                if (slot == -1) {
                        savedSlot = -1;
                } else {
                        savedSlot = slot;
                }
                // Animation 2 starts before the target checks, so the hero plays it even when no
                // request is sent.
                setAnimation((byte) 2);
                if (TargetManager.selected == null) {
                        return;
                }
                // An attack needs another actor that is not in status 2 and is hostile. Each
                // failed check returns with the animation already set and savedTab and savedSlot
                // already stored.
                if (TargetManager.selected == this) {
                        return;
                }
                if (TargetManager.selected.status == 2) {
                        return;
                }
                if (!TargetManager.selected.hostile) {
                        return;
                }
                // Rate limit: with attackDelayMs at 3000, a request sent at frameTime 10000 blocks
                // further requests until frameTime passes 13000, even though update retries every
                // frame.
                if (nextAllowedTime >= BaseGameCanvas.frameTime) {
                        return;
                }
                // meetsRequirements(2) is the distance test: baseRange plus the interactRange of
                // both actors.
                if (meetsRequirements((byte) 2)) {
                        MainCanvas.socket.sendAction(83886080, null);
                        nextAllowedTime = BaseGameCanvas.frameTime + attackDelayMs;
                        // A visual effect is placed on the target as the request goes out.
                        EffectPool.addEffect(TargetManager.selected, 163);
                        needFollowUpAction = true;
                        walkingToTarget = false;
                } else {
                        // Out of range: a walk toward the target's cell is requested, and
                        // needFollowUpAction keeps its value, so the retry in update runs only if
                        // the flag was already set.
                        walkingToTarget = true;
                        setTargetCell(TargetManager.selected.cellY,
                                        TargetManager.selected.cellX, true);
                }
        }

        /**
         * Same scan as findSkillIndex, over itemData; the index also addresses itemCooldowns.
         */
        public static int findItemIndex(String skillName) {
                if (itemData != null) {
                        for (int i = 0; i < itemData.length; i++) {
                                if (itemData[i].name.equals(skillName))
                                        return i;
                        }
                        return -1;
                } else {
                        return -1;
                }
        }

        /**
         * Draws a portrait for each nearby actor on the ring built in the constructor, with a line
         * from the portrait to the actor. The filter here must stay the same as in
         * onTouch: skip states 9 and 1, skip the hero by objectId, skip actors outside
         * TargetManager.range. So must the order of TargetManager.objects, because a tap is mapped
         * to an actor by counting portraits the same way. Once every slot is used, further actors
         * get no portrait.
         */
        public static void drawPortraitRing(Graphics g) {
                // drawTimes counts the portraits drawn so far and also serves as the slotPositions
                // index; onTouch counts slotIndex the same way.
                int drawTimes = 0;

                for (int i = 0, j = TargetManager.objects.size(); i < j; i++) {
                        GameObject go = (GameObject) TargetManager.objects.elementAt(i);
                        if (go.state == 9 || go.state == 1)
                                continue;
                        if (go.objectId == instance.objectId)
                                continue;
                        if (!TargetManager.isWithinRange((Actor) go, TargetManager.range))
                                continue;

                        int hb = 0;
                        // The whole ring moves down by Config.heightStep + 4 while a chat message
                        // is queued; onTouch applies the same shift to its hit boxes.
                        if (MainCanvas.chatQueue.size() > 0)
                                hb = Config.lineHeight + 4;
                        if (go.hostile)
                                g.setColor(0xFF0000); // 敌人为红色
                        else
                                g.setColor(0x00FF00); // 友军为绿色
                        // Other actors always get their line. The selected target's line is drawn
                        // only on frames where frameCounter is a multiple of 3, so it blinks. The
                        // four lines, offset by one pixel, give a line two pixels thick.
                        if (go != TargetManager.selected
                                        || MainCanvas.frameCounter % 3 == 0) {
                                g.drawLine(slotPositions[drawTimes][0] + 10,
                                                slotPositions[drawTimes][1] + 26 + hb,
                                                go.x(), go.y());
                                g.drawLine(slotPositions[drawTimes][0] + 11,
                                                slotPositions[drawTimes][1] + 27 + hb,
                                                go.x(), go.y());
                                g.drawLine(slotPositions[drawTimes][0] + 10,
                                                slotPositions[drawTimes][1] + 26 + hb,
                                                go.x() + 1, go.y() + 1);
                                g.drawLine(slotPositions[drawTimes][0] + 11,
                                                slotPositions[drawTimes][1] + 27 + hb,
                                                go.x() + 1, go.y() + 1);
                        }

                        // The card is drawn 13 pixels below the slot position; unlike the lines
                        // and the portrait, it does not get the chat shift hb.
                        MainCanvas.self.drawPlayerCard(g, (Actor) go, slotPositions[drawTimes][0],
                                        slotPositions[drawTimes][1] + 13, 18);

                        // 滚动显示的名字
                        if (go.name != null) {
                                g.setColor(0x000000);
                                // The name box is slotStepX * 5 / 10 + 2 pixels wide, 47 with the
                                // default step. The clip below is two pixels narrower, so the
                                // scrolling name stays inside the box.
                                g.fillRoundRect(slotPositions[drawTimes][0] + 20,
                                                slotPositions[drawTimes][1] + 34 + hb,
                                                (slotStepX * 5 / 10) + 2,
                                                Config.font.getHeight() + 2, 8, 8);
                                g.setColor(0xAAFF);
                                g.setClip(slotPositions[drawTimes][0] + 20,
                                                slotPositions[drawTimes][1] + 34 + hb,
                                                (slotStepX * 5 / 10),
                                                Config.font.getHeight() + 2);

                                // portraitNameScroll is static and shared by all portraits, so it steps one pixel
                                // for every name drawn in a frame. It wraps back to the box width
                                // of 45 (90 * 5 / 10) once the name has scrolled fully out. For
                                // example, a name 60 pixels wide scrolls from 45 to -60 and then
                                // restarts.
                                portraitNameWidth = Config.font.stringWidth(go.name);
                                g.drawString(go.name, slotPositions[drawTimes][0] + 20
                                                + portraitNameScroll,
                                                slotPositions[drawTimes][1] + 31 + hb, 20);
                                portraitNameScroll--;
                                if (portraitNameScroll <= -portraitNameWidth) {
                                        portraitNameScroll = (slotStepX * 5 / 10);
                                }
                        }

                        // Clips to a 50 by 50 square around the portrait, so the ball and sprite
                        // drawn below cannot spill onto neighbouring slots.
                        g.setClip(slotPositions[drawTimes][0] - 25,
                                        slotPositions[drawTimes][1] + 6 + hb, 50, 50);

                        // States 0 and 3 take the player branch below, and state 2 draws one of
                        // two portrait forms. Any other state gets only the line, the card and the
                        // name.
                        if (go.state != 0 && go.state != 3) {
                                if (go.state == 2) {
                                        // Sprite ids from 1000 up use the shared motion tables, as
                                        // players do. Lower ids use per-sprite motion lists and
                                        // need the frame width h to place the portrait.
                                        if (((Actor) go).spriteId >= 1000) {
                                                short idx = Actor.motionData[Actor.sortTable[((Actor) go).action][1]][0];
                                                if (go.hostile) {
                                                        g.setColor(0xFF0000);
                                                } else {
                                                        g.setColor(0xFFFF00);
                                                }
                                                g.fillArc(slotPositions[drawTimes][0] - 22,
                                                                slotPositions[drawTimes][1] + 8
                                                                                + hb, 44, 44, 0, 360);
                                                g.drawImage(UiPainter.ballSprites[4].image,
                                                                slotPositions[drawTimes][0],
                                                                slotPositions[drawTimes][1] + 30 + hb, 3);
                                                ((Actor) go).drawPortrait(g, slotPositions[drawTimes][0],
                                                                slotPositions[drawTimes][1] + hb
                                                                                + 2
                                                                                + Actor.spriteHeight(idx,
                                                                                                ((Actor) go).lookCodes));
                                        } else {
                                                int h = Actor.frameWidth(
                                                                (int) ((short[]) Actor.motionListFor(((Actor) go).spriteId)
                                                                                .elementAt(((short[]) Actor.sortLists
                                                                                                .elementAt(((Actor) go).spriteId))[1]))[0],
                                                                ((Actor) go).spriteId);

                                                // Here the ball colour depends only on whether the
                                                // sprite id lies in the range 81 to 93, not on
                                                // hostility.
                                                if (((Actor) go).spriteId >= 81
                                                                && ((Actor) go).spriteId <= 93) {
                                                        g.setColor(0xFFFF00);
                                                } else {
                                                        g.setColor(0xFF0000);
                                                }
                                                g.fillArc(slotPositions[drawTimes][0] - 22,
                                                                slotPositions[drawTimes][1] + 8
                                                                                + hb, 44, 44, 0, 360);
                                                g.drawImage(UiPainter.ballSprites[4].image,
                                                                slotPositions[drawTimes][0],
                                                                slotPositions[drawTimes][1] + 30
                                                                                + hb, 3);
                                                // The vertical offset is |(50 - h) / 2| with integer
                                                // division, so h = 30 gives 10 and h = 60 gives 5.
                                                // Sprites wider than 44 pixels sit two pixels lower
                                                // than the rest.
                                                if (h > 44) {
                                                        ((Actor) go).drawPortrait(
                                                                        g,
                                                                        slotPositions[drawTimes][0],
                                                                        slotPositions[drawTimes][1]
                                                                                        + 20
                                                                                        + Config.lineHeight
                                                                                        + hb
                                                                                        + Math.abs((50 - h) / 2));
                                                } else {
                                                        ((Actor) go).drawPortrait(
                                                                        g,
                                                                        slotPositions[drawTimes][0],
                                                                        slotPositions[drawTimes][1]
                                                                                        + 18
                                                                                        + Config.lineHeight
                                                                                        + hb
                                                                                        + Math.abs((50 - h) / 2));
                                                }
                                        }
                                }
                        } else {
                                // 玩家的头像
                                if (((Actor) go).frozen
                                                || ((Actor) go).stunned
                                                || ((Actor) go).sleeping
                                                || ((Actor) go).rooted
                                                || ((Actor) go).petrified
                                                || ((Actor) go).feared
                                                || ((Actor) go).charmed
                                                || ((Actor) go).pathMode
                                                || ((Actor) go).transformed
                                                || ((Actor) go).bound
                                                || ((Actor) go).dazed) {
                                        // 切换到静止动作
                                        ((Actor) go).action = 0;
                                }
                                // The action reset above writes the actor's own field, not a copy,
                                // so an actor under any of those effects is left on animation 0
                                // outside this portrait too.
                                short idx = Actor.motionData[Actor.sortTable[((Actor) go).action][1]][0];
                                if (go.hostile) {
                                        g.setColor(0xFF0000);
                                } else {
                                        g.setColor(0x00FF00);
                                }
                                g.fillArc(slotPositions[drawTimes][0] - 22,
                                                slotPositions[drawTimes][1] + 8 + hb, 44, 44, 0, 360);
                                g.drawImage(UiPainter.ballSprites[4].image, slotPositions[drawTimes][0],
                                                slotPositions[drawTimes][1] + 30 + hb, 3);
                                ((Actor) go).drawPortrait(g, slotPositions[drawTimes][0],
                                                slotPositions[drawTimes][1] + hb
                                                                + 2
                                                                + Actor.spriteHeight(idx,
                                                                                ((Actor) go).lookCodes));
                        }

                        // 选中目标的闪烁框
                        if (go == TargetManager.selected) {
                                // The selection ring shows on one frame in three, in step with the
                                // blinking line above.
                                if (MainCanvas.frameCounter % 3 == 0) {
                                        g.setClip(slotPositions[drawTimes][0] - 32,
                                                        slotPositions[drawTimes][1] + hb, 65, 65);
                                        g.drawImage(UiPainter.ballSprites[3].image,
                                                        slotPositions[drawTimes][0] - 1,
                                                        slotPositions[drawTimes][1] + 30 + hb, 3);
                                }
                        }

                        // The clip is reset after each portrait, so the next portrait and any
                        // later drawing start unclipped.
                        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

                        drawTimes++;
                        // The ring has slotPositions.length places. Once they are full the loop
                        // stops, and any later actors get no portrait.
                        if (drawTimes >= slotPositions.length) {
                                break;
                        }

                }
        }

        // 站在可进入的NPC上时直接进入
        public static boolean tryEnterNearbyNpc(Actor actor) {
                // Takes the first object, in TargetManager order, that is in state 1, stands on
                // the actor's exact cell and reports isFrameReady. Such objects are cast to Npc,
                // so every state-1 object must be an Npc. After the request it clears keys and
                // calls resetFrame, and the true result tells the caller to stop handling that
                // input.
                for (int i = 0, j = TargetManager.objectCount(); i < j; i++) {
                        GameObject obj = TargetManager.getObjectAt(i);
                        if (obj.state == 1 && obj.cellX == actor.cellX
                                        && obj.cellY == actor.cellY
                                        && ((Npc) obj).isFrameReady()) {
                                lastTargetId = obj.objectId;
                                MainCanvas.socket.sendAction(0x6000018, null);
                                MainCanvas.self.clearKeys();
                                ((Npc) obj).resetFrame();
                                return true;
                        }
                }
                return false;
        }

        /**
         * Same lookup as findSkill, over itemData; returns the matching ItemDef or null.
         */
        public static ItemDef findItem(String skillName) {
                if (itemData != null) {
                        for (int i = 0; i < itemData.length; i++) {
                                if (itemData[i].name.equals(skillName))
                                        return itemData[i];
                        }
                        return null;
                } else {
                        return null;
                }
        }

        // 把角色挪到附近一个既不是传送点又可通行的格子
        public static void tryStepAway(Actor actor) {
                // Tries the twelve entries of moveDirections in row order, each scaled to two
                // cells, with [0] offsetting cellY and [1] offsetting cellX. For an actor at cellX
                // 10 and cellY 20, the first entry {0, -1} proposes cellX 8, cellY 20. The first
                // candidate that is open and not a door tile is taken; when none qualifies, the
                // actor stays where it is.
                boolean mAlter = false;
                for (int i = 0; i < moveDirections.length; i++) {
                        for (int k = 0; k < moveDirections[i].length; k++) {
                                // isAtDoorTile takes the column first, so it gets the cellY-based
                                // value first, while isOpenTile gets the cellX-based value first.
                                // isAtDoorTile tests the hero's own cell before the candidate, so
                                // for any other actor its result still depends on whether the hero
                                // has left its previous cell.
                                if (isAtDoorTile((short) (actor.cellY + moveDirections[i][k][0] * 2),
                                                (short) (actor.cellX + moveDirections[i][k][1] * 2))
                                                || !TileMap.isOpenTile(
                                                                (short) (actor.cellX + moveDirections[i][k][1] * 2),
                                                                (short) (actor.cellY + moveDirections[i][k][0] * 2))) {
                                        continue;
                                }
                                // moveTo gets screen pixels converted from the chosen cell, and
                                // needsRedraw asks TileMap to repaint.
                                int px = TileMap.tileToScreenX(actor.cellX + moveDirections[i][k][1] * 2,
                                                actor.cellY + moveDirections[i][k][0] * 2);
                                actor.moveTo(px,
                                                TileMap.tileToScreenY(actor.cellX + moveDirections[i][k][1] * 2,
                                                                moveDirections[i][k][0] * 2 + actor.cellY));
                                TileMap.needsRedraw = true;
                                mAlter = true;
                                // The break leaves the inner loop, and mAlter then leaves the
                                // outer loop, so at most one move happens.
                                break;
                        }
                        if (mAlter) {
                                return;
                        }
                }
        }

        // 判断是否在传送点
        public static boolean isAtDoorTile(short col, short row) {
                // The gate tests the hero, not the given cell: unless the hero's cellX equals
                // prevRow and its cellY equals prevCol, the answer is false for any cell.
                // snapToTile makes these values equal.
                if (getInstance().cellX != getInstance().prevRow
                                || getInstance().cellY != getInstance().prevCol) {
                        return false;
                }

                // Each label position covers a two by two block of cells: a label at (5, 8)
                // matches col 8 or 9 together with row 5 or 6. The index of the first matching
                // label is stored in TileMap.doorIndex as a side effect.
                for (byte i = 0, j = (byte) TileMap.labelPositions.length; i < j; i++) {
                        if ((col == TileMap.labelPositions[i][1] || col == TileMap.labelPositions[i][1]
                                        + 1)
                                        && (row == TileMap.labelPositions[i][0] || row
                                                        == TileMap.labelPositions[i][0] + 1)) {
                                TileMap.doorIndex = i;
                                return true;
                        }
                }

                return false;
        }

        /**
         * The first call builds the portrait ring from the current screen size, so it needs to
         * come after the screen size is known.
         */
        public static HeroPlayer getInstance() {
                if (instance == null) {
                        instance = new HeroPlayer();
                }
                return instance;
        }

        private void walkStep(byte direction) {
                // A manual step cancels any pending attack follow-up and any walk toward a target.
                needFollowUpAction = false;
                walkingToTarget = false;
                setFacing(direction);
                setAnimation((byte) 1);
                boolean walkable = false;

                // Tries the straight step first, then the two diagonal neighbours listed in
                // moveDirections[direction], each scaled by moveSteps[0] on both axes. The first
                // candidate that canMoveTo accepts is used.
                for (int t = 0; t < 3; t++) {
                        // 步长较大时逐段检查路径
                        if (moveSteps[0] > 6) {
                                int mvx = pixelX;
                                int mvy = pixelY;
                                // For steps longer than 6 pixels, points along the path are
                                // sampled every 4 pixels, and the last sample is clamped to the
                                // full step. With moveSteps[0] = 9, k takes 0, 4 and 8, then 12,
                                // which is clamped to 9. One blocked sample skips this candidate.
                                for (int k = 0; k < (moveSteps[0] + 4); k = k + 4) {
                                        if (k > moveSteps[0]) {
                                                k = moveSteps[0];
                                        }
                                        if (!TileMap.canMoveTo(
                                                        moveDirections[direction][t][0]
                                                                        * k
                                                                        + mvx,
                                                        moveDirections[direction][t][1]
                                                                        * k
                                                                        + mvy,
                                                        cellX, cellY)) {
                                                walkable = false;
                                                break;
                                        } else {
                                                walkable = true;
                                        }
                                }
                                if (!walkable) {
                                        continue;
                                }
                        }
                        if (TileMap.canMoveTo(
                                        pixelX
                                                        + moveDirections[direction][t][0]
                                                                        * moveSteps[0],
                                        pixelY
                                                        + moveDirections[direction][t][1]
                                                                        * moveSteps[0],
                                        cellX, cellY)) {
                                walkable = true;
                                stepDeltaX = moveDirections[direction][t][0]
                                                * moveSteps[0];
                                stepDeltaY = moveDirections[direction][t][1]
                                                * moveSteps[0];
                                break;
                        }
                }

                // Second pass, used when all three full steps failed: the same candidates, with
                // the y part scaled by moveSteps[1], half the step. With a step of 9, a straight
                // downward try moves 4 pixels instead of 9.
                if (!walkable) {
                        for (int t = 0; t < 3; t++) {
                                if (TileMap.canMoveTo(
                                                pixelX
                                                                + moveDirections[direction][t][0]
                                                                                * moveSteps[0],
                                                pixelY
                                                                + moveDirections[direction][t][1]
                                                                                * moveSteps[1],
                                                cellX, cellY)) {
                                        walkable = true;
                                        stepDeltaX = moveDirections[direction][t][0]
                                                        * moveSteps[0];
                                        stepDeltaY = moveDirections[direction][t][1]
                                                        * moveSteps[1];
                                        break;
                                }
                        }
                }
                // With every candidate blocked, the hero turns and animates but does not move.
                if (!walkable) {
                        stepDeltaY = 0;
                        stepDeltaX = 0;
                }

                // The number of turn keys held decides whether the diagonal block below replaces
                // the step found above.
                int keyPressedCount = 0;
                for (int t = 0; t < turnKeys.length; t++) {
                        if (MainCanvas.self.isKeyDown(turnKeys[t])) {
                                keyPressedCount++;
                        }
                }

                // With two or more turn keys held, the diagonal result below replaces everything
                // computed above. The pairs are tested in a fixed order, and if several match, the
                // last matching pair wins. The codes are 0 up-right, 1 up-left, 2 down-left and 3
                // down-right, and lastDiagonal remembers the code for the rounding correction.
                // Opposite keys alone (up with down, left with right) match no pair, and the step
                // computed above stands.
                diagonal:
                if (keyPressedCount > 1) {
                        // 两个方向键同时按下时斜向行走
                        int[] diagonalStep = new int[2];
                        int x1 = 0;
                        int y1 = 0;
                        int diagonalCode = -2;
                        if (MainCanvas.self.isKeyDown((byte) 10)
                                        && MainCanvas.self.isKeyDown((byte) 13)) {
                                diagonalCode = 0;
                                x1 = moveSteps[0];
                                y1 = -moveSteps[0];
                        }
                        if (MainCanvas.self.isKeyDown((byte) 10)
                                        && MainCanvas.self.isKeyDown((byte) 12)) {
                                diagonalCode = 1;
                                x1 = -moveSteps[0];
                                y1 = -moveSteps[0];
                        }
                        if (MainCanvas.self.isKeyDown((byte) 11)
                                        && MainCanvas.self.isKeyDown((byte) 12)) {
                                diagonalCode = 2;
                                x1 = -moveSteps[0];
                                y1 = moveSteps[0];
                        }
                        if (MainCanvas.self.isKeyDown((byte) 11)
                                        && MainCanvas.self.isKeyDown((byte) 13)) {
                                diagonalCode = 3;
                                x1 = moveSteps[0];
                                y1 = moveSteps[0];
                        }
                        if (diagonalCode == -2) {
                                break diagonal;
                        }
                        // 斜线方向的步长取整
                        double mX = x1 * Math.sqrt(2.0) / 2.0;
                        // mX is the length on each axis of a diagonal step of length |x1|. With
                        // moveSteps[0] = 9, mX is about 6.36, floorStep is 6 and ceilStep is 7;
                        // 6.36 is closer to 6, so each step moves 6 pixels on both axes.
                        double oblLen = Math.abs(mX);
                        int floorStep = (int) Math.abs(mX);
                        int ceilStep = floorStep + 1;
                        if (Math.abs(oblLen - floorStep) > Math.abs(oblLen - ceilStep)) {
                                diagonalStep[0] = ceilStep * x1 / Math.abs(x1);
                                diagonalStep[1] = ceilStep * y1 / Math.abs(y1);
                        } else {
                                diagonalStep[0] = floorStep * x1 / Math.abs(x1);
                                diagonalStep[1] = floorStep * y1 / Math.abs(y1);
                        }
                        // Example with a step of 9: the first step of a new diagonal only resets
                        // the sums. Each later step adds 9 to intendedLen and 6 * sqrt(2), about
                        // 8.49, to movedLen. After three counted steps the shortfall reaches 1.54,
                        // more than sqrt(2), so the next step uses 7 pixels and brings the gap
                        // back under one pixel.
                        if (diagonalCode == lastDiagonal) {
                                // 方向未变时根据累计误差修正取整方向
                                if (movedLen >= intendedLen && Math.abs(movedLen - intendedLen) > Math.sqrt(2.0)) {
                                        diagonalStep[0] = floorStep * x1 / Math.abs(x1);
                                        diagonalStep[1] = floorStep * y1 / Math.abs(y1);
                                }
                                if (movedLen < intendedLen && Math.abs(movedLen - intendedLen) > Math.sqrt(2.0)) {
                                        diagonalStep[0] = ceilStep * x1 / Math.abs(x1);
                                        diagonalStep[1] = ceilStep * y1 / Math.abs(y1);
                                }
                                intendedLen = Math.abs(x1) + intendedLen;
                                movedLen = movedLen + Math.abs(diagonalStep[0]) * Math.sqrt(2.0);

                        } else {
                                intendedLen = 0.0;
                                movedLen = 0.0;
                        }
                        lastDiagonal = diagonalCode;
                        // The diagonal target is checked only at its end point, with no sampling
                        // along the way.
                        if (TileMap.canMoveTo(pixelX + diagonalStep[0], pixelY + diagonalStep[1],
                                        cellX, cellY)) {
                                stepDeltaX = diagonalStep[0];
                                stepDeltaY = diagonalStep[1];
                        } else {
                                stepDeltaY = 0;
                                stepDeltaX = 0;
                        }
                }

                // tileX and tileY move by the same delta as the pixel position. A new tile is taken up
                // by Actor.update like any other step (in map mode 1 it moves the zone window).
                pixelX = pixelX + stepDeltaX;
                pixelY = pixelY + stepDeltaY;
                tileX = tileX + stepDeltaX;
                tileY = tileY + stepDeltaY;

                // The cell is recomputed from the new pixel position: screenToTileCol gives cellY
                // and screenToTileRow gives cellX.
                cellY = TileMap.screenToTileCol(pixelX, pixelY);
                cellX = TileMap.screenToTileRow(pixelX, pixelY);

                // Clearing the queued route stops a pending path from steering the hero after a
                // manual step.
                queuedRoute.removeAllElements();
        }

        /**
         * Decides whether the given slot of the current tab can be used now. Only when every check
         * passes does it store castDuration and the three target fields, which executeSlotAction
         * and the status-100 branch of update then read.
         */
        private boolean checkSkillReady(byte slot) {
                boolean success = false;
                String segment = skillBarSlots[currentSkillTab][slot];

                String skillName = UiPainter.getSegment(segment, 0);
                String otherInfo = UiPainter.getSegment(segment, 1);
                ItemDef itemSkill;

                // Kind "1" looks up an item. Any other kind continues only if it ends with "0",
                // which covers skills; empty slots ("-1") and commands ("2") return false here.
                if (skillName.equals("1")) {
                        itemSkill = findItem(otherInfo);
                } else {
                        if (!skillName.endsWith("0")) {
                                return success;
                        }
                        itemSkill = findSkill(otherInfo);
                }

                if (itemSkill == null) {
                        return success;
                }

                // The checks run in order and the first failure returns false, so only a slot that
                // passes all of them changes castDuration and the target fields.
                if (isSkillUsable(itemSkill)) {
                        if (status == 7) {
                                if (!itemSkill.solid) {
                                        return success;
                                }
                        }
                        // A frameCount of 0 or less refuses the entry; markExpiredSkills uses the
                        // same test to mark skill slots with ":x".
                        if (itemSkill.frameCount <= 0) {
                                return success;
                        }
                        if (status == 8) {
                                if (!itemSkill.solid) {
                                        return success;
                                }
                        }
                        // The check reads this slot's own ready time, so a copy of the same skill
                        // in another slot is blocked only where activateSlot wrote the time there
                        // too.
                        if (skillReadyTimes[currentSkillTab][slot] > BaseGameCanvas.frameTime) {
                                return success;
                        }
                        // When requiredIdleAnim is not -1, it must equal idleAnim for the skill to be
                        // usable.
                        if (itemSkill.requiredIdleAnim != -1 && idleAnim != itemSkill.requiredIdleAnim) {
                                return success;
                        }
                        // Mana is compared with mpCost() and energy, below, with the spCost field;
                        // either check refuses when the hero has less than the cost.
                        if (mp < itemSkill.mpCost()) {
                                return success;
                        }
                        if (!canActOnTarget(itemSkill.kind, itemSkill.targetHostility, itemSkill.enemyType)) {
                                return success;
                        }
                        // The entry's slot value is passed as the range rule, so only entries
                        // whose slot is 2 are limited by distance to the target.
                        if (!meetsRequirements(itemSkill.slot)) {
                                return success;
                        }
                        if (isFighting) {
                                return success;
                        }
                        // 血量百分比超过技能要求时不可使用
                        if (itemSkill.maxHpPercent != -1
                                        && hp * 100 / maxHp > itemSkill.maxHpPercent) {
                                // maxHpPercent is a ceiling on health percent, and -1 turns the check
                                // off. With 450 of 1000 hit points (45 percent), a skill with
                                // maxHpPercent 50 passes; with 600 (60 percent) it is refused.
                                return success;
                        }
                        if (sp < itemSkill.spCost) {
                                return success;
                        }
                        // castSeconds 2 gives a 2000 ms cast. A castSeconds
                        // of 0 makes the slot fire at once in executeSlotAction.
                        castDuration = itemSkill.castSeconds * 1000;
                        targetType = itemSkill.kind;
                        targetHostility = itemSkill.targetHostility;
                        targetEnemyType = itemSkill.enemyType;
                        success = true;
                }
                return success;
        }

        /**
         * Runs the given slot (0 to 8) of the current tab. Commands (kind 2) act directly. Skills
         * and items go through checkSkillReady and either fire at once or start a cast. Empty
         * slots do nothing.
         */
        private void executeSlotAction(byte slot) {
                // Slots 9 and up return at once, since each tab has nine slots.
                if (slot >= 9) {
                        return;
                }

                String segment = skillBarSlots[currentSkillTab][slot];
                String skillName = UiPainter.getSegment(segment, 0);
                String otherInfo = UiPainter.getSegment(segment, 1);

                // 空格子
                if (skillName.equals("-1")) {
                        return;
                }
                // Command slots hold a numeric id in segment 1; parseShort throws
                // NumberFormatException for anything else.
                if (skillName.equals("2")) {
                        // 指令
                        short id = Short.parseShort(otherInfo);
                        // Only ids 60 to 62 are held back while their slot's ready time lies in
                        // the future; other commands run on every use.
                        if (isSpecialSkill(id)) {
                                if (skillReadyTimes[currentSkillTab][slot] > BaseGameCanvas.frameTime) {
                                        return;
                                }
                        }
                        // Most cases call setBusy(false), send one action code and clear keys; the
                        // cases noted below do more.
                        switch (id) {
                                case 50:
                                        MainCanvas.self.setBusy(false);
                                        // Command 50 picks its request by status: status 9 sends a
                                        // different code from every other status.
                                        if (status == 9) {
                                                MainCanvas.socket.sendAction(0x8000001, null);
                                        } else {
                                                MainCanvas.socket.sendAction(0x8000004, null);
                                        }
                                        MainCanvas.self.clearKeys();
                                        break;
                                case 51:
                                        MainCanvas.self.setBusy(false);
                                        MainCanvas.socket.sendAction(0x11000009, null);
                                        break;
                                case 52:
                                        MainCanvas.self.setBusy(false);
                                        MainCanvas.socket.sendAction(0x6000000, null);
                                        // When stallTaskPending is set, a second request with
                                        // "0:0" follows and the flag is cleared, so that request
                                        // goes out only once.
                                        if (stallTaskPending) {
                                                MainCanvas.socket.sendAction(0x6000001, "0:0");
                                                stallTaskPending = false;
                                        }
                                        MainCanvas.self.clearKeys();
                                        break;
                                case 53:
                                        MainCanvas.self.setBusy(false);
                                        MainCanvas.socket.sendAction(0x3000002, null);
                                        MainCanvas.self.clearKeys();
                                        break;
                                case 54:
                                        MainCanvas.self.openSettingsPanel();
                                        MainCanvas.self.clearKeys();
                                        break;
                                case 55:
                                        MainCanvas.self.setBusy(false);
                                        MainCanvas.socket.sendAction(0x9000004, null);
                                        MainCanvas.self.clearKeys();
                                        break;
                                case 56:
                                        MainCanvas.self.setBusy(false);
                                        MainCanvas.socket.sendAction(0xB000005, null);
                                        break;
                                case 57:
                                        MainCanvas.self.setBusy(false);
                                        MainCanvas.socket.sendAction(0x17000000, null);
                                        MainCanvas.self.clearKeys();
                                        break;
                                case 58: // 切换技能组
                                        // viewMode cycles 0, 1, 2, 3, 4 and back to 0, and the
                                        // message shows the new mode's name from
                                        // GameResources.optionLabels[1].
                                        viewMode = (byte) ((viewMode + 1) % 5);
                                        stateIdle = 0;
                                        MainCanvas.addChatMessage(GameResources.optionLabels[1][viewMode],
                                                        4);
                                        MainCanvas.self.clearKeys();
                                        break;
                                case 59:
                                        // Command 59 attacks with the real tab and slot, so the
                                        // follow-up calls from update repeat it with the same
                                        // arguments.
                                        attackTarget(currentSkillTab, slot);
                                        break;
                                case 60:
                                        attackMode = 0;
                                        MainCanvas.socket.sendAction(0x6000019, null);
                                        break;
                                case 61:
                                        attackMode = 1;
                                        MainCanvas.socket.sendAction(0x6000019, null);
                                        break;
                                case 62:
                                        attackMode = 2;
                                        MainCanvas.socket.sendAction(0x6000019, null);
                                        break;
                                case 63:
                                        MainCanvas.self.openWorldMap();
                                        MainCanvas.self.clearKeys();
                                        break;
                                case 64:
                                        MainCanvas.self.setBusy(false);
                                        MainCanvas.socket.sendAction(0xC000003, null);
                                        MainCanvas.self.clearKeys();
                                        break;
                                case 65:
                                case 66:
                                case 67:
                                case 68: // 方向移动
                                        // Movement commands run only with no form open. In status 9
                                        // they open the exit page instead of moving, and the
                                        // status-9 branch of update forwards these commands here for
                                        // that reason.
                                        if (MainCanvas.self.getActiveForm() == null) {
                                                if (status == 9) {
                                                        MainCanvas.self
                                                                        .showPage("/xml/exitMin.xml");
                                                        break;
                                                }
                                                walkStep((byte) (id - 65));
                                        }
                                        break;
                                case 69:
                                        // Command 69 selects the hero itself.
                                        TargetManager.setTarget(this, true);
                                        break;
                                case 70:
                                        MainCanvas.self.setBusy(false);
                                        MainCanvas.socket.sendAction(0xD000000, null);
                                        MainCanvas.self.clearKeys();
                                        break;
                                case 71: // 切换目标
                                        TargetManager.cycleTarget();
                                        if (this != TargetManager.selected) {
                                                faceTarget(this, TargetManager.selected);
                                        }
                                        MainCanvas.self.clearKeys();
                                        break;
                                case 72: // 在队伍成员间切换目标
                                        if (allytable == null) {
                                                TargetManager.setTarget(this, true);
                                        }
                                        // The candidates are the non-null allies in table order
                                        // followed by the hero, so the hero is always the last
                                        // entry.
                                        Vector members = new Vector();
                                        for (int i = 0; i < allytable.length; i++) {
                                                if (allytable[i] != null) {
                                                        members.addElement(allytable[i]);
                                                }
                                        }
                                        members.addElement(this);

                                        if (TargetManager.selected != null) {
                                                // A selection that is neither an ally nor the hero
                                                // is replaced by the hero, and cycling stops there.
                                                // With no selection at all, nothing is selected.
                                                if (findFollowerById(TargetManager.selected.objectId) == null
                                                                && TargetManager.selected.objectId != getInstance().objectId) {
                                                        TargetManager.setTarget(getInstance(), true);
                                                        break;
                                                }
                                                int noww = -1;

                                                // noww ends as the index of the last member whose
                                                // objectId equals the selection's.
                                                for (int i = 0, j = members.size(); i < j; i++) {
                                                        noww = ((Actor) members.elementAt(i)).objectId == TargetManager.selected.objectId ? i
                                                                        : noww;
                                                }

                                                // The search starts just after the current member
                                                // and wraps around, so the current member is tried
                                                // last. With members [A, B, hero] and B selected, it
                                                // tries the hero, then A, then B, and selects the
                                                // first one that TargetManager still knows and that
                                                // is within range.
                                                for (int i = 0, j = members.size(); i < j; i++) {
                                                        Actor obj = (Actor) members
                                                                        .elementAt((noww + 1 + i) % j);
                                                        if ((TargetManager.findById(obj.objectId) != null)
                                                                        && TargetManager
                                                                                        .isWithinRange(
                                                                                                        obj,
                                                                                                        TargetManager.range)) {
                                                                TargetManager.setTarget(obj,
                                                                                true);
                                                                break;
                                                        }
                                                }
                                        }
                                        break;
                                case 73:
                                        MainCanvas.self.setBusy(false);
                                        MainCanvas.socket.sendAction(0x15000008, ":");
                                        MainCanvas.self.clearKeys();
                                        break;
                                case 74:
                                        // Command 74 sends one of two codes depending on whether
                                        // the hero has a pet. Command 75 sends only when a pet
                                        // exists but clears keys either way.
                                        if (getInstance().pet != null) {
                                                MainCanvas.socket.sendAction(0x20000001, ":");
                                        } else {
                                                MainCanvas.socket.sendAction(0x20000000, ":");
                                        }
                                        MainCanvas.self.clearKeys();
                                        break;
                                case 75:
                                        if (getInstance().pet != null) {
                                                MainCanvas.socket.sendAction(0x2000000E, null);
                                        }
                                        MainCanvas.self.clearKeys();
                                        break;
                                case 76: // 邀请当前目标
                                        // Sends the invitation only when the selected actor is in
                                        // state 0 or 4; other states send nothing, and so does
                                        // no selection.
                                        if (TargetManager.selected != null && (TargetManager.selected.state == 0
                                                        || TargetManager.selected.state == 4)) {
                                                MainCanvas.socket.sendAction(0x23000001, "1:"
                                                                + TargetManager.selected.objectId);
                                        }
                                        MainCanvas.self.clearKeys();
                                        break;
                                case 77:
                                        MainCanvas.socket.sendAction(0x20000010, "");
                                        MainCanvas.self.clearKeys();
                                        break;
                                case 78:
                                        MainCanvas.socket.sendAction(0x20000011, "");
                                        MainCanvas.self.clearKeys();
                                        break;
                                default:
                                        break;
                        }
                        // 给所有相同的特殊指令设置冷却
                        if (isSpecialSkill(id)) {
                                for (int trs = 0; trs < skillBarSlots.length; trs++) {
                                        for (int m = 0; m < 9; m++) {
                                                if (skillBarSlots[currentSkillTab][slot]
                                                                .equals(skillBarSlots[trs][m])) {
                                                        String segment2 = skillBarSlots[trs][m];
                                                        UiPainter.getSegment(segment2, 0);
                                                        switch (Short.parseShort(UiPainter.getSegment(segment2, 1))) {
                                                                case 50:
                                                                        skillReadyTimes[trs][m] = BaseGameCanvas.frameTime + 60000L;
                                                                        break;
                                                                case 60:
                                                                case 61:
                                                                        skillReadyTimes[trs][m] = BaseGameCanvas.frameTime + 20000L;
                                                                        break;
                                                                case 62:
                                                                        skillReadyTimes[trs][m] = BaseGameCanvas.frameTime + 5000L;
                                                                        break;
                                                                default:
                                                                        break;
                                                        }
                                                }
                                        }
                                }
                        }
                } else {
                        // checkSkillReady also sets castDuration, so the branch below reads the
                        // value for this slot.
                        if (checkSkillReady(slot)) {
                                // Instant use sends the request, applies the effect and cooldown,
                                // and leaves any cast state. A timed cast records the tab, slot
                                // and start time, switches to status 100, and lets update finish it.
                                // Cast timing uses MainCanvas.nowMillis while cooldowns use
                                // BaseGameCanvas.frameTime, so the two clocks must not be mixed.
                                if (castDuration == 0L) {
                                        MainCanvas.socket.sendAction(0x7000004, null);
                                        activateSlot(currentSkillTab, slot);
                                        endCastState();
                                } else {
                                        // 需要读条的技能
                                        castSlotRow = currentSkillTab;
                                        this.castSlotCol = slot;
                                        castStartTime = MainCanvas.frameTime;
                                        setStatus((byte) 100);
                                        MainCanvas.socket.sendAction(0x7000004, null);
                                }

                                // Keys are cleared only when the slot passed checkSkillReady; a
                                // refused slot leaves the pressed keys in place.
                                MainCanvas.self.clearKeys();
                        }
                }
        }

        public static final void preload() {
        }

        /**
         * Opens the menu for the selected actor. It always calls resetPath and clearKeys first,
         * even when it then returns false. False lets the caller go on: there is no target, the
         * target is the hero, or the target is hostile. True means the input was used. A state 2
         * target gets a request. A state 0 target loads leftMenu1 for the same faction and
         * leftMenu2 otherwise, and a state 3 target loads leftMenu3. The follow-up flags are
         * cleared whenever it returns true.
         */
        private boolean openLeftMenu() {
                // The path is reset and keys are cleared before any check, so even a false result
                // stops the hero's current walk.
                resetPath();
                MainCanvas.self.clearKeys();
                if (TargetManager.selected == null || TargetManager.selected == this) {
                        return false;
                }
                faceTarget(this, TargetManager.selected);
                if (TargetManager.selected.hostile) {
                        return false;
                }
                if (TargetManager.selected.state == 2) {
                        MainCanvas.socket.sendAction(0xC000001, null);
                        needFollowUpAction = false;
                        walkingToTarget = false;
                        return true;
                }
                // A non-hostile target in any other state leaves code empty, and the empty text is
                // still loaded as a form.
                String code = "";
                if (TargetManager.selected.state == 0) {
                        // Targets on the hero's side get leftMenu1; all others get leftMenu2.
                        if (TargetManager.selected.side == side) {
                                code = GameResources.readTextFile("/xml/leftMenu1.xml");
                        } else {
                                code = GameResources.readTextFile("/xml/leftMenu2.xml");
                        }
                } else if (TargetManager.selected.state == 3) {
                        code = GameResources.readTextFile("/xml/leftMenu3.xml");
                }
                // 加载左键菜单
                InputStream stream = UiPainter.toUtf8Stream(UiPainter.replaceAll(code, "$id", Long
                                .toString(TargetManager.selected.objectId)));
                // $id in the menu text has already been replaced with the target's objectId when
                // the form is loaded.
                MainCanvas.self.loadStreamForm(stream);

                needFollowUpAction = false;
                walkingToTarget = false;
                return true;
        }

        /**
         * Runs the per-frame logic for the current status. Statuses 0, 1, 3 to 8, 10 and 17 share the
         * input block. Status 2 handles death, 9 allows only a few commands, 100 runs a cast, and
         * any other status only calls resetPath. super.update runs only while screenMode is 0, so
         * the actor does not advance during a map change.
         */
        @Override
        public final void update() {
                // During a forced move, keys are cleared every frame, so no key input reaches the
                // checks below.
                if (pathMode) {
                        MainCanvas.self.clearKeys();
                }
                switch (status) {
                        case 0:
                        case 1:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 10:
                        case 17:
                                // 位置变动时每秒最多上报一次
                                if (BaseGameCanvas.frameTime - lastRefreshTime >= 1000L
                                                && (lastTileX != cellY || lastTileY != cellX)) {
                                        lastTileX = cellY;
                                        lastTileY = cellX;
                                        if (TileMap.isOpenTile(cellX, cellY)
                                                        || pathMode) {
                                                MainCanvas.socket
                                                                .sendAction(0x3000000, null);
                                                lastRefreshTime = BaseGameCanvas.frameTime;
                                        }
                                }

                                // Input is read only when no form is open or the open form has
                                // type "sm", the canvas is interactive and the hero is active.
                                if ((MainCanvas.self.getActiveForm() == null
                                                || MainCanvas.self.getActiveForm().type
                                                                .equals("sm"))
                                                && MainCanvas.self.isInteractive() && active) {

                                        // A held slot key is looked up here only to feed
                                        // isSkillUsable. Only kind 0 slots produce a skill, so
                                        // items, commands and no key at all count as null, which
                                        // statuses 3 to 6 refuse.
                                        byte heldSlot = pressedKeyCode(slotKeys, (byte) 1);
                                        ItemDef itemSkill = null;
                                        if (heldSlot < 9 && heldSlot != -1) {
                                                String segment = skillBarSlots[currentSkillTab][heldSlot];
                                                String skillName = UiPainter.getSegment(segment, 0);
                                                String skillParam = UiPainter.getSegment(segment, 1);
                                                if (skillName.equals("0")) {
                                                        itemSkill = findSkill(skillParam);
                                                }
                                        }
                                        if (isSkillUsable(itemSkill)) {
                                                // tabKeyHeld stays true only while bit 0 of heldKeys
                                                // or pressedKeys is set. Once that key is released
                                                // it becomes false, so the next press can switch
                                                // tabs again.
                                                tabKeyHeld &= ((MainCanvas.self.heldKeys | MainCanvas.self.pressedKeys) & 1) != 0;
                                                // Only one input is handled per frame, in this
                                                // priority: turn keys, key 14 attack, key 16 target
                                                // cycle, slot keys 1 to 9, key 0 tab switch and key
                                                // 17 menu. With none of those held, an idle hero
                                                // outside an attack animation returns to animation
                                                // 0.
                                                if ((heldTurn = pressedKeyCode(turnKeys, (byte) 10)) != -1) {
                                                        walkStep(heldTurn);
                                                } else if (MainCanvas.self.isKeyDown((byte) 14)) {
                                                        attackTarget((byte) -1, (byte) -1);
                                                } else if (MainCanvas.self.isKeyDown((byte) 16)) {
                                                        TargetManager.cycleTarget();
                                                        if (this != TargetManager.selected) {
                                                                faceTarget(this,
                                                                                TargetManager.selected);
                                                        }
                                                        MainCanvas.self.clearKeys();
                                                } else if ((currentSkillSlot = pressedKeyCode(
                                                                slotKeys, (byte) 1)) != -1) {
                                                        executeSlotAction(currentSkillSlot);
                                                } else if (MainCanvas.self.isKeyDown((byte) 0)) {
                                                        // 切换到下一组快捷栏
                                                        // Once per press: a held key switches no further.
                                                        nextSlotRequested |= !tabKeyHeld;
                                                        tabKeyHeld = true;
                                                } else if (MainCanvas.self.isKeyDown((byte) 17)) {
                                                        openLeftMenu();
                                                } else if (!isAttackState(action) && prevRow == cellX
                                                                && prevCol == cellY) {
                                                        // The idle reset needs the hero to stand on its
                                                        // previous cell (prevRow equals cellX and prevCol
                                                        // equals cellY), so a hero still between cells keeps
                                                        // its walk animation.
                                                        setAnimation((byte) 0);
                                                }

                                                // While a follow-up attack is pending and the target
                                                // is another actor, the attack is retried every
                                                // frame, and nextAllowedTime in attackTarget limits
                                                // the rate. Losing the target clears both flags.
                                                if (TargetManager.selected != null
                                                                && TargetManager.selected != this) {
                                                        if (needFollowUpAction) {
                                                                attackTarget(savedTab,
                                                                                savedSlot);
                                                        }
                                                } else {
                                                        needFollowUpAction = false;
                                                        walkingToTarget = false;
                                                }
                                        }
                                }

                                // The hero is selected first and then selectNextTarget(true) runs.
                                // Only when that reports true does the hero face the new selection
                                // and, unless keepMenuClosed is set, open its menu.
                                if (needRefocus) {
                                        TargetManager.setTarget(getInstance(), true);
                                        needRefocus = false;
                                        if (TargetManager.selectNextTarget(true)) {
                                                faceTarget(this, TargetManager.selected);
                                                if (!keepMenuClosed) {
                                                        openLeftMenu();
                                                }
                                        }
                                }

                                // 站在传送点上时请求切换地图
                                if (!MainCanvas.mapChangeReady && action != 1 && action != 6 && action != 25
                                                && action != 29 && action != 25 && action != 33 && action != 37
                                                && action != 41 && action != 45 && action != 49 && action != 53
                                                || !isAtDoorTile(cellY, cellX) || MainCanvas.screenMode != 0) {
                                        // Operators bind as (not mapChangeReady and action not in
                                        // the list) or not on a door or screenMode not 0, and any
                                        // of those leaves here. So a map change starts only on a
                                        // door tile with screenMode 0, and then only if
                                        // mapChangeReady is set or action is one of the listed
                                        // values.
                                        break;
                                }
                                // Starting the map change stops the walk animation, switches the
                                // screen mode and sends a position report followed by the change
                                // request. mapChangeReady is then cleared.
                                setAnimation((byte) 0);
                                MainCanvas.setScreenMode((byte) 1);
                                MainCanvas.socket.sendAction(0x3000000, null);
                                MainCanvas.socket.sendAction(0x2000001, null);
                                MainCanvas.mapChangeReady = false;
                                System.out.println("发送了要过地图的命令");
                                break;
                        case 2:
                                // The death page opens only when no widget named "death" exists,
                                // so it is not opened again each frame while the hero stays in
                                // status 2.
                                if (MainCanvas.self.findWidgetOrSelf("death") == null) {
                                        MainCanvas.self.showPage("/xml/deathatn.xml");
                                }
                                resetPath();
                                break;
                        case 9:
                                // Status 9 reads input only while no form is open. Turn keys open
                                // the exit page, and slot keys run only the command slots listed
                                // below.
                                if (MainCanvas.self.getActiveForm() == null) {
                                        if (pressedKeyCode(turnKeys, (byte) 10) != -1) {
                                                MainCanvas.self.showPage("/xml/exitMin.xml");
                                        } else if ((currentSkillSlot = pressedKeyCode(slotKeys,
                                                        (byte) 1)) != -1) {
                                                String segment = skillBarSlots[currentSkillTab][currentSkillSlot];
                                                String skillName = UiPainter.getSegment(
                                                                segment, 0);
                                                String otherInfo = UiPainter.getSegment(
                                                                segment, 1);
                                                // In status 9 only command slots 50 and 65 to 68 run,
                                                // and 65 to 68 then open the exit page. Command
                                                // slots must hold a numeric id or parseShort throws.
                                                if (skillName.equals("2")
                                                                && (Short.parseShort(otherInfo) == 50
                                                                                || Short.parseShort(otherInfo) == 65
                                                                                || Short.parseShort(otherInfo) == 66
                                                                                || Short.parseShort(otherInfo) == 67
                                                                                || Short.parseShort(otherInfo) == 68)) {
                                                        executeSlotAction(currentSkillSlot);
                                                }
                                        }
                                }
                                resetPath();
                                break;
                        case 100: // 读条中
                                setAnimation((byte) 4);
                                // The cast completes once castDuration has passed since
                                // castStartTime on MainCanvas.frameTime. Input is still read in
                                // the same frame.
                                if (MainCanvas.frameTime - castStartTime >= castDuration) {
                                        // On completion, the slot's effect and cooldown are
                                        // applied and status goes back to 0 through setStatus. The
                                        // key and target checks below still run in this frame, but
                                        // endCastState then finds no cast to end.
                                        activateSlot(castSlotRow, castSlotCol);
                                        setStatus((byte) 0);
                                }
                                // Any walking, attack, target-cycle or slot key cancels the cast.
                                // Walking and attacking act first and the cast ends after them. A
                                // slot key ends the cast before its slot runs, so the new slot can
                                // start a cast of its own.
                                if ((heldTurn = pressedKeyCode(turnKeys, (byte) 10)) != -1) {
                                        walkStep(heldTurn);
                                        endCastState();
                                } else if (MainCanvas.self.isKeyDown((byte) 14)) {
                                        attackTarget((byte) -1, (byte) -1);
                                        endCastState();
                                } else if (MainCanvas.self.isKeyDown((byte) 16)) {
                                        TargetManager.cycleTarget();
                                        endCastState();
                                } else {
                                        byte key = pressedKeyCode(slotKeys, (byte) 1);
                                        if (key != -1) {
                                                endCastState();
                                                currentSkillSlot = key;
                                                executeSlotAction(currentSkillSlot);
                                        }
                                }
                                // Losing the selection, or a selection that no longer fits the
                                // stored target rules, cancels the cast.
                                if (TargetManager.selected == null || !canActOnTarget(targetType, targetHostility, targetEnemyType)) {
                                        endCastState();
                                }
                                resetPath();
                                break;
                        default:
                                resetPath();
                                break;
                }
                if (MainCanvas.screenMode == 0) {
                        super.update();
                }
        }

        /**
         * 释放指定格子的技能或物品效果, 并设置相同格子的冷却.
         */
        public final void activateSlot(byte tab, byte slot) {
                // Prints the tab and slot to standard output on every activation.
                System.out.println("trIndex:" + tab);
                System.out.println("index:" + slot);
                // The tab and slot become current, so a later getCurrentSkill call returns this
                // slot's entry.
                this.currentSkillTab = tab;
                this.currentSkillSlot = slot;

                String segment = skillBarSlots[tab][slot];
                String skillName = UiPainter.getSegment(segment, 0);
                String otherInfo = UiPainter.getSegment(segment, 1);
                // Items choose where the effect goes from their kind: 0 on the hero, 1 on the
                // ground at the hero's position, 2 on the selected target and 3 on the ground
                // under the target. Any other kind places no effect but still sends the request
                // and sets cooldowns.
                if (skillName.equals("1")) {
                        // 装备
                        ItemDef itemdata = findItem(otherInfo);
                        switch (itemdata.kind) {
                                case 0: // 施加在自己身上
                                        // In statuses 11 and 12, a self-targeted item effect goes to
                                        // MainCanvas.self.currentPlayer instead of this actor.
                                        if (status == 11 || status == 12) {
                                                EffectPool.addEffect(MainCanvas.self.currentPlayer,
                                                                itemdata.effectId);
                                        } else {
                                                EffectPool.addEffect(this, itemdata.effectId);
                                        }
                                        break;
                                case 1: // 自己脚下
                                        // Ground effects take map coordinates: the screen position
                                        // plus TileMap.viewX and TileMap.viewY.
                                        EffectPool.addEffect(this.x() + TileMap.viewX, this.y()
                                                        + TileMap.viewY, itemdata.effectId);
                                        break;
                                case 2: // 施加在目标身上
                                        EffectPool.addEffect(TargetManager.selected, itemdata.effectId);
                                        break;
                                case 3: // 目标脚下
                                        EffectPool.addEffect(TargetManager.selected.x()
                                                        + TileMap.viewX, TargetManager.selected.y()
                                                        + TileMap.viewY, itemdata.effectId);
                                        break;
                                default:
                                        break;
                        }
                } else if (skillName.equals("0")) {
                        // Skills use the same four placements as items, but kind 0 always goes on
                        // the hero, with no redirect for statuses 11 and 12.
                        ItemDef itemSkill = findSkill(otherInfo);
                        switch (itemSkill.kind) {
                                case 0: // 施加在自己身上
                                        EffectPool.addEffect(this, itemSkill.effectId);
                                        break;
                                case 1: // 自己脚下
                                        EffectPool.addEffect(this.x() + TileMap.viewX, this.y()
                                                        + TileMap.viewY, itemSkill.effectId);
                                        break;
                                case 2: // 施加在目标身上
                                        EffectPool.addEffect(TargetManager.selected,
                                                        itemSkill.effectId);
                                        break;
                                case 3: // 目标脚下
                                        EffectPool.addEffect(TargetManager.selected.x()
                                                        + TileMap.viewX, TargetManager.selected.y()
                                                        + TileMap.viewY, itemSkill.effectId);
                                        break;
                                default:
                                        break;
                        }
                }
                // The request goes out for every slot kind, including command slots, which place
                // no effect here.
                MainCanvas.socket.sendAction(0x7000001, null);
                // 设置所有相同格子的冷却
                for (int a = 0; a < skillBarSlots.length; a++) {
                        for (int b = 0; b < 9; b++) {
                                String segment2 = skillBarSlots[tab][slot];
                                String skillName2 = UiPainter.getSegment(segment2, 0);
                                String otherInfo2 = UiPainter.getSegment(segment2, 1);
                                if (skillBarSlots[tab][slot]
                                                .equals(skillBarSlots[a][b])) {

                                        if (skillName2.equals("0")) {
                                                // cooldownSeconds
                                                // 8 used at frameTime 50000 gives 58000. The time
                                                // goes both into the slot and into the per-skill or
                                                // per-item array, so refreshCooldowns can restore it
                                                // after the bar is rearranged.
                                                skillReadyTimes[a][b] = skillCooldowns[findSkillIndex(otherInfo2)] = (BaseGameCanvas.frameTime + (findSkill(
                                                                otherInfo2).cooldownSeconds * 1000));
                                        } else if (skillName2.equals("1")) {
                                                // Item cooldowns follow the same pattern, through
                                                // itemCooldowns and the item's cooldownSeconds.
                                                skillReadyTimes[a][b] = itemCooldowns[findItemIndex(otherInfo2)] = (BaseGameCanvas.frameTime + (findItem(
                                                                otherInfo2).cooldownSeconds * 1000));
                                        }

                                }
                        }
                }

        }

        /**
         * 设置攻击模式指令(60 + id)的冷却, isReset 为 false 时立即可用.
         */
        public final void setCooldownForType(byte id, boolean isReset) {
                // Scans all 27 slots for command slots whose id is 60 + id. With id 1, command 61
                // becomes ready 20 seconds later, or at once when isReset is false. For ids
                // outside 0 to 2, matching slots change only when isReset is false.
                for (int a = 0; a < skillBarSlots.length; a++) {
                        for (int b = 0; b < 9; b++) {
                                if (UiPainter.getSegment(skillBarSlots[a][b], 0).equals(
                                                "2")) {
                                        String otherInfo2 = UiPainter.getSegment(
                                                        skillBarSlots[a][b], 1);
                                        if (Short.parseShort(otherInfo2) == 60 + id) {
                                                switch (id) {
                                                        case 0:
                                                        case 1:
                                                                skillReadyTimes[a][b] = BaseGameCanvas.frameTime + 20000L;
                                                                break;
                                                        case 2:
                                                                skillReadyTimes[a][b] = BaseGameCanvas.frameTime + 5000L;
                                                                break;
                                                        default:
                                                                break;
                                                }
                                                if (!isReset) {
                                                        skillReadyTimes[a][b] = BaseGameCanvas.frameTime;
                                                }
                                        }
                                }
                        }
                }
        }

        /**
         * 删除队友
         */
        public final void removeFollower(long id) {
                // Removes only the first entry with this id. The ally is deactivated too, but only
                // when TargetManager still knows it and viewMode is 3 to 6.
                int i = 0;
                // The matching entry becomes null and later members keep their indices, so
                // drawFollowers leaves a gap where it was.
                while (i < 10) {
                        if (allytable[i] != null && allytable[i].objectId == id) {
                                if ((TargetManager.findById(id)) != null) {
                                        if (viewMode == 3 || viewMode == 4
                                                        || viewMode == 5 || viewMode == 6) {
                                                allytable[i].active = false;
                                        }
                                }
                                allytable[i] = null;
                                break;
                        }
                        i++;
                }
        }

        // 读条时在头顶画进度扇形
        @Override
        public final void draw(Graphics g) {
                int X = x();
                int Y = y();
                if (status == 100) {
                        g.setColor(71, 153, 243);
                        // The arc is 64 by 40 pixels, starts at 180 degrees and sits 20 pixels
                        // above the hero's position. It is painted before super.draw, so the actor
                        // is drawn over it.
                        Y = Y - 20;
                        // The sweep in degrees is elapsed * (380000 / castDuration) / 1000, using
                        // integer division. A 2000 ms cast gives 190 degrees per second: 190 at
                        // the midpoint and 380 at the end. Casts longer than 380000 ms make the
                        // factor 0 and draw nothing. executeSlotAction enters status 100 only with a
                        // non-zero castDuration.
                        g.fillArc(X - 32, Y, 64, 40, 180, (int) ((MainCanvas.frameTime - castStartTime)
                                        * (380000L / castDuration) / 1000L));
                }
                super.draw(g);
        }

        /**
         * 加队友
         */
        public final void addFollower(Actor ally) {
                // Fills the first empty slot of the ten; when all are taken, the ally is not
                // added. There is no duplicate check, so the same actor can take two slots.
                for (int i = 0; i < 10; i++) {
                        if (allytable[i] == null) {
                                allytable[i] = ally;
                                allytable[i].active = true;
                                break;
                        }
                }
        }

        /**
         * The field order must match the stream exactly. First come progress value and max (int),
         * the id (long), side, levelIndex and mode (byte), typeId (short) and the name (UTF). Then
         * hit points, mp, energy, max hit points, attack and defense (int). Then level, state,
         * step, idleAnim and baseRange (byte), and finally the look code string (UTF).
         */
        @Override
        public final void load(DataInputStream dis) {
                try {
                        // Control effects are cleared before reading; pathMode and transformed
                        // are not touched here.
                        frozen = false;
                        stunned = false;
                        rooted = false;
                        sleeping = false;
                        petrified = false;
                        feared = false;
                        charmed = false;
                        bound = false;
                        dazed = false;
                        lastRefreshTime = BaseGameCanvas.frameTime;
                        progressValue = dis.readInt();
                        progressMax = dis.readInt();

                        objectId = dis.readLong();
                        state = 5;
                        // A negative id puts the hero in state 4, and any other id in state 5.
                        if (objectId < 0L) {
                                state = 4;
                        } else {
                                state = 5;
                        }
                        // The new id is handed to MainCanvas before the remaining fields are read.
                        MainCanvas.setPlayerId(objectId);

                        side = dis.readByte();
                        levelIndex = dis.readByte();
                        mode = dis.readByte();
                        typeId = dis.readShort();

                        name = dis.readUTF();

                        hp = dis.readInt();
                        mp = dis.readInt();
                        sp = dis.readInt();
                        maxHp = dis.readInt();
                        attack = dis.readInt();
                        defense = dis.readInt();

                        level = dis.readByte();
                        byte newState = dis.readByte();

                        // Status 2 is stored as read, without setStatus; every other status goes through
                        // setStatus.
                        if (newState != 2) {
                                setStatus(newState);
                        } else {
                                status = newState;
                        }
                        // moveSteps[0] is the step in pixels that walkStep uses.
                        moveSteps[0] = dis.readByte();
                        // The second step is half the first, rounded down, so 9 gives 4.
                        // walkStep uses it for its fallback vertical step.
                        moveSteps[1] = (byte) (moveSteps[0] >> 1);
                        idleAnim = dis.readByte();
                        baseRange = dis.readByte();

                        lookCodes = GameResources.parseCodes(dis.readUTF());

                        // lookCodes[3] values from 49 up are grouped in threes to index twelve-entry
                        // tables, so valid values are 49 to 84; for example, 55 gives index 2. The
                        // table entry replaces idleAnim, and lookCodes[3] itself is rewritten for
                        // display modes 0 and 1.
                        if (lookCodes[3] > 48) {
                                int spriteIndex = (lookCodes[3] - 49) / 3;
                                idleAnim = (new byte[] { 14, 13, 10, 2, 11, 12, 16, 15,
                                                18, 17, 19, 20 })[spriteIndex];
                                // Only jadVersion 0 and 1 rewrite lookCodes[3]. With 1, the value
                                // comes from a second twelve-entry table at the same index; with 0
                                // it becomes 0; any other version leaves it unchanged.
                                if (MainCanvas.jadVersion == 1) {
                                        lookCodes[3] = (new byte[] { 2, 6, 17, 13, 19, 24, 28,
                                                        31, 39, 34, 44, 48 })[(lookCodes[3] - 49) / 3];
                                } else if (MainCanvas.jadVersion == 0) {
                                        lookCodes[3] = 0;
                                }
                        }

                        // Every load empties the party table, marks the canvas busy and clears
                        // followersVisible.
                        getInstance().clearFollowers();
                        // nameY is the height of sprite 0 with the new look codes plus one text
                        // line.
                        nameY = (byte) (spriteHeight(0, lookCodes) + Config.lineHeight);
                        // The hero is added to TargetManager only once; later loads update the same
                        // object in place.
                        if (TargetManager.findById(this.objectId) == null) {
                                setAnimation((byte) 0);
                                setFacing((byte) 1);
                                TargetManager.add(this);
                        }
                } catch (IOException ie) {
                }

        }

        public final Actor findFollowerById(long id) {
                // The hero's own id returns the hero itself; otherwise it returns the first ally
                // with that id, or null.
                if (id == objectId) {
                        return this;
                } else {
                        for (int i = 0; i < 10; i++) {
                                if (allytable[i] != null && allytable[i].objectId == id) {
                                        return allytable[i];
                                }
                        }
                }
                return null;
        }

        public final void drawHud(Graphics g) {
                // Sets a full-screen clip so that clipping left over from earlier drawing does not
                // cut off the HUD.
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                byte tappedSlot = -1;
                byte tappedSide = -1;
                // tapArea holds the current tap, or -1 when there is none. A button is highlighted
                // when the tap lies within 20 pixels of its centre; where two circles overlap, the
                // later button wins.
                if (MainCanvas.tapArea[0] != -1 && MainCanvas.tapArea[1] != -1) {
                        for (int i = 0; i < menuButtonPos.length; i++) {
                                int px = MainCanvas.tapArea[0]
                                                - (MainCanvas.screenWidth - menuButtonPos[i][0]);
                                int py = MainCanvas.tapArea[1]
                                                - (MainCanvas.screenHeight - menuButtonPos[i][1]);
                                if (Math.sqrt(px * px + py * py) < 20.0) {
                                        tappedSlot = (byte) i;
                                }
                        }
                        for (int i = 0; i < sideButtonPos.length; i++) {
                                int px = MainCanvas.tapArea[0]
                                                - (MainCanvas.screenWidth - sideButtonPos[i][0]);
                                int py = MainCanvas.tapArea[1]
                                                - (MainCanvas.screenHeight - sideButtonPos[i][1]);
                                if (Math.sqrt(px * px + py * py) < 20.0) {
                                        tappedSide = (byte) i;
                                }
                        }
                }
                // This is the only place where the tab advances, so requests from key 0 and side
                // button 4 take effect at the next HUD draw.
                if (this.nextSlotRequested) {
                        this.nextSlotRequested = false;
                        currentSkillTab++;
                        if (currentSkillTab > 2) {
                                currentSkillTab = 0;
                        }
                }

                if (progressMax == 0) {
                        progressMax = 1;
                        progressValue = 0;
                }

                // 经验条
                int barCells = (MainCanvas.screenWidth - 260) / 10;
                // The bar has (screenWidth - 260) / 10 cells of 10 pixels each, centred. On a
                // 640-wide screen that is 38 cells, 380 pixels starting at x = 130, and at 250 of
                // 1000 it fills 95 pixels. filledWidth is a long, so 380 * progressValue does not overflow
                // an int.
                long filledWidth = barCells * 10;
                if (progressValue < progressMax) {
                        filledWidth = filledWidth * progressValue / progressMax;
                }
                // Draws one 1-pixel column per filled pixel, blended by XmlWidget.blendColor from
                // the first colour at the left to the second at the right end of the filled part.
                for (int i = 0; i < filledWidth; i++) {
                        g.setColor(XmlWidget.blendColor(0xFA02FF, 0x74FFFD, i, (int) filledWidth));
                        g.fillRect((MainCanvas.screenWidth - barCells * 10 >> 1) + i,
                                        MainCanvas.screenHeight - 4, 1, 2);
                }

                // The cell outlines cover the whole bar in one palette colour, whether a cell is
                // filled or not.
                g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][10]);
                for (int i = 0; i < barCells; i++) {
                        g.drawRect((MainCanvas.screenWidth - barCells * 10 >> 1) + i * 10,
                                        MainCanvas.screenHeight - 5, 10, 3);
                }

                g.drawLine(20, MainCanvas.screenHeight - 1, MainCanvas.screenWidth - 20,
                                MainCanvas.screenHeight - 1);

                // Only slots 0 to 4 of the current tab have buttons, matching the five entries of
                // menuButtonPos.
                int length = skillBarSlots[0].length;
                for (int i = 0; i < length && i < 5; i++) {
                        String segment = skillBarSlots[currentSkillTab][i];
                        String skillName = UiPainter.getSegment(segment, 0);
                        String skillParam1 = UiPainter.getSegment(segment, 1);
                        String id = UiPainter.getSegment(segment, 3);
                        String skillParam4 = UiPainter.getSegment(segment, 4);

                        // Empty slots and slots marked with ":x" draw no icon; the cooldown arc
                        // below is decided separately.
                        if (!skillName.equals("-1") && !skillParam4.equals("x")) {
                                if (skillName.equals("0")) {
                                        // 技能
                                        ItemDef itemSkill = findSkill(skillParam1);
                                        if (itemSkill != null) {
                                                // The skill's texture string is parsed as the sprite
                                                // frame and drawn 16 pixels up and to the left of
                                                // the button centre.
                                                MainCanvas.sprites
                                                                .drawFrame(
                                                                                g,
                                                                                Integer.parseInt(itemSkill.texture),
                                                                                MainCanvas.screenWidth
                                                                                                - menuButtonPos[i][0]
                                                                                                - 16,
                                                                                MainCanvas.screenHeight
                                                                                                - menuButtonPos[i][1]
                                                                                                - 16, 0);
                                                // 当前不能释放时盖上遮罩
                                                if (itemSkill.maxHpPercent != -1 && hp * 100 / maxHp > itemSkill.maxHpPercent
                                                                || sp < itemSkill.spCost
                                                                || requireSameGroup
                                                                                && itemSkill.requiredIdleAnim != -1 && idleAnim == itemSkill.requiredIdleAnim
                                                                || blockF36
                                                                && itemSkill.name.equals("f36")
                                                                || blockAllSkills) {
                                                        // The icon is greyed out under the same conditions
                                                        // that refuse the skill elsewhere: health above
                                                        // maxHpPercent, too little energy, the
                                                        // requireSameGroup and f36 blocks, or
                                                        // blockAllSkills.
                                                        UiPainter.drawTiledRow(g,
                                                                        MainCanvas.screenWidth
                                                                                        - menuButtonPos[i][0]
                                                                                        - 16,
                                                                        MainCanvas.screenHeight
                                                                                        - menuButtonPos[i][1]
                                                                                        - 16, 32, 32,
                                                                        0xDD586E6F, 0xDD586E6F, 0);
                                                }
                                        } else {
                                                // 技能已不存在, 清空该格
                                                skillBarSlots[currentSkillTab][i] = "-1:-1:-1:-1";
                                                // A skill slot whose name is no longer in the
                                                // dictionary is emptied and the bar is saved.
                                                // findSkill also returns null while no dictionary is
                                                // loaded, so loadSkillData has to run before the HUD
                                                // draws, or every visible skill slot is emptied.
                                                MainCanvas.saveSkillBar();
                                        }

                                } else if (skillName.equals("1")) {
                                        // 装备
                                        short texId = Short.parseShort(id);
                                        // Item icons come from segment 3 of the slot, so an item
                                        // slot draws its icon even when the item is not in the
                                        // dictionary.
                                        MainCanvas.sprites
                                                        .drawFrame(
                                                                        g,
                                                                        texId,
                                                                        MainCanvas.screenWidth
                                                                                        - menuButtonPos[i][0]
                                                                                        - 16,
                                                                        MainCanvas.screenHeight
                                                                                        - menuButtonPos[i][1]
                                                                                        - 16, 0);

                                        // 找不到这件装备时打上 :x 标记
                                        if (findItem(skillParam1) == null
                                                        && !skillBarSlots[currentSkillTab][i]
                                                                        .endsWith(":x")) {
                                                // A missing item marks its slot once with ":x"; from
                                                // the next frame on, segment 4 is "x" and the icon
                                                // is skipped.
                                                skillBarSlots[currentSkillTab][i] += ":x";
                                        }
                                } else if (skillName.equals("2")) {
                                        // 指令
                                        Integer.parseInt(GameResources.functionTable[Short
                                                        .parseShort(skillParam1) - 50][1]);

                                        // Command icons come from GameResources.functionTable, at
                                        // row id - 50 and column 1, so command 50 uses row 0.
                                        MainCanvas.sprites
                                                        .drawFrame(
                                                                        g,
                                                                        Integer.parseInt(GameResources.functionTable[Short
                                                                                        .parseShort(skillParam1) - 50][1]),
                                                                        MainCanvas.screenWidth
                                                                                        - menuButtonPos[i][0]
                                                                                        - 16,
                                                                        MainCanvas.screenHeight
                                                                                        - menuButtonPos[i][1]
                                                                                        - 16, 0);
                                        if (i == -1) {
                                                MainCanvas.sprites
                                                                .drawFrame(
                                                                                g,
                                                                                Integer.parseInt(GameResources.functionTable[Short
                                                                                                .parseShort(skillParam1) - 50][1]),
                                                                                MainCanvas.screenWidth
                                                                                                - menuButtonPos[i][0]
                                                                                                - 16,
                                                                                MainCanvas.screenHeight
                                                                                                - menuButtonPos[i][1]
                                                                                                - 16, 0);
                                        }
                                }

                                skillParam4.equals("x");
                        }

                        // 冷却扇形
                        if (skillName.equals("0") || skillName.equals("1")
                                        || isSpecialSkill(Short.parseShort(skillParam1))) {
                                // 冷却总时长
                                long rt = 20000L;
                                // The arc test parses segment 1 as a short for every kind other
                                // than 0 and 1, and empty slots parse "-1". The default total of
                                // 20 seconds is what commands 60 and 61 use; skills and items use
                                // their cooldownSeconds when found.
                                if (skillName.equals("0")) {
                                        ItemDef skill = findSkill(skillParam1);
                                        if (skill != null) {
                                                rt = skill.cooldownSeconds * 1000;
                                        }
                                } else if (skillName.equals("1")) {
                                        ItemDef item = findItem(skillParam1);
                                        if (item != null) {
                                                rt = item.cooldownSeconds * 1000;
                                        }
                                } else if (skillName.equals("2")) {
                                        if (Short.parseShort(skillParam1) == 50) {
                                                rt = 60000L;
                                        } else if (Short.parseShort(skillParam1) == 62) {
                                                rt = 5000L;
                                        }
                                }

                                int oh = MainCanvas.screenHeight;
                                int ALN = rowHeight;
                                // 每一度对应的毫秒数
                                int msPerDegree = (int) (rt / 360L);
                                // The arc shows the remaining time in degrees. An 8-second skill
                                // gives 8000 / 360 = 22 ms per degree, so with 4000 ms left it
                                // draws 181 degrees, and the arc disappears once the slot is
                                // ready.
                                long ct = skillReadyTimes[currentSkillTab][i]
                                                - BaseGameCanvas.frameTime;
                                int x;
                                if (ct <= 0L) {
                                        x = 0;
                                } else {
                                        x = (int) (ct / msPerDegree);
                                }

                                if (x > 0) {
                                        int cc = g.getColor();
                                        g.setColor(0x4799F3);
                                        // The clip and colour are saved before the arc and
                                        // restored after it, so the arc leaves the graphics state
                                        // as it found it.
                                        int xoff = g.getClipX();
                                        int yoff = g.getClipY();
                                        int ch = g.getClipWidth();
                                        int cw = g.getClipHeight();

                                        g.fillArc(MainCanvas.screenWidth - menuButtonPos[i][0]
                                                        - 16, MainCanvas.screenHeight
                                                        - menuButtonPos[i][1] - 16, 36, 36, 0, x);

                                        g.setClip(xoff, yoff, ch, cw);
                                        g.setColor(cc);
                                }
                        }
                        // While stallTaskPending is set, slots ending in
                        // GameResources.chineseText[332] advance the blink counter, and the colour
                        // is reset to the palette colour for every slot.
                        if (stallTaskPending) {
                                if (segment.substring(segment.length() - 2)
                                                .equals(GameResources.chineseText[332])) {
                                        if (blinkCounter < 10000) {
                                                blinkCounter++;
                                        } else {
                                                blinkCounter = 0;
                                        }

                                        if (blinkCounter % 4 == 0) {
                                                blinkOn = !blinkOn;
                                        }
                                }
                                g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][10]);
                        }
                }

                // 技能按钮底框
                for (int i = 0; i < menuButtonPos.length; i++) {
                        // The tapped button is drawn with ballSprites[4] as its frame and every
                        // other button with ballSprites[1].
                        if (i == tappedSlot) {
                                g.drawImage(UiPainter.ballSprites[4].image,
                                                MainCanvas.screenWidth - menuButtonPos[i][0],
                                                MainCanvas.screenHeight - menuButtonPos[i][1],
                                                3);
                        } else {
                                g.drawImage(UiPainter.ballSprites[1].image,
                                                MainCanvas.screenWidth - menuButtonPos[i][0],
                                                MainCanvas.screenHeight - menuButtonPos[i][1],
                                                3);
                        }
                }

                // 常用功能图标
                for (int i = 0; i < sideButtonPos.length; i++) {
                        // Side button i uses ballSprites[i + 5]; buttons 3 and 5 are the
                        // exceptions handled here.
                        if (i == 3) {
                                // Side button 3 alternates with ballSprites[11] every two ticks
                                // while privateMessageAlert is set. Button 5 shows portraitPicking.
                                if (MainCanvas.self.privateMessageAlert) {
                                        if (MainCanvas.frameCounter % 4 < 2) {
                                                g.drawImage(UiPainter.ballSprites[11].image,
                                                                MainCanvas.screenWidth
                                                                                - sideButtonPos[i][0],
                                                                MainCanvas.screenHeight
                                                                                - sideButtonPos[i][1],
                                                                3);
                                        } else {
                                                g.drawImage(UiPainter.ballSprites[i + 5].image,
                                                                MainCanvas.screenWidth
                                                                                - sideButtonPos[i][0],
                                                                MainCanvas.screenHeight
                                                                                - sideButtonPos[i][1],
                                                                3);
                                        }
                                } else {
                                        g.drawImage(UiPainter.ballSprites[i + 5].image,
                                                        MainCanvas.screenWidth
                                                                        - sideButtonPos[i][0],
                                                        MainCanvas.screenHeight
                                                                        - sideButtonPos[i][1],
                                                        3);
                                }
                        } else if (i == 5) {
                                if (portraitPicking) {
                                        g.drawImage(UiPainter.ballSprites[20].image,
                                                        MainCanvas.screenWidth - sideButtonPos[i][0],
                                                        MainCanvas.screenHeight - sideButtonPos[i][1],
                                                        3);
                                } else {
                                        g.drawImage(UiPainter.ballSprites[19].image,
                                                        MainCanvas.screenWidth - sideButtonPos[i][0],
                                                        MainCanvas.screenHeight - sideButtonPos[i][1],
                                                        3);
                                }
                                g.drawImage(UiPainter.ballSprites[10].image,
                                                MainCanvas.screenWidth - sideButtonPos[i][0],
                                                MainCanvas.screenHeight - sideButtonPos[i][1],
                                                3);
                        } else {
                                g.drawImage(UiPainter.ballSprites[i + 5].image,
                                                MainCanvas.screenWidth - sideButtonPos[i][0],
                                                MainCanvas.screenHeight - sideButtonPos[i][1],
                                                3);
                        }

                        // A tapped side button gets ballSprites[10] drawn over it; button 5 always
                        // has it.
                        if (i == tappedSide) {
                                // 选中的按键
                                g.drawImage(UiPainter.ballSprites[10].image,
                                                MainCanvas.screenWidth - sideButtonPos[i][0],
                                                MainCanvas.screenHeight - sideButtonPos[i][1],
                                                3);
                        }
                }
        }

        public final boolean isFollower(Actor other) {
                boolean exist = false;
                // Compares by reference, not by objectId as findFollowerById does.
                for (int i = 0; i < 10; i++) {
                        if (allytable[i] == other) {
                                exist = true;
                                break;
                        }
                }
                return exist;
        }

        @Override
        public final void onIdle(int time) {
        }

        @Override
        public final void onTouch(int x, int y) {
                // mouseY is stored before any check, so it records taps made while a form is open
                // as well.
                this.mouseY = y;
                if (MainCanvas.self.getActiveForm() == null && MainCanvas.self.isInteractive() && active) {
                        ItemDef itemSkill = null;

                        // This first pass only finds the skill under the tap so it can be fed to
                        // isSkillUsable; nothing runs yet. The compact layout tests the five round
                        // buttons, and the other layout divides the bottom strip into slots.
                        if (ChatOptions.compactLayout) {
                                for (int i = 0; i < menuButtonPos.length; i++) {
                                        int px = x
                                                        - (MainCanvas.screenWidth - menuButtonPos[i][0]);
                                        int py = y
                                                        - (MainCanvas.screenHeight - menuButtonPos[i][1]);
                                        if (GameResources.sqrt(px * px + py * py) < 20 && i < 9) {
                                                String back = skillBarSlots[currentSkillTab][i];
                                                String skillName = UiPainter.getSegment(back, 0);
                                                String skillParam1 = UiPainter.getSegment(back, 1);
                                                if (skillName.equals("0")) {
                                                        itemSkill = findSkill(skillParam1);
                                                        break;
                                                }
                                        }
                                }
                        } else if (y > MainCanvas.screenHeight - 20
                                        && y < MainCanvas.screenHeight - 2
                                        && x > MainCanvas.barMargin / 2
                                        && x < MainCanvas.screenWidth - MainCanvas.barMargin / 2) {
                                // The slot index is the tap's x, minus half the bar margin,
                                // divided by slot width plus gap. With barMargin 20, slotWidth 40
                                // and slotGap 4, x = 100 gives (100 - 10) / 44 = 2.
                                byte i = (byte) ((x - MainCanvas.barMargin / 2)
                                                / (MainCanvas.slotWidth + MainCanvas.slotGap));
                                if (i < 9 && i != -1) {
                                        String back = skillBarSlots[currentSkillTab][i];
                                        String skillName = UiPainter.getSegment(back, 0);
                                        String skillParam1 = UiPainter.getSegment(back, 1);
                                        if (skillName.equals("0")) {
                                                itemSkill = findSkill(skillParam1);
                                        }
                                }
                        }
                        // Taps are ignored during a forced move, in statuses 7 to 9, when
                        // isSkillUsable refuses, or when MainCanvas.isTapOnJoystick reports the tap.
                        if (!isSkillUsable(itemSkill)
                                        || pathMode || status == 7 || status == 8 || status == 9
                                        || MainCanvas.isTapOnJoystick()) {
                                return;
                        }
                        // Skill buttons are tested before side buttons and portraits, and the
                        // first hit ends the touch.
                        if (MainCanvas.self.isInteractive()) {
                                // 技能按钮
                                for (int i = 0; i < menuButtonPos.length; i++) {
                                        int px = x
                                                        - (MainCanvas.screenWidth - menuButtonPos[i][0]);
                                        int py = y
                                                        - (MainCanvas.screenHeight - menuButtonPos[i][1]);
                                        // 按下点在图标中心20范围内
                                        if (Math.sqrt(px * px + py * py) < 20.0) {
                                                this.currentSkillSlot = (byte) i;
                                                // A tapped button runs slot i of the current tab,
                                                // the same path as pressing key i + 1.
                                                executeSlotAction(currentSkillSlot);
                                                return;
                                        }
                                }
                                // 侧栏按钮
                                for (int i = 0; i < sideButtonPos.length; i++) {
                                        int px = x
                                                        - (MainCanvas.screenWidth - sideButtonPos[i][0]);
                                        int py = y
                                                        - (MainCanvas.screenHeight - sideButtonPos[i][1]);
                                        if (Math.sqrt(px * px + py * py) < 20.0) {
                                                if (i == 0) {
                                                        MainCanvas.self
                                                                        .showPage("/xml/allshop.xml");
                                                        return;
                                                }
                                                if (i == 1) {
                                                        MainCanvas.self.setBusy(false);
                                                        MainCanvas.socket
                                                                        .sendAction(0x6000000, null);
                                                        if (stallTaskPending) {
                                                                MainCanvas.socket
                                                                                .sendAction(0x6000001,
                                                                                                "0:0");
                                                                stallTaskPending = false;
                                                        }
                                                        MainCanvas.self.clearKeys();
                                                        return;
                                                }
                                                // Button 2 sends its request through sendInputChoice
                                                // rather than through the socket.
                                                if (i == 2) {
                                                        MainCanvas.self.setBusy(false);
                                                        MainCanvas.self.sendInputChoice("r:07000007");
                                                        return;
                                                }
                                                // Button 3 also clears privateMessageAlert, which
                                                // stops the alternating icon drawn in drawHud.
                                                if (i == 3) {
                                                        MainCanvas.self.setBusy(false);
                                                        MainCanvas.socket.sendAction(0x300000A, null);
                                                        MainCanvas.self.privateMessageAlert = false;
                                                        MainCanvas.self.clearKeys();
                                                        return;
                                                }
                                                if (i == 4) {
                                                        nextSlotRequested = true;
                                                        return;
                                                }
                                                // Button 5 flips portraitPicking, which enables picking
                                                // targets from the portrait ring below.
                                                if (i == 5) {
                                                        if (portraitPicking) {
                                                                portraitPicking = false;
                                                                return;
                                                        }
                                                        // Turning picking on also ends the touch, so the
                                                        // same tap never selects a portrait.
                                                        portraitPicking = true;
                                                }
                                                return;
                                        }
                                }
                                // 开关打开时, 点击左侧头像选中对应目标
                                if (portraitPicking) {
                                        // Hit boxes follow drawPortraitRing's filter, order and chat
                                        // shift exactly, so slotIndex names the same portrait that
                                        // was drawn. Each box spans from 30 pixels left of the
                                        // slot to 50 pixels right of it (slotStepX - 40).
                                        // Vertically it runs from 5 to 55 pixels below the slot
                                        // (slotStepY + 5), plus the chat shift.
                                        int slotIndex = 0;
                                        for (int i = 0, j = TargetManager.objects
                                                        .size(); i < j; i++) {
                                                GameObject go = (GameObject) TargetManager.objects
                                                                .elementAt(i);
                                                if (go.state == 9 || go.state == 1)
                                                        continue;
                                                if (go.objectId == instance.objectId)
                                                        continue;
                                                if (!TargetManager.isWithinRange((Actor) go,
                                                                TargetManager.range))
                                                        continue;
                                                int hb = 0;
                                                if (MainCanvas.chatQueue.size() > 0)
                                                        hb = Config.lineHeight + 4;
                                                // Example: for a slot at (130, 30) with no chat
                                                // queued, the box covers x from 100 to 180 and y
                                                // from 35 to 85.
                                                if (x >= slotPositions[slotIndex][0] - 30
                                                                && x <= slotPositions[slotIndex][0]
                                                                                + slotStepX - 40
                                                                && y >= slotPositions[slotIndex][1]
                                                                                + hb
                                                                                + 5
                                                                && y <= hb + (slotPositions[slotIndex][1]
                                                                                + slotStepY) + 5) {
                                                        TargetManager.setTarget((Actor) go, true);
                                                        return;
                                                }
                                                slotIndex++;
                                                if (slotIndex >= slotPositions.length) {
                                                        break;
                                                }
                                        }
                                }
                        }

                        // 点在地图区域内
                        if (y <= TileMap.viewHeight - 5
                                        && (x <= MainCanvas.screenWidth - 150 || y <= MainCanvas.screenHeight
                                                        - 150)
                                        && x < MainCanvas.screenWidth - 70
                                        && (x >= 110 || y <= MainCanvas.screenHeight
                                                        - 150) && !MainCanvas.isTapOnJoystick()) {
                                // Any map tap cancels the attack follow-up and the walk toward a
                                // target before the tile is examined.
                                needFollowUpAction = false;
                                walkingToTarget = false;
                                // 高16位为行, 低16位为列
                                int value = TileMap.pickTile(
                                                TileMap.viewX + x, TileMap.viewY + y);
                                short row = (short) (value >> 16);
                                short col = (short) (value & 0xffff);
                                // findAt takes the column first.
                                GameObject obj = TargetManager.findAt(col, row);
                                if (obj == null) {
                                        // On an empty tile, the tap is dropped when the last
                                        // pointer position hits button 1, 2 or 3; otherwise the
                                        // hero walks there.
                                        if (MainCanvas.getHitButton(MainCanvas.lastPointerX, MainCanvas.lastPointerY) == 1
                                                        || MainCanvas.getHitButton(MainCanvas.lastPointerX, MainCanvas.lastPointerY) == 2
                                                        || MainCanvas.getHitButton(MainCanvas.lastPointerX, MainCanvas.lastPointerY) == 3) {
                                                return;
                                        }
                                } else {
                                        // Tapping the current target opens its menu or, for a
                                        // hostile target, attacks. State 1 objects get the NPC
                                        // request with lastTargetId set, and other actors in range
                                        // become the target. For an actor out of range, or an
                                        // empty tile, the hero walks there and a marker effect is
                                        // placed at the tapped map point.
                                        if (obj == TargetManager.selected) {
                                                if (!openLeftMenu()) {
                                                        attackTarget((byte) -1, (byte) -1);
                                                }
                                                return;
                                        }
                                        if (obj.state == 1) {
                                                lastTargetId = obj.objectId;
                                                MainCanvas.socket.sendAction(0x6000018, null);
                                                return;
                                        }
                                        if (TargetManager.isWithinRange((Actor) obj, TargetManager.range)) {
                                                TargetManager.setTarget((Actor) obj, true);
                                                faceTarget(this, (Actor) obj);
                                                return;
                                        }
                                }
                                // Reached for empty tiles and for actors out of range.
                                setTargetCell(col, row, true);
                                EffectPool.addEffect(TileMap.viewX + x, TileMap.viewY + y, 102);
                        }
                }
        }

        public final void setActiveFollower(long id) {
                // Every entry, the hero included, whose objectId equals id is flagged and all
                // others are cleared, so an unknown id clears every flag. buildFollowerForm reads
                // these flags.
                if (id == this.objectId) {
                        this.isActiveFlag = true;
                } else {
                        this.isActiveFlag = false;
                }

                for (int i = 0; i < 10; i++) {
                        if (allytable[i] != null) {
                                if (allytable[i].objectId == id) {
                                        allytable[i].isActiveFlag = true;
                                } else {
                                        allytable[i].isActiveFlag = false;
                                }
                        }
                }
        }

        /**
         * 画队友
         */
        public final void drawFollowers(Graphics g) {
                // offy becomes 1 as soon as any chat is queued. That shifts the names down by
                // lineHeight + 4 but leaves the cards where they are.
                int offy = 0;
                for (int i3 = 0; i3 < 10; i3++) {
                        if (allytable[i3] != null) {
                                if (MainCanvas.chatQueue.size() > 0) {
                                        offy = 1;
                                }
                                g.setColor(0x1F37EB);

                                // 名字超过两个字时截取
                                String c = allytable[i3].name;
                                // Names longer than two characters show their first two characters
                                // followed by "..".
                                if (allytable[i3].name.length() > 2) {
                                        c = allytable[i3].name.substring(0, 2) + "..";
                                }
                                // Rows are placed by table index, 25 pixels apart, plus 11 pixels
                                // per effectLevel, so an empty slot leaves a gap. For index 1 with
                                // effectLevel 0, the name sits at y 45 and the card at y 50, both
                                // plus headerY.
                                int nameY = i3 * 25 + (effectLevel() * 11 + 20);
                                g.drawString(c, 39, (offy != 0 ? Config.lineHeight + 4 : 0) + nameY
                                                + MainCanvas.self.headerY, 20);

                                MainCanvas canvas = MainCanvas.self;
                                Actor member = allytable[i3];
                                int cardY = (i3 + 1) * 25 + effectLevel() * 11;
                                canvas.drawPlayerCard(g, member, 0, MainCanvas.self.headerY + cardY, 3);
                        }
                }
        }

        /**
         * Builds one link per party member from followerLinkXml. $pid becomes 70 for the entry flagged by
         * setActiveFollower and -1 otherwise, $id gets the member's objectId, and $m the action
         * passed in.
         */
        public final String buildFollowerForm(String action) {
                StringBuffer sb = new StringBuffer();
                sb.append("<form pl='fw' w='80' h='100'>");
                for (int i3 = 0; i3 < 10; i3++) {
                        if (allytable[i3] != null) {
                                String aa = UiPainter.replaceAll(followerLinkXml,
                                                "$name", allytable[i3].name);
                                String kk = allytable[i3].isActiveFlag ? UiPainter
                                                .replaceAll(aa, "$pid", "70") : UiPainter
                                                .replaceAll(aa, "$pid", "-1");
                                kk = UiPainter.replaceAll(kk, "$id",
                                                Long.toString(allytable[i3].objectId));
                                // Example: a member with objectId 7 and action "3" gets
                                // cmd='r1:3:7'.
                                kk = UiPainter.replaceAll(kk, "$m", action);
                                sb.append(kk);
                        }
                }
                sb.append("</form>");
                return sb.toString();
        }

        public final void snapToTile() {
                // Sets every cell tracker to the cell under the pixel position: cellX, lastTileY,
                // targetX and prevRow take the row, and cellY, lastTileX, targetY and prevCol take
                // the column. No position report is then due, the walk target is the current cell,
                // and the gate in isAtDoorTile passes. Then the map is centred on the hero.
                short row = TileMap.screenToTileRow(pixelX, pixelY);
                cellX = row;
                lastTileY = row;
                targetX = row;
                prevRow = row;
                short col = TileMap.screenToTileCol(pixelX, pixelY);
                cellY = col;
                lastTileX = col;
                targetY = col;
                prevCol = col;
                TileMap.centerOn(cellX, cellY, true);
        }

        /**
         * 把技能格字符串写入第一组的第五格并保存.
         */
        public final void setInfoFromString(String segments) {
                // Only the first four segments are kept, so any ":x" mark is dropped. The target
                // is always tab 0, slot 4, and the bar is saved at once.
                String currentAttr = UiPainter.getSegment(segments, 0);
                String skillParam1 = UiPainter.getSegment(segments, 1);
                String skillParam2 = UiPainter.getSegment(segments, 2);
                String skillParam3 = UiPainter.getSegment(segments, 3);
                this.skillBarSlots[0][4] = currentAttr + ":" + skillParam1 + ":"
                                + skillParam2 + ":" + skillParam3;
                MainCanvas.saveSkillBar();
        }

        /**
         * Only rangeRule 2 checks anything, and it needs a selected target. The allowed distance is
         * baseRange plus both actors' interactRange, so 30 + 10 + 5 gives 45.
         */
        public final boolean meetsRequirements(byte rangeRule) {
                if (rangeRule != 2) {
                        return true;
                }
                return TargetManager.isWithinRange(TargetManager.selected, baseRange
                                + interactRange
                                + TargetManager.selected.interactRange);
        }

        /**
         * Clears the movement follow-ups, buff arrays and routes in every case. Any scope
         * other than 1 also drops the static skill and item dictionaries, both cooldown arrays and
         * the alliance and guild names, and zeroes effectSlots. After that, the dictionaries must
         * be loaded again before skill lookups find anything.
         */
        public final void clearState(byte scope) {
                needFollowUpAction = false;
                walkingToTarget = false;

                // Each of the six buff arrays is replaced by a new five-entry array of zeros.
                hitKinds = new byte[5];
                hitValues = new int[5];
                hitOffsets = new byte[5];

                healKinds = new byte[5];
                healValues = new int[5];
                healOffsets = new byte[5];

                routeSteps.removeAllElements();
                queuedRoute.removeAllElements();
                if (scope != 1) {
                        titleText = null;
                        subtitleText = null;
                        skillData = null;
                        itemData = null;
                        skillCooldowns = null;
                        itemCooldowns = null;
                        int length = effectSlots.length;
                        for (int i = 0; i < length; i++) {
                                effectSlots[i] = 0;
                        }
                }
        }

        @Override
        public final void reset() {
                // Only mouseY is reset, to the same -1 that stands for no touch.
                mouseY = -1;
        }

        public final boolean hasFollowers() {
                // True when any of the ten slots holds an ally.
                boolean exist = false;
                for (int i = 0; i < 10; i++) {
                        if (allytable[i] != null) {
                                exist = true;
                                break;
                        }
                }
                return exist;
        }

        public final void clearFollowers() {
                // Marks the canvas busy before clearing; load calls this on every character load.
                MainCanvas.self.setBusy(true);
                for (int i = 0; i < 10; i++) {
                        allytable[i] = null;
                }
                if (this.isActiveFlag) {
                        this.isActiveFlag = false;
                }
                followersVisible = false;
        }

        /**
         * 获取当前选中的技能格对应的技能或装备
         */
        public final ItemDef getCurrentSkill() {
                // An item slot returns its ItemDef. Returns null for commands,
                // empty slots or names not found.
                String segment = skillBarSlots[currentSkillTab][currentSkillSlot];

                String skillName = UiPainter.getSegment(segment, 0);
                String skillParam1 = UiPainter.getSegment(segment, 1);

                if (skillName.equals("1")) {
                        return findItem(skillParam1);
                } else if (skillName.equals("0")) {
                        return findSkill(skillParam1);
                } else {
                        return null;
                }
        }

        /**
         * 不能使用的技能打上 :x 标记
         */
        public final void markExpiredSkills() {
                // Only skill slots are checked, and each is marked at most once. The mark changes
                // the display and the whole-string matching used for shared cooldowns;
                // checkSkillReady refuses the skill anyway because of its frameCount.
                for (int i = 0, L = skillBarSlots.length; i < L; i++) {
                        for (int j = 0; j < 9; j++) {
                                String segment = skillBarSlots[i][j];
                                String skillName = UiPainter.getSegment(segment, 0);
                                String skillParam1 = UiPainter.getSegment(segment, 1);

                                if (skillName.equals("0")) {
                                        ItemDef itemSkill = findSkill(skillParam1);
                                        if (itemSkill != null) {
                                                if (itemSkill.frameCount <= 0) {
                                                        if (!skillBarSlots[i][j].endsWith(":x")) {
                                                                skillBarSlots[i][j] += ":x";
                                                        }
                                                }
                                        }

                                }
                        }
                }
        }

        // 结束读条状态
        public final void endCastState() {
                // Does nothing outside a cast, so callers may call it in any status.
                if (status == 100) {
                        // Here the hero leaves the cast by assigning status directly, without
                        // setStatus, while a completed cast in update goes through setStatus(0).
                        status = 0;
                        setAnimation((byte) 0);
                } else if (MainCanvas.self.controlledUnit != null && MainCanvas.self.controlledUnit.status == 100) {
                        MainCanvas.self.controlledUnit.setStatus((byte) 0);
                }
        }

        /**
         * 刷新技能栏的冷却时间
         */
        public final void refreshCooldowns() {
                // With both arrays null, as after clearState with a scope other than 1, every slot
                // becomes ready at once.
                if (skillCooldowns == null && itemCooldowns == null) {
                        for (int i = 0; i < skillReadyTimes.length; i++) {
                                int L = skillReadyTimes[i].length;
                                for (int j = 0; j < L; j++) {
                                        skillReadyTimes[i][j] = BaseGameCanvas.frameTime;
                                }
                        }
                } else {
                        int L1 = skillBarSlots.length;
                        for (int i = 0; i < L1; i++) {
                                int L0 = skillBarSlots[i].length;
                                for (int j = 0; j < L0; j++) {
                                        String segment = skillBarSlots[i][j];

                                        String skillName = UiPainter.getSegment(segment, 0);
                                        String skillParam1 = UiPainter.getSegment(segment, 1);

                                        if (skillName.equals("0")) {
                                                // A skill slot whose name is not found keeps its old
                                                // ready time.
                                                if (skillCooldowns != null) {
                                                        int skillIndex = findSkillIndex(skillParam1);
                                                        if (skillIndex >= 0) {
                                                                skillReadyTimes[i][j] = skillCooldowns[skillIndex];
                                                        }
                                                } else {
                                                        skillReadyTimes[i][j] = BaseGameCanvas.frameTime;
                                                }
                                        } else if (skillName.equals("1")) {
                                                if (itemCooldowns != null) {
                                                        int itemIndex = findItemIndex(skillParam1);
                                                        if (itemIndex >= 0) {
                                                                skillReadyTimes[i][j] = itemCooldowns[itemIndex];
                                                        }
                                                } else {
                                                        skillReadyTimes[i][j] = BaseGameCanvas.frameTime;
                                                }
                                        } else {
                                                // Command and empty slots become ready at once,
                                                // including commands 60 to 62.
                                                skillReadyTimes[i][j] = BaseGameCanvas.frameTime;
                                        }
                                }
                        }
                }
        }
}
