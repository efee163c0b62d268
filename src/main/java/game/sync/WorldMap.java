/*
 * Holds and draws a node map made of several worlds, where node i of world 0 leads, through
 * enterNextWorld, to world i+1. load fills per-world tables from a stream and calls reset, which
 * opens the world and node of TileMap's hero. loadWorld copies one world's tables into the
 * current-world fields that render, onClick and findNeighbor all read. render runs each frame: it
 * paints the background, links, nodes, a pulsing ring and an info box, then handles direction and
 * confirm keys, while onClick handles taps on the same nodes and on the two bottom corner labels.
 */
package game.sync;

import app.download.GameResources;
import app.download.MainCanvas;
import app.ui.Graphics;
import app.world.HeroPlayer;
import java.io.DataInputStream;
import java.util.Hashtable;
import ui.Config;
import ui.XmlWidget;

public final class WorldMap {

    /**
     * Current world's node positions, with nodes[i][0] as x and nodes[i][1] as y in map
     * coordinates; loadWorld sets it from nodesByWorld.
     */
    public static short[][] nodes = null;
    /**
     * Per-world node positions filled by load; an entry stays null when that world's node count
     * was 0, and loadWorld then throws on nodes.length, so only worlds with nodes can be opened.
     */
    public static short[][][] nodesByWorld = null;
    /**
     * Per-world links of four shorts each, in the order render reads them: start x, start y, end
     * x, end y.
     */
    public static short[][][] linksByWorld = null;
    public static String[][] namesByWorld = new String[0][];
    public static String[] names = new String[0];
    /**
     * Per-world icon codes; render draws frame 68 for code 6, and frame 66 or 67 by parity for
     * other non-negative codes.
     */
    public static byte[][] icons;
    /**
     * Per-world node flags. Value 1 draws the node as a square, adds a line to the info box and
     * makes confirm call enterMainWorld; any other value in a world above 0 draws circles, shows
     * markers and makes confirm open the world page.
     */
    public static byte[][] unlocked;
    public static short[][] spare;
    public static short[][] links = null;
    public static int counter = 0;
    public static byte[] nodeIcons = null;
    /**
     * Draw offset added to every map coordinate; centerOn moves it halfway toward the averaged
     * target on each call.
     */
    private static int scrollX = 0;
    private static int scrollY = 0;
    /**
     * Latest target offset computed by centerOn, before smoothing.
     */
    private static int panX = 0;
    private static int panY = 0;
    /**
     * Number of nodes render draws; loadWorld sets it to nodes.length, so the initial value only
     * matters if render runs before any world is loaded.
     */
    private static short nodeCount = 86;
    /**
     * pickKey subtracts 10, so code 10 gives direction 0 (smaller y), 11 gives 1 (larger y), 12
     * gives 2 (smaller x) and 13 gives 3 (larger x), as findNeighbor reads them.
     */
    private static final byte[] dirKeys = new byte[]{10, 11, 12,
        13};
    /**
     * Diameter of the selection ring, toggled between 15 and 17 by pulse.
     */
    private static byte pulseSize = 15;
    public static int selected = 0;
    public static int world = 0;
    /**
     * World-0 node to reselect in enterMainWorld; while world w above 0 is open it holds w-1, both
     * after enterNextWorld and after reset.
     */
    private static int returnIndex = 0;
    /**
     * Header text: chineseText[312] in world 0, otherwise the name of the world-0 node that leads
     * to the current world.
     */
    public static String title = GameResources.chineseText[312];
    /**
     * Row of XmlWidget.palettes used for the background gradient: 0 in world 0, 2 in every other
     * world.
     */
    private static byte titleMode = 0;
    /**
     * Maps a raw node name, as read by load, to the name shown in its place; load clears and
     * refills it before it reads any node.
     */
    public static Hashtable nameOverrides = new Hashtable();
    /**
     * Frame counter for the ring, cycling 0 to 14.
     */
    private static byte pulse = 0;
    /**
     * Keys have the form "(world-1)-node", the format getStateKey gives for the selected node in a
     * world above 0; the values "-1", "0" and "1" choose an animated marker. It must be set before
     * render draws such a world, because render calls markers.get without a null check.
     */
    public static Hashtable markers;
    /**
     * Last result of findNeighbor, kept after render returns.
     */
    static int hoverIndex;
    /**
     * Height of the info box; render recomputes it every frame.
     */
    private static int boxHeight;

