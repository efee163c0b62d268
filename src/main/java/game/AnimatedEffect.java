/*
 * One running sprite animation, placed either at fixed world coordinates or on a GameObject it
 * follows. Each frame, EffectPool calls advance and then render, and it removes a oneShot effect
 * at its last step. The step indexes the sprite's motion array, whose entries pick frames. The
 * sprite id comes from the raw index through the skill id table and then the skill key map, and
 * ids from 201 draw with the dynamically loaded tiles, frames and image.
 */
package game;

import app.ui.Graphics;
import app.download.GameResources;
import app.download.MainCanvas;
import game.sync.TileMap;
import app.world.GameObject;

public final class AnimatedEffect {

    public byte step;
    public int posX;
    public int posY;
    public int spriteId;
    public boolean oneShot;
    public GameObject target;

    public AnimatedEffect(int x, int y, int index, boolean oneShot) {
        // Starting at -1 makes the first advance land on step 0.
        this.step = -1;
        this.posX = x;
        this.posY = y;
        // indices above the offset are translated through the skill id table
        this.spriteId = index >= EffectPool.idOffset && (MainCanvas.jadVersion != 2 || MainCanvas.gameNet.equals("n73")) ? EffectPool.skillIds[index - EffectPool.idOffset] & 255 : index;
        // An id from 201 that EffectPool.loadSkill registered is replaced by the motion index
        // stored for it as a decimal string.
        if (this.spriteId >= 201 && (EffectPool.skillKeyMap != null && EffectPool.skillKeyMap.get("" + this.spriteId) != null)) {
            this.spriteId = Integer.parseInt((String) EffectPool.skillKeyMap.get("" + this.spriteId));
        }

        this.oneShot = oneShot;
    }

    public AnimatedEffect(GameObject obj, int index, boolean oneShot) {
        this.step = -1;
        this.target = obj;
        this.spriteId = index >= EffectPool.idOffset && (MainCanvas.jadVersion != 2 || MainCanvas.gameNet.equals("n73")) ? EffectPool.skillIds[index - EffectPool.idOffset] & 255 : index;
        if (this.spriteId >= 201 && (EffectPool.skillKeyMap != null && EffectPool.skillKeyMap.get("" + this.spriteId) != null)) {
            this.spriteId = Integer.parseInt((String) EffectPool.skillKeyMap.get("" + this.spriteId));
        }

        this.oneShot = oneShot;
    }

    /**
     * With a motion of length 5, a looping effect cycles through steps 0, 1, 2 and 3.
     */
    public final void advance() {
        ++this.step;
        // Unless oneShot is set the animation restarts at step 0 on its last entry; a oneShot
        // effect EffectPool removes there instead.
        if (!this.oneShot && this.step >= ((short[]) EffectPool.motionVector.elementAt(this.spriteId)).length - 1) {
            this.step = 0;
        }
    }

    public final void render(Graphics g) {
        // A render before any advance clamps the initial -1 to 0.
        if (this.step < 0) {
            this.step = 0;
        }

        if (this.target == null) {
            // Fixed effects subtract the view origin to get screen coordinates, while targeted
            // ones use target.x() and y() as given.
            GameResources.drawFrame(g, EffectPool.imageFor(this.spriteId), EffectPool.framesFor(this.spriteId), ((short[]) EffectPool.motionVector.elementAt(this.spriteId))[this.step], EffectPool.tilesFor(this.spriteId), this.posX - TileMap.viewX, this.posY - TileMap.viewY);
        } else {
            GameResources.drawFrame(g, EffectPool.imageFor(this.spriteId), EffectPool.framesFor(this.spriteId), ((short[]) EffectPool.motionVector.elementAt(this.spriteId))[this.step], EffectPool.tilesFor(this.spriteId), this.target.x(), this.target.y());
        }
    }
}
