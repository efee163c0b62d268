/*
 * Abstract game canvas that turns key and pointer events into key bitmasks and touch state, routes
 * them either to the active menu form or to subclass hooks, and paints each frame. A key press
 * sets bits in heldKeys and copies them into pressedKeys. paint clears pressedKeys after every
 * frame, so pressedKeys lasts one frame while heldKeys lasts until the key is released. Pointer
 * events update static touch flags and coordinates, which paint reads to draw the on-screen
 * buttons and a virtual joystick. Pause is a static flag shared by all instances, and
 * isInteractive and canInteract combine it with the active menu's state.
 */
package ui;

import app.core.App;
import app.ui.Graphics;
import app.ui.Image;
import com.b.a.paint.BaseTask;
import app.download.MainCanvas;
import app.world.HeroPlayer;
import app.world.TargetManager;

/**
 * 游戏基础画布类 - 处理输入事件、UI显示和Form管理
 * <p>
 * 主要功能:
 * 1. 游戏画面渲染和绘制
 * 2. 输入处理（按键、触摸）
 * 3. Form栈管理（层级管理）
 * 4. UI装饰和效果
 * </p>
 */
public abstract class BaseGameCanvas extends BaseTask implements Layoutable {

    // 触摸输入状态
    public static boolean pointerPressed, pointerHeld, pointerDragged, pointerReleased;

    // 游戏暂停标志
    private static boolean paused = false;

    // 设备屏幕尺寸
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    /**
     * Set from System.currentTimeMillis at the start of every paint; isKeyDown compares it with
     * lastInputTime, so key timing advances only as frames are painted.
     */
    public static long frameTime = 0L;

    // 触摸坐标 [x, y]
    public static int[] tapArea = new int[2];

    public static short hudWidth = 100;
    /**
     * Left edge of hit zone 1 in getHitButton, measured back from the right screen edge; the zone
     * is 80 pixels wide from there.
     */
    public static short hudMarginX = 80;

    // 虚拟摇杆参数
    public static int joystickX = 70;
    /**
     * Only a starting value: paint recomputes it on every frame as MainCanvas.screenHeight minus
     * joystickRadius minus 10.
     */
    public static int joystickY = MainCanvas.screenHeight - 100;
    public static int joystickRadius = 60;
    public static int buttonRadius = 30;
    /**
     * A drag farther than this from the joystick centre is scaled back onto a circle of this
     * radius before the knob is drawn.
     */
    public static int maxStickDistance = 45;
    /**
     * Each pair is an offset back from the bottom-right corner, so {56, 56} on a 176x220 screen is
     * centred at (120, 164); paint treats a tap within 20 pixels of a centre as hovering that
     * zone.
     */
    static int[][] touchZones = {{56, 56}, {18, 18}, {40, 180}};

    private static int[] scratchBuffer = new int[1024];
    public static int lastPointerX = 0;
    public static int lastPointerY = 0;

    // UI组件
    public MenuForm overlay;
    public Image buffer;
    public Graphics graphics;
    /**
     * Time of the last keyPressed, in frameTime units; isKeyDown uses it to allow a repeat read
     * once 1000 ms have passed.
     */
    long lastInputTime;
    /**
     * Receives pointer input when non-null; otherwise input goes to the pointerDown, pointerTapped
     * and onDragY hooks.
     */
    public MenuForm activeMenu;
    public boolean actionHeld;

    private UiPainter spriteSet = null;

    /**
     * Current joystick knob position drawn by paint; it keeps its last value while a drag stays
     * outside the joystick's press area.
     */
    int knobX = 0;
    int knobY = 0;
    /**
     * Bits 0-9 hold keyCodes 48-57 ('0'-'9'), bits 10-14 hold codes 1, 2, 5, 6 and 8, bit 15 holds
     * '*', bit 16 holds '#', bit 17 holds codes -6, -21 and 21, bit 18 holds -7, -22 and 22, and
     * bit 19 holds -8.
     */
    public int heldKeys = 0;
    boolean freshInput = true;
    /**
     * One-frame snapshot of heldKeys, taken on each press and cleared at the end of paint.
     */
    public int pressedKeys = 0;
    public App display;

    public static void setPaused(boolean initialState) {
        paused = initialState;
    }