    /**
     * Treats the selected index as a world-0 node i, opens world i+1 and saves i so that
     * enterMainWorld can reselect it.
     */
    public static void enterNextWorld() {
        returnIndex = selected;
        loadWorld(selected + 1);
    }

    /**
     * Points all current-world fields at the tables of worldIndex. The selection is kept while it
     * is still a valid index and is otherwise set to 0; for example, selected 7 in a 5-node world
     * becomes 0. World w above 0 takes its header from namesByWorld[0][w-1], the name of the node
     * that leads to it.
     */
    private static void loadWorld(int worldIndex) {
        nodes = nodesByWorld[worldIndex];
        names = namesByWorld[worldIndex];
        nodeIcons = icons[worldIndex];
        links = linksByWorld[worldIndex];
        world = worldIndex;
        nodeCount = (short) nodes.length;
        if (selected > nodes.length - 1) {
            selected = 0;
        }

        if (worldIndex == 0) {
            title = GameResources.chineseText[312];
            titleMode = 0;
        } else {
            title = namesByWorld[0][worldIndex - 1];
            titleMode = 2;
        }
    }

    // Direction keys use codes 10..13; returns the direction 0..3, or -1 if none is pressed.
    private static byte pickKey(byte[] keys) {
        int i = keys.length;

        // Keys are checked in array order, so when several are down the lowest code wins.
        for (int j = 0; j < i; ++j) {
            if (MainCanvas.self.isKeyDown(keys[j])) {
                return (byte) (keys[j] - 10);
            }
        }

        return -1;
    }

    /**
     * Finds the nearest node strictly on the given side of the selection. For vertical moves the
     * sideways offset counts triple, and for horizontal moves the vertical offset does, so nodes
     * in line are preferred. Only weighted distances below 1000 qualify; with no candidate the
     * current index comes back, so the result is never -1.
     */
    private static int findNeighbor(byte direction) {
        short x = nodes[selected][0];
        short y = nodes[selected][1];
        int bestIndex = selected;
        int bestDist = 1000;
        int j;
        int k;
        int dist;
        switch (direction) {
            case 0:
                for (j = 0; j < nodes.length; ++j) {
                    if (j != selected) {
                        // Example, moving up from (50,50): a node at (50,20) scores 30, and one at
                        // (60,40) scores 10+30=40, so the farther but aligned node wins. The
                        // strict comparison keeps the lower index on a tie.
                        k = Math.abs(x - nodes[j][0]) * 3;

                        dist = Math.abs(y - nodes[j][1]) + k;
                        if (bestDist > dist && y > nodes[j][1]) {
                            bestIndex = j;
                            bestDist = dist;
                        }
                    }
                }

                return bestIndex;
            case 1:
                for (j = 0; j < nodes.length; ++j) {
                    if (j != selected) {
                        k = Math.abs(x - nodes[j][0]) * 3;

                        dist = Math.abs(nodes[j][1] - y) + k;
                        if (bestDist > dist && y < nodes[j][1]) {
                            bestIndex = j;
                            bestDist = dist;
                        }
                    }
                }

                return bestIndex;
            case 2:
                for (j = 0; j < nodes.length; ++j) {
                    if (j != selected) {
                        k = Math.abs(x - nodes[j][0]);

                        dist = Math.abs(y - nodes[j][1]) * 3 + k;
                        if (bestDist > dist && x > nodes[j][0]) {
                            bestIndex = j;
                            bestDist = dist;
                        }
                    }
                }

                return bestIndex;
            case 3:
                for (j = 0; j < nodes.length; ++j) {
                    if (j != selected) {
                        k = Math.abs(x - nodes[j][0]);

                        dist = Math.abs(y - nodes[j][1]) * 3 + k;
                        if (bestDist > dist && x < nodes[j][0]) {
                            bestIndex = j;
                            bestDist = dist;
                        }
                    }
                }

                return bestIndex;
            default:
                return bestIndex;
        }
    }

