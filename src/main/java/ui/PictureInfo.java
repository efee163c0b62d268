package ui;

import app.ui.Graphics;
import app.ui.Image;

/**
 * An image cut into equal frames, numbered row by row. width and height are the frame size.
 */
public final class PictureInfo {
    public Image image;
    public short width;
    public short height;
    private int columns;

    /**
     * One frame: the whole image.
     */
    public PictureInfo(Image image) {
        this(image, image.getWidth(), image.getHeight());
    }

    /**
     * The entry of the pak loaded last. It is decoded now, since releaseImages drops the pak.
     */
    public PictureInfo(String name) {
        this(UiPainter.loadSpriteImage(name));
    }

    public PictureInfo(String name, int frameWidth, int frameHeight) {
        this(UiPainter.loadSpriteImage(name), frameWidth, frameHeight);
    }

    private PictureInfo(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.width = (short) frameWidth;
        this.height = (short) frameHeight;
        // A missing image throws here, so the caller leaves its slot empty.
        this.columns = image.getWidth() / frameWidth;
    }

    public void draw(Graphics g, int x, int y, int frame, int transform) {
        UiPainter.drawSpriteFrame(g, image, frame % columns * width, frame / columns * height, width, height, transform, x, y);
    }
}