    /**
     * Zones are tested in order, so an overlap goes to the lower index, and 0 means no zone or an
     * open dialog. On a 176x220 screen a tap at (150, 200) misses zone 1 (y must be below 75),
     * misses zone 2 (y must be at most 194) and falls in the bottom-right 70x70 square, giving 3.
     */
    public static int getHitButton(int x, int y) {
        int hitIndex;
        hitIndex = 0;
        if (MainCanvas.self.dialogForm == null) {
            if (x > screenWidth - hudMarginX && y > screenHeight - 215 && x < screenWidth - hudMarginX + 80 && y < screenHeight - 215 + 70) {
                hitIndex = 1;
            } else if (x >= screenWidth - touchZones[0][0] - 30 && x <= screenWidth - touchZones[0][0] + 30 && y >= screenHeight - touchZones[0][1] - 30 && y <= screenHeight - touchZones[0][0] + 30) {
                hitIndex = 2;
            } else if (x >= screenWidth - 70 && x <= screenWidth && y >= screenHeight - 70 && y <= screenHeight) {
                hitIndex = 3;
            }
        }
        return hitIndex;
    }

    public abstract void paintLayer(Graphics g, boolean isFullOverlay);

    /**
     * 构造函数
     */
    public BaseGameCanvas(App display) {
        this.display = display;
    }

    /**
     * 检查游戏是否暂停
     */
    public static boolean isPaused() {
        return paused;
    }

    @Override
    public final Layoutable getParent() {

        return null;
    }

    public final boolean isInteractive() {

        // False while paused or while an active menu is inactive; with no menu at all it is true.
        return paused ? false : (this.activeMenu != null && !this.activeMenu.isActive() ? false : true);
    }

    @Override
    public final void keyPressed(int keyCode) {
        this.lastInputTime = frameTime;
        this.freshInput = true;
        switch (keyCode) {
            case 48:
                this.heldKeys |= 1;
                break;
            case 49:
                this.heldKeys |= 2;
                break;
            case 50:
                this.heldKeys |= 4;
                break;
            case 51:
                this.heldKeys |= 8;
                break;
            case 52:
                this.heldKeys |= 16;
                break;
            case 53:
                this.heldKeys |= 32;
                break;
            case 54:
                this.heldKeys |= 64;
                break;
            case 55:
                this.heldKeys |= 128;
                break;
            case 56:
                this.heldKeys |= 256;
                break;
            case 57:
                this.heldKeys |= 512;
                break;
            case 42:
                this.heldKeys |= 0x8000;
                break;
            case 35:
                this.heldKeys |= 0x10000;
                break;
            case -21:
            case -6:
            case 21:
                this.heldKeys |= 0x20000;
                this.actionHeld = true;
                break;
            case -8:
                this.heldKeys |= 0x80000;
                break;
            case -22:
            case -7:
            case 22:
                this.heldKeys |= 0x40000;
                break;
        }
        // Codes 1, 2, 5, 6 and 8 are recorded only when none of the digit bits 0-9 is set in
        // heldKeys or pressedKeys. Code 6 first wipes every held bit.
        if (!hasMenuInput()) {
            switch (keyCode) {
                case 1:
                    this.heldKeys |= 0x400;
                    break;
                case 2:
                    this.heldKeys |= 0x1000;
                    break;
                case 5:
                    this.heldKeys |= 0x2000;
                    break;
                case 6:
                    this.heldKeys = 0;
                    this.heldKeys |= 0x800;
                    break;
                case 8:
                    this.heldKeys |= 0x4000;
                    break;
            }
        }
        // Copying into pressedKeys lets a press that is released before the next paint still be
        // seen for one frame.
        this.pressedKeys = this.heldKeys;
    }

    @Override
    public final void pointerPressed(int x, int y) {
        pointerPressed = true;
        pointerHeld = true;
        pointerDragged = false;
        pointerReleased = false;
        lastPointerX = x;
        lastPointerY = y;
        tapArea[0] = x;
        tapArea[1] = y;
        // In path mode the touch flags and coordinates are still updated, but the press reaches
        // neither the menu nor pointerDown.
        if (!HeroPlayer.getInstance().pathMode) {
            if (this.activeMenu != null) {
                this.activeMenu.handlePointer(x, y);
            } else {
                pointerDown(x, y);
            }
        }
    }