    /**
     * Acts only while MainCanvas is interactive. The bottom-right box sets gameState 4, as key 18
     * does. The bottom-left box does the confirm action, as keys 17 and 14 do. Any other point
     * selects the first node whose square contains it.
     */
    public static void onClick(int x, int y) {
        if (MainCanvas.self.isInteractive()) {
            // Both boxes share a y band that runs from 5 px above the bottom edge upward by the
            // font height plus 6; every bound is exclusive.
            if (x > MainCanvas.screenWidth - 36 && x < MainCanvas.screenWidth
                    - 6
                    && y > MainCanvas.screenHeight - 5 - Config.font.getHeight() - 6
                    && y < MainCanvas.screenHeight - 5) {
                MainCanvas.gameState = 4;
            } else if (x > 5 && x < 42 && y > MainCanvas.screenHeight - 5
                    - Config.font.getHeight() - 6 && y < MainCanvas.screenHeight - 5) {
                // Confirm action: world 0 shows the search page, a node with flag 1 returns to
                // world 0 through enterMainWorld, and any other node shows the world page.
                if (world == 0) {
                    MainCanvas.self.showPage("/xml/searchWorld.xml");
                } else if (unlocked[world][selected] == 1) {
                    enterMainWorld();
                } else {
                    MainCanvas.self.showPage("/xml/world.xml");
                }

                MainCanvas.self.clearKeys();
            } else {
                int i = 0;

                while (true) {
                    if (i < nodes.length) {
                        short nodeX = nodes[i][0];
                        short nodeY = nodes[i][1];
                        // The hit box is render's 17x17 square, starting 9 px up and left of the
                        // node point plus scroll. Bounds are strict, so only interior pixels
                        // count, and a square at or past the left or top screen edge (clickX or
                        // clickY at most 0) never matches.
                        int clickX = nodeX - 8 - 1 + scrollX;
                        int clickY = nodeY - 8 - 1 + scrollY;
                        if (clickX <= 0 || clickY <= 0 || x <= clickX
                                || y <= clickY
                                || x >= clickX + 17
                                || y >= clickY + 17) {
                            ++i;
                            continue;
                        }
                    } else {
                        // -1 marks no hit, so the selection stays.
                        i = -1;
                    }

                    if (i != -1) {
                        selected = i;
                    }

                    return;
                }
            }
        }
    }

