/*
 * Holds one background image, picked by number and scaled to the screen. For jadVersion 2 it also
 * holds that image's tile, frame and motion tables. draw loads the image on demand when none is
 * held, so unload followed by draw reloads it.
 */
package game;

import app.ui.Graphics;
import app.ui.Image;
import app.download.GameResources;
import app.download.MainCanvas;

import java.io.IOException;
import java.util.Vector;

public final class SpriteLoader {

    public static Image sprite;
    public static Vector tiles;
    public static Vector frames;
    public static Vector motions;
    public static int spriteIndex;

    static int frameTick = 0;
    static int frameCount = 0;

    public static void loadDefault() {
        // spriteIndex is remembered so that draw can reload the same image after unload.
        spriteIndex = 4;
        loadSprite(4);
    }

    private static void loadSprite(int n) {
        try {
            // If loading throws, the assignment never happens, so sprite keeps its previous value
            // and a null sprite is retried on the next draw.
            sprite = Image.scale(sprite = Image.loadAsset("/b" + n + ".png"), MainCanvas.screenWidth, MainCanvas.screenHeight);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (MainCanvas.jadVersion == 2) {
            tiles = GameResources.loadTriples("/tile" + n + ".dat", null);
            frames = GameResources.loadShortArrays("/frame" + n + ".dat", null);
            motions = GameResources.loadOffsetShortArrays("/motion" + n + ".dat", null);
        }
    }

    public static void draw(Graphics g, int x, int y) {
        if (sprite == null) {
            loadSprite(spriteIndex);
        }

        g.drawImage(sprite, x, y, 33);
    }

    public static void unload() {
        // Only the image is dropped; the tile, frame and motion tables stay.
        sprite = null;
        System.gc();
    }
}