    @Override
    public final void addChild(MenuForm form) {
        // A form with a windowType becomes the overlay, which is painted but gets no input. Any
        // other form, or null, replaces activeMenu, so addChild(null) closes the menu.
        if (form == null || form.windowType == null) {
            this.activeMenu = form;
        } else {
            this.overlay = form;
        }
        if (form != null) {
            form.opened = true;
            form.setOwner(this);
        }
    }

    public final void setSpriteSet(UiPainter painter) {
        this.spriteSet = painter;
    }

    @Override
    public final void keyReleased(int i) {
        boolean keyMask = false;
        switch (i) {
            case -21:
            case -6:
            case 21:
                // Each negative constant below is the complement of the bit set in keyPressed; for
                // example -131073 is ~0x20000 and clears bit 17.
                this.heldKeys &= -131073;
                this.actionHeld = false;
                break;
            case -8:
                this.heldKeys &= -524289;
                break;
            case -7:
            case -22:
            case 22:
                this.heldKeys &= -262145;
                break;
            case 48:
                this.heldKeys &= -2;
                break;
            case 49:
                this.heldKeys &= -3;
                break;
            case 50:
                this.heldKeys &= -5;
                break;
            case 51:
                this.heldKeys &= -9;
                break;
            case 52:
                this.heldKeys &= -17;
                break;
            case 53:
                this.heldKeys &= -33;
                break;
            case 54:
                this.heldKeys &= -65;
                break;
            case 55:
                this.heldKeys &= -129;
                break;
            case 56:
                this.heldKeys &= -257;
                break;
            case 57:
                this.heldKeys &= -513;
                break;
            case 42:
                this.heldKeys &= -32769;
                break;
            case 35:
                this.heldKeys &= -65537;
                break;
        }
        // Bits 10-14 are cleared only when heldKeys or pressedKeys still has a positive value in
        // bits 10 and up; each case returns at once.
        if ((this.heldKeys & -1024) > 0 || (this.pressedKeys & -1024) > 0 ? true : keyMask) {
            switch (i) {
                case 1:
                    this.heldKeys &= -1025;
                    return;
                case 2:
                    this.heldKeys &= -4097;
                    return;
                case 5:
                    this.heldKeys &= -8193;
                    return;
                case 6:
                    this.heldKeys &= -2049;
                    return;
                case 8:
                    this.heldKeys &= -16385;
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public final void pointerReleased(int x, int y) {
        pointerDragged = false;
        pointerHeld = false;
        pointerReleased = true;
        pointerPressed = false;
        if (this.activeMenu != null) {
            this.activeMenu.pointerRelease(x, y);
        } else {
            pointerTapped(x, y);
        }
        // Resetting to -1 stops paint's hover detection, which skips the zone check while either
        // coordinate is -1.
        tapArea[1] = -1;
        tapArea[0] = -1;
    }

    /**
     * Passing false deactivates the menu and pauses; passing true reverses both.
     */
    public final void setBusy(boolean running) {
        if (this.activeMenu != null) {
            this.activeMenu.setActive(running);
        }
        setPaused(!running);
    }

    @Override
    public final void pointerDragged(int x, int y) {
        // Clearing pointerHeld here means paint follows the joystick through pointerDragged alone.
        // Only the vertical coordinate is passed on.
        pointerHeld = false;
        pointerDragged = true;
        pointerReleased = false;
        lastPointerX = x;
        lastPointerY = y;
        if (this.activeMenu != null) {
            this.activeMenu.drag(y);
        } else {
            onDragY(y);
        }
    }

    @Override
    public final void paint(Graphics g) {
        try {
            int hoveredZone = -1;
            screenWidth = getWidth();
            screenHeight = getHeight();
            // The back buffer is created once, at the first size seen, and is not resized when the
            // screen size changes later.
            if (this.buffer == null) {
                this.buffer = Image.createBlank(screenWidth, screenHeight);
                this.graphics = this.buffer.toCanvas();
            }
            frameTime = System.currentTimeMillis();
            // Layers are painted in this order: game, overlay, active menu, then a full-screen
            // layer if the top form asks for one, then the HUD.
            paintGame(g);
            if (this.overlay != null) {
                this.overlay.update(g, this.spriteSet);
            }
            if (this.activeMenu != null) {
                this.activeMenu.update(g, this.spriteSet);
                if (getTopMenu() != null && getTopMenu().isFullScreen()) {
                    paintLayer(g, true);
                }
            }
            paintHud(g);
            this.pressedKeys = 0;
            if (this.activeMenu != null) {
                MenuForm activeMenu = this.activeMenu;
                if (activeMenu.isActive()) {
                    // pageIndex serves as a per-frame inactivity counter. It resets while the menu
                    // is active and, once it reaches 500 inactive frames, forces the menu active
                    // and unpauses.
                    activeMenu.pageIndex = 0;
                } else {
                    // a menu left inactive for 500 frames is made active again
                    activeMenu.pageIndex = activeMenu.pageIndex + 1;
                    if (activeMenu.pageIndex >= 500) {
                        activeMenu = this.activeMenu;
                        activeMenu.setActive(true);
                        paused = false;
                    }
                }
            }
            // On-screen controls are drawn only when there is no dialog and gameState is 4, 7 or
            // 100. The buttons appear only in state 4 with no top menu, and the joystick appears
            // in all three states.
            if (MainCanvas.self.dialogForm == null && (MainCanvas.gameState == 4 || MainCanvas.gameState == 7 || MainCanvas.gameState == 100)) {
                if (!(MainCanvas.tapArea[0] == -1 || MainCanvas.tapArea[1] == -1)) {
                    for (int i = 0; i < touchZones.length; i++) {
                        int distX = MainCanvas.tapArea[0] - (MainCanvas.screenWidth - touchZones[i][0]);
                        int distY = MainCanvas.tapArea[1] - (MainCanvas.screenHeight - touchZones[i][1]);
                        if (Math.sqrt((double) ((distX * distX) + (distY * distY))) < 20.0d) {
                            // When several zones match, the last one in the loop is the one
                            // highlighted.
                            hoveredZone = (byte) i;
                        }
                    }
                }
                // Sprite 14 is the default. It becomes 17 when the focused widget is an Input, 16
                // for a hostile selected target, and 15 for any other selected target but
                // the hero.
                int buttonSpriteIndex = 14;
                if (getTopMenu() != null) {
                    if (getTopMenu().getFocused() instanceof InputField) {
                        buttonSpriteIndex = 17;
                    }
                } else if (TargetManager.selected != null) {
                    if (TargetManager.selected.hostile) {
                        buttonSpriteIndex = 16;
                    } else if (TargetManager.selected != HeroPlayer.getInstance()) {
                        buttonSpriteIndex = 15;
                    }
                }
                if (MainCanvas.gameState == 4 && getTopMenu() == null) {
                    g.drawImage(UiPainter.ballSprites[18].image, screenWidth - touchZones[1][0], screenHeight - touchZones[1][1], 3);
                    g.drawImage(UiPainter.ballSprites[buttonSpriteIndex].image, screenWidth - touchZones[0][0], screenHeight - touchZones[0][1], 3);
                    g.drawImage(UiPainter.ballSprites[13].image, screenWidth - touchZones[2][0], screenHeight - touchZones[2][1], 3);
                    for (int i2 = 0; i2 < touchZones.length; i2++) {
                        // A hovered zone draws sprite 10. Otherwise zone 0 draws sprite 1 and the
                        // other zones draw sprite 3.
                        int buttonImgIndex = hoveredZone == i2 ? 10 : i2 == 0 ? 1 : 3;
                        g.drawImage(UiPainter.ballSprites[buttonImgIndex].image, screenWidth - touchZones[i2][0], screenHeight - touchZones[i2][1], 3);
                    }
                }
                joystickY = (MainCanvas.screenHeight - joystickRadius) - 10;
                g.drawImage(UiPainter.ballSprites[0].image, joystickX, joystickY, 3);
                if (pointerDragged || pointerHeld) {
                    // The knob follows only if the press point in tapArea lay left of joystickX +
                    // joystickRadius and within the joystick's vertical band. With joystickX 70, a
                    // drag 90 pixels to the right of centre exceeds 45, so knobX = 70 + 45*90/90 =
                    // 115.
                    if (tapArea[0] < joystickX + joystickRadius && tapArea[1] > joystickY - joystickRadius && tapArea[1] < joystickY + joystickRadius) {
                        int distFromCenter = (int) Math.sqrt((double) (((lastPointerX - joystickX) * (lastPointerX - joystickX)) + ((lastPointerY - joystickY) * (lastPointerY - joystickY))));
                        if (distFromCenter < maxStickDistance) {
                            knobX = lastPointerX;
                            knobY = lastPointerY;
                        } else {
                            knobX = joystickX + ((maxStickDistance * (lastPointerX - joystickX)) / distFromCenter);
                            knobY = joystickY + ((maxStickDistance * (lastPointerY - joystickY)) / distFromCenter);
                        }
                    }
                } else {
                    knobX = joystickX;
                    knobY = joystickY;
                }
                g.drawImage(UiPainter.ballSprites[2].image, knobX, knobY, 3);
            }
        } catch (Exception e) {
            // Any exception is printed and the rest of that frame's drawing is skipped.
            e.printStackTrace();
        }
    }


    public abstract void paintGame(Graphics g);

    public void onDragY(int i) {
    }

    public void paintHud(Graphics g) {
    }

    public void pointerTapped(int i, int i2) {
    }

    public final boolean isKeyDown(byte keyBit) {
        boolean pressed = false;
        // A key is read only if 1000 ms have passed since the last press, the input is fresh, no
        // menu is open, or pressedKeys is non-zero. While a menu is open and a key is held, the
        // first read clears freshInput, so later reads return false until a new press, a new
        // frame's snapshot or the timeout arrives. For example, isKeyDown(17) tests the bit set by
        // codes -6, -21 and 21.
        if (frameTime - this.lastInputTime >= 1000 || this.freshInput || this.activeMenu == null || this.pressedKeys != 0) {
            if (((this.pressedKeys >>> keyBit) & 1) == 1) {
                this.freshInput = false;
                pressed = true;
            } else if (((this.heldKeys >>> keyBit) & 1) == 1) {
                this.freshInput = false;
                pressed = true;
            }
        }
        return pressed;
    }

    public void pointerDown(int x, int y) {
    }

    public final MenuForm findWidget(String name) {
        return this.activeMenu != null ? this.activeMenu.findForm(name) : null;
    }

    public final MenuForm findWidgetOrSelf(String name) {
        // Returns the active menu itself when its name matches; otherwise it searches by
        // findNamed. Returns null with no menu, and name must not be null.
        return this.activeMenu != null ? name.equals(this.activeMenu.getName()) ? this.activeMenu : this.activeMenu.findNamed(name) : null;
    }

    /**
     * Walks from the top form up through getParent, calling addChild(null) on each. The canvas's
     * own getParent returns null, which ends the loop after its addChild(null) has cleared
     * activeMenu.
     */
    public final void resetView() {
        Layoutable parent = getTopMenu();
        while (parent != null) {
            parent.addChild(null);
            parent = parent.getParent();
        }
    }

    public final boolean canInteract() {
        return paused ? false : (this.activeMenu != null && !this.activeMenu.isActive() ? false : true);
    }

    public final void clearKeys() {
        this.pressedKeys = 0;
        this.heldKeys = 0;
    }

    public final boolean hasInput() {
        // True when any bit is set in either heldKeys or pressedKeys.
        return (this.heldKeys == 0 && this.pressedKeys == 0) ? false : true;
    }

    /**
     * Gives the lowest bit set in either mask, or -1 when both are empty; for example, heldKeys
     * 0x20 gives 5.
     */
    public final int firstInputBit() {
        int i = 0;
        while (i < 32) {
            if (((this.heldKeys >> i) & 1) == 0 && ((this.pressedKeys >> i) & 1) == 0) {
                i++;
            } else {
                return i;
            }
        }
        return -1;
    }

    public final boolean hasMenuInput() {
        // Mask 1023 covers bits 0-9, the digit keys; this is what keyPressed uses to suppress
        // codes 1, 2, 5, 6 and 8.
        return ((this.heldKeys & 1023) == 0 && (this.pressedKeys & 1023) == 0) ? false : true;
    }

    public final MenuForm getActiveForm() {
        return this.activeMenu;
    }

    public final MenuForm getTopMenu() {
        return this.activeMenu != null ? this.activeMenu.getTopForm() : null;
    }
}