    /**
     * Draws one frame of the map, then polls keys, so render also drives keyboard navigation.
     * centerOn runs before anything reads scrollX or scrollY. Links and nodes are clipped to a
     * 5-px inset, and the full clip is restored before the border, ring, info box and labels are
     * drawn.
     */
    public static void render(Graphics g) {
        int i;
        // Row i of h-28 rows blends palette colours 0 and 1 of titleMode by i over h-28, drawn at
        // y=i+14, so the gradient covers y 14 to h-15.
        for (i = 0; i < MainCanvas.screenHeight - 28; ++i) {
            g.setColor(XmlWidget.blendColor(XmlWidget.palettes[titleMode][0],
                    XmlWidget.palettes[titleMode][1], i, MainCanvas.screenHeight
                    - 28));

            g.fillRect(0, i + 14, MainCanvas.screenWidth, 1);
        }

        centerOn(selected);

        g.setClip(5, 5, MainCanvas.screenWidth - 10, MainCanvas.screenHeight - 10);
        g.setColor(65280);
        g.setColor(16711734);

        // Each link is drawn as 2-px bars, with both ends shifted by -8 plus scroll. Ends within 8
        // px in x give one vertical bar; ends within 8 px in y give one horizontal bar; otherwise
        // the link is an elbow bent halfway along its longer axis.
        for (i = 0; i < links.length; ++i) {
            int startX = scrollX + links[i][0] - 8;
            int startY = scrollY + links[i][1] - 8;
            int endX = scrollX + links[i][2] - 8;
            int endY = scrollY + links[i][3] - 8;
            int absDiffX;
            int absDiffY;
            if (Math.abs(startX - endX) < 8) {
                absDiffX = startY > endY ? endY + 8 : startY + 8;
                absDiffY = startY > endY ? startY - endY : endY - startY;
                g.fillRect((startX < endX ? startX : endX) + 8, absDiffX, 2, absDiffY);
            } else if (Math.abs(startY - endY) < 8) {
                absDiffX = startX > endX ? endX + 8 : startX + 8;
                absDiffY = startY < endY ? startY : endY;
                absDiffY += 8;
                int diff;
                if (startX > endX) {
                    diff = startX - endX;
                } else {
                    diff = endX - startX;
                }

                g.fillRect(absDiffX, absDiffY, diff, 2);
            } else if (Math.abs(startX - endX) >= 8
                    && Math.abs(startY - endY) >= 8) {
                // Longer in x: horizontal, vertical, horizontal. directionX is half the x distance
                // (40 gives 20), and the vertical bar sits that far right of the left end, plus 8.
                if (Math.abs(startX - endX) > Math.abs(startY - endY)) {
                    int directionX;
                    if (startX > endX) {
                        directionX = Math.abs(startX - endX) >> 1;
                        if (startY > endY) {
                            g.fillRect(endX + 8 + directionX, startY + 2, directionX, 2);
                            g.fillRect(endX + 8 + directionX, endY + 13, 2, startY
                                    - endY - 11);
                            absDiffY = endY + 13;
                            directionX += 2;
                            g.fillRect(endX + 8, absDiffY, directionX, 2);
                        } else {
                            g.fillRect(endX + 8 + directionX, startY + 13, directionX,
                                    2);
                            g.fillRect(endX + 8 + directionX, startY + 13, 2, endY
                                    - startY - 11);
                            absDiffY = endY + 2;
                            directionX += 2;
                            g.fillRect(endX + 8, absDiffY, directionX, 2);
                        }
                    } else {
                        directionX = Math.abs(startX - endX) >> 1;
                        if (startY > endY) {
                            g.fillRect(startX + 8, startY + 2, directionX + 2, 2);
                            g.fillRect(startX + 8 + directionX, endY + 13, 2, startY
                                    - endY - 11);
                            absDiffY = endY + 13;
                            g.fillRect(startX + 8 + directionX, absDiffY, directionX, 2);
                        } else {
                            g.fillRect(startX + 8, startY + 13, directionX + 2, 2);
                            g.fillRect(startX + 8 + directionX, startY + 13, 2, endY
                                    - startY - 11);
                            absDiffY = endY + 2;
                            g.fillRect(startX + 8 + directionX, absDiffY, directionX, 2);
                        }
                    }
                } else {
                    // Longer in y: vertical, horizontal, vertical, with the horizontal bar placed
                    // half the y distance below the upper end, plus 8.
                    int directionY;
                    if (startY > endY) {
                        directionY = Math.abs(startY - endY) >> 1;
                        if (startX > endX) {
                            g.fillRect(startX + 2, endY + 8 + directionY, 2, directionY);
                            g.fillRect(endX + 13, endY + 8, 2, directionY);
                            absDiffY = endY + 8;
                            g.fillRect(endX + 13, directionY + absDiffY, startX - 11 - endX,
                                    2);
                        } else {
                            g.fillRect(startX + 13, endY + 8 + directionY, 2, directionY);
                            g.fillRect(startX + 15, endY + 8 + directionY, endX - startX
                                    - 11, 2);
                            absDiffY = endY + 8;
                            g.fillRect(endX + 2, absDiffY, 2, directionY);
                        }
                    } else {
                        directionY = Math.abs(startY - endY) >> 1;
                        if (startX > endX) {
                            g.fillRect(startX + 2, startY + 8, 2, directionY + 2);
                            g.fillRect(endX + 13, startY + 8 + directionY, startX
                                    - endX - 11, 2);
                            absDiffY = startY + 8;
                            g.fillRect(endX + 13, absDiffY + directionY, 2, directionY);
                        } else {
                            g.fillRect(startX + 13, startY + 8, 2, directionY + 2);
                            g.fillRect(startX + 13, startY + 8 + directionY, endX
                                    - startX - 11, 2);
                            absDiffY = startY + 8;
                            g.fillRect(endX + 2, absDiffY + directionY, 2, directionY);
                        }
                    }
                }
            }
        }

        // Each node is a 17x17 box whose top-left corner is 9 px up and left of its point; in a
        // world above 0, a node whose flag is not 1 uses circles for the fill and both outlines.
        for (byte nodeIndex = 0; nodeIndex < nodeCount; ++nodeIndex) {
            short nodeX = nodes[nodeIndex][0];
            short nodeY = nodes[nodeIndex][1];

            int centerX = nodeX - 8 - 1;
            int centerY = nodeY - 8 - 1;
            int drawX = scrollX + centerX;
            int drawY = scrollY + centerY;
            g.setColor(0);
            if (world != 0 && unlocked[world][nodeIndex] != 1) {
                g.fillArc(drawX, drawY, 17, 17, 0, 360);
            } else {
                g.fillRect(drawX, drawY, 17, 17);
            }

            // The hero is drawn in place of an icon at node heroWorld-1 in world 0 and at node
            // heroNode in world heroWorld. These match what reset selects, because world-0 node i
            // leads to world i+1.
            if ((world != 0 || nodeIndex != TileMap.heroWorld - 1)
                    && (world != TileMap.heroWorld || nodeIndex != TileMap.heroNode)) {
                MainCanvas.sprites.drawFrame(g, nodeIcons[nodeIndex] != 6 ? nodeIcons[nodeIndex] % 2 + 66
                        : 68, nodeX - 8 + scrollX, nodeY - 7 + scrollY, 0);
            } else {
                HeroPlayer.getInstance();
                HeroPlayer.drawEquipment(g,
                        HeroPlayer.getInstance().lookCodes, scrollX + nodeX, scrollY
                        + nodeY);
            }

            // A marker animates over three consecutive frames chosen by frameCounter%3; a missing
            // key, or a value other than "-1", "0" or "1", draws nothing.
            if (world != 0 && unlocked[world][nodeIndex] != 1) {
                String marker = (String) markers.get((world - 1) + "-"
                        + nodeIndex);
                if (marker != null) {
                    int markX = scrollX + nodeX - 3;
                    int markY = scrollY + nodeY - 2;
                    if (marker.equals("-1")) {
                        MainCanvas.sprites.drawFrame(g, MainCanvas.frameCounter % 3 + 856, markX,
                                markY, 0);
                    } else if (marker.equals("0")) {
                        MainCanvas.sprites.drawFrame(g, MainCanvas.frameCounter % 3 + 853, markX,
                                markY, 0);
                    } else if (marker.equals("1")) {
                        MainCanvas.sprites.drawFrame(g, MainCanvas.frameCounter % 3 + 859, markX,
                                markY, 0);
                    }
                }
            }

            g.setColor(8415039);
            if (world != 0 && unlocked[world][nodeIndex] != 1) {
                g.drawOval(drawX, drawY, 17, 17);
            } else {
                g.drawRect(drawX, drawY, 17, 17);
            }

            // The inner outline is 13x13 and starts 7 px up and left of the point, so it sits 2 px
            // inside the outer one on every side.
            int innerCenterX = nodeX - 6 - 1;
            int innerCenterY = nodeY - 6 - 1;
            int innerDrawX = scrollX + innerCenterX;
            int innerDrawY = scrollY + innerCenterY;
            if (world != 0 && unlocked[world][nodeIndex] != 1) {
                g.drawOval(innerDrawX, innerDrawY, 13, 13);
            } else {
                g.drawRect(innerDrawX, innerDrawY, 13, 13);
            }
        }

        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        i = MainCanvas.screenWidth;
        int h = MainCanvas.screenHeight;
        g.setColor(920069);
        g.drawRect(-1, -1, i + 3, h + 3);
        g.setColor(9466695);
        g.drawRect(0, 0, i, h);
        ui.UiPainter.drawFrame(g, 0, 0, i, h, 1);
        // The ring and box use pulseIndex; key handling below changes the selection only after
        // drawing, so a move appears from the next frame.
        int pulseIndex = selected;
        // After 14 the mask keeps 15 and the check turns it to 0, so pulse cycles 0 to 14. pulse%4
        // of 0 or 1 gives a 15-px ring and 2 or 3 gives 17 px, so the ring toggles every two
        // frames.
        ++pulse;
        pulse = (byte) (pulse & 15);
        if (pulse == 15) {
            pulse = 0;
        }

        if (pulse % 4 < 2) {
            pulseSize = 15;
        } else {
            pulseSize = 17;
        }

        int pulseX = nodes[pulseIndex][0];
        int pulseY = nodes[pulseIndex][1];
        g.setColor(16770873);
        // pulseSize>>1 centres the ring: 15 starts it 8 px up and left of the node, and 17 starts
        // it 9 px away, the same as the node box.
        g.drawOval(pulseX - (pulseSize >> 1) - 1 + scrollX, pulseY
                - (pulseSize >> 1) - 1 + scrollY, pulseSize, pulseSize);

        String label = names[pulseIndex];
        // One line plus 6 px of padding, plus one more line when the node's flag is 1.
        boxHeight = Config.lineHeight + 3 + 3;
        if (unlocked[world][pulseIndex] == 1) {
            boxHeight += Config.lineHeight;
        }

        // 10 px per character with a minimum of 4 characters, plus 10: a 2-character name gives 50
        // and a 6-character name gives 70.
        int boxWidth = label.length() < 4 ? 4
                : label.length();
        boxWidth = boxWidth * 10 + 10;
        g.setColor(1184274);
        g.fillRect(10, 30, boxWidth, boxHeight);

        int textY;
        g.setColor(15182943);
        // A flag-1 node in a world above 0 gets chineseText[313] on the first line at y 33, which
        // pushes the name down one line; strings with anchor 17 are placed at the box's horizontal
        // midpoint.
        if (world != 0 && unlocked[world][pulseIndex] == 1) {
            textY = 30;
            String secondaryText = GameResources.chineseText[313];
            int centerX = 10 + (boxWidth >> 1);
            byte centerAnchor = 17;
            g.drawString(secondaryText, centerX, 33, centerAnchor);
            textY += Config.lineHeight;
        } else {
            textY = 30;
        }

        g.drawString(label, 10 + (boxWidth >> 1), textY + 3, 17);
        // In world 0 the name is followed by chineseText[314] one line lower.
        if (world == 0) {
            String subLabel = GameResources.chineseText[314];
            textY += 3;
            g.drawString(subLabel, 10 + (boxWidth >> 1), textY + Config.lineHeight, 17);
        }

        g.setColor(8415039);
        g.drawRect(10, 30, boxWidth, boxHeight);
        g.drawRect(12, 32, boxWidth - 4,
                boxHeight - 4);
        g.setColor(16383622);

        g.drawString(title, MainCanvas.screenWidth >> 1, 8, 17);
        // The bottom-right label appears only when there is no right command, but onClick handles
        // its tap area either way.
        if (MainCanvas.self.getRightCommand() == null) {
            g.drawString(GameResources.chineseText[310], MainCanvas.screenWidth
                    - (Config.charWidth << 1) - 8, MainCanvas.screenHeight - Config.lineHeight - 8, 20);
        }

        // The bottom-left label marks the area that onClick treats as confirm.
        g.drawString(GameResources.chineseText[311], 12, MainCanvas.screenHeight
                - Config.lineHeight - 8, 20);
        // A status strip (a form of type sm) alone lets the keys through, as it does for the hero's.
        if ((MainCanvas.self.getTopMenu() == null || "sm".equals(MainCanvas.self.getTopMenu().type)) && MainCanvas.self.isInteractive()) {
            // A direction key selects findNeighbor's pick and calls centerOn once more, so the
            // scroll takes an extra easing step this frame; a changed selection zeroes boxHeight
            // until the next frame recomputes it.
            byte keyDirection = pickKey(dirKeys);
            if (keyDirection != -1) {
                if (keyDirection >= 0 && keyDirection < 4) {
                    hoverIndex = findNeighbor(keyDirection);
                    if (hoverIndex != -1) {
                        pulseIndex = hoverIndex;
                    }
                }

                if (pulseIndex != selected) {
                    boxHeight = 0;
                }

                centerOn(pulseIndex);
                selected = pulseIndex;
            } else if (MainCanvas.self.isKeyDown((byte) 18)) {
                MainCanvas.gameState = 4;
            } else {
                // With none of the handled keys down the method returns before clearKeys; every
                // handled key falls through to clearKeys, as in onClick.
                if (!MainCanvas.self.isKeyDown((byte) 17)
                        && !MainCanvas.self.isKeyDown((byte) 14)) {
                    return;
                }

                if (world == 0) {
                    MainCanvas.self.showPage("/xml/searchWorld.xml");
                } else if (unlocked[world][selected] == 1) {
                    enterMainWorld();
                } else {
                    MainCanvas.self.showPage("/xml/world.xml");
                }
            }

            MainCanvas.self.clearKeys();
        }
    }

