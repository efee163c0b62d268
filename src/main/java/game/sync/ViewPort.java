/*
 * Keeps a screen-sized offscreen image and its drawing surface for the map background. paintStrip
 * redraws a region into that surface through the TileMap. renderTo draws an image through a clip,
 * then restores the full-view clip.
 */
package game.sync;

import app.download.MainCanvas;
import app.ui.Graphics;
import app.ui.Image;

public final class ViewPort
{
    int originX;
    int originY;
    int bufferX;
    int bufferY;
    int lastViewX;
    int lastViewY;
    public boolean dirty;
    TileMap tileMap;
    int viewWidth;
    int viewHeight;
    Image image;
    Graphics surface;

    public ViewPort(TileMap tilemap)
    {
        tileMap = tilemap;
        viewWidth = MainCanvas.screenWidth;
        viewHeight = MainCanvas.screenHeight;
        image = Image.createBlank(viewWidth, viewHeight);
        surface = image.toCanvas();
    }

    /**
     * Buffer coordinates wrap: with viewWidth 240 and originX 100, x 50 maps to 190. A span of
     * exactly the view size is kept, one pixel more becomes 0, and an empty span draws nothing.
     */
    public final void paintStrip(int x, int y, int endX, int endY)
    {
        int srcX = (x - originX + viewWidth) % viewWidth;
        int srcY = (y - originY + viewHeight) % viewHeight;
        int width = (endX - x) % (viewWidth + 1);
        int height = (endY - y) % (viewHeight + 1);
        if(width != 0 && height != 0)
        {
            tileMap.drawBackground(surface, srcX, srcY, x, y, width, height);
        }
    }

    public final void renderTo(Graphics g, Image image, int clipX, int clipY, int drawX, int drawY,
            int clipWidth, int clipHeight)
    {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.drawImage(image, drawX, drawY, 20);
        g.setClip(0, 0, viewWidth, viewHeight);
    }

}