    /**
     * Reads in this order: an int count of name overrides and that many UTF key/value pairs; a
     * byte world count; then, for each world, a short node count. If the count is not zero, each
     * node follows as a UTF name, a byte icon, a short x, a short y and a byte flag, then a short
     * link count with four shorts per link. A world with zero nodes reads no link count and keeps
     * null entries. Any read error is printed, reset is skipped, and the tables keep what was
     * read.
     */
    public static void load(DataInputStream dis) {
        try {
            int overrideCount = dis.readInt();
            nameOverrides.clear();

            for (int i = 0; i < overrideCount; ++i) {
                String key = dis.readUTF();
                String value = dis.readUTF();
                nameOverrides.put(key, value);
            }

            byte worldCount = dis.readByte();
            nodesByWorld = new short[worldCount][][];
            linksByWorld = new short[worldCount][][];
            namesByWorld = new String[worldCount][];
            icons = new byte[worldCount][];
            unlocked = new byte[worldCount][];
            spare = new short[worldCount][];

            for (short worldIndex = 0; worldIndex < worldCount; ++worldIndex) {
                short nodeCount = dis.readShort();
                if (nodeCount != 0) {
                    nodesByWorld[worldIndex] = new short[nodeCount][2];
                    namesByWorld[worldIndex] = new String[nodeCount];
                    icons[worldIndex] = new byte[nodeCount];
                    unlocked[worldIndex] = new byte[nodeCount];
                    spare[worldIndex] = new short[nodeCount];

                    for (short nodeIndex = 0; nodeIndex < nodeCount; ++nodeIndex) {
                        namesByWorld[worldIndex][nodeIndex] = dis.readUTF();
                        // An override matches the raw name as read, so a replaced name is not
                        // looked up again.
                        if (nameOverrides.containsKey(namesByWorld[worldIndex][nodeIndex])) {
                            namesByWorld[worldIndex][nodeIndex] = (String) nameOverrides.get(namesByWorld[worldIndex][nodeIndex]);
                        }

                        icons[worldIndex][nodeIndex] = dis.readByte();

                        for (byte coordIndex = 0; coordIndex < 2; ++coordIndex) {
                            nodesByWorld[worldIndex][nodeIndex][coordIndex] = dis.readShort();
                        }

                        unlocked[worldIndex][nodeIndex] = dis.readByte();
                    }

                    short linkCount = dis.readShort();
                    linksByWorld[worldIndex] = new short[linkCount][4];

                    for (short linkIndex = 0; linkIndex < linkCount; ++linkIndex) {
                        for (byte coordIndex = 0; coordIndex < 4; ++coordIndex) {
                            linksByWorld[worldIndex][linkIndex][coordIndex] = dis.readShort();
                        }
                    }
                }
            }

            // reset runs only after every world is read, because it opens TileMap's hero world.
            reset();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns to world 0 and reselects the node saved by enterNextWorld or reset; loadWorld clamps
     * before this assignment, so returnIndex is used as it stands.
     */
    public static void enterMainWorld() {
        loadWorld(0);
        selected = returnIndex;
    }

    /**
     * Last four target offsets, oldest first; the history starts at zeros, so the first calls are
     * pulled toward offset 0.
     */
    private static int[][] panHistory = new int[4][2];

    // Scrolls towards the node, smoothing over the last few targets.
    private static void centerOn(int nodeIndex) {
        short nodeX = nodes[nodeIndex][0];
        short nodeY = nodes[nodeIndex][1];
        // The shift applies to the difference, so the target puts the node at half of the screen
        // size less 13. Width 240 gives 113, so a node at x 300 targets panX -187.
        panX = (nodeX - (MainCanvas.screenWidth - 13 >> 1)) * -1;
        panY = (nodeY - (MainCanvas.screenHeight - 13 >> 1)) * -1;
        int last = panHistory.length - 1;

        byte n;
        // Drops the oldest target; n ends equal to last, where the new target goes.
        for (n = 0; n < last; ++n) {
            panHistory[n][0] = panHistory[n + 1][0];
            panHistory[n][1] = panHistory[n + 1][1];
        }

        panHistory[n][0] = panX;
        panHistory[n][1] = panY;
        int sumX = 0;
        int sumY = 0;

        for (n = 0; n <= last; ++n) {
            sumX += panHistory[n][0];
            sumY += panHistory[n][1];
        }

        // Integer average of the four targets, then an arithmetic half step: from scroll 0 with
        // history 0,0,0,-187, the average is -46 and scrollX becomes -23; with all four at -187,
        // scrollX goes to -94.
        int avgX = sumX / (last + 1);
        int avgY = sumY / (last + 1);
        scrollX = avgX + scrollX >> 1;
        scrollY = scrollY + avgY >> 1;
    }

    /**
     * Gives "returnIndex-selected"; in a world w above 0 returnIndex is w-1, so this equals the
     * markers key for the selected node.
     */
    public static String getStateKey() {
        return returnIndex + "-" + selected;
    }

    /**
     * Opens TileMap's hero world at the hero node; heroWorld must name a world that has nodes.
     */
    public static void reset() {
        selected = TileMap.heroNode;
        world = TileMap.heroWorld;
        // reset opens world heroWorld at node heroNode. The return node is world-1 because
        // world-0 node i leads to world i+1. loadWorld clamps heroNode if it is out of range.
        returnIndex = world - 1;
        loadWorld(world);
    }
}
