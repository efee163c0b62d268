/*
 * A world object in state 11 that plays an AnimatedEffect. For kind 1, load attaches the animation
 * to a target found by id and stores itself as that target's effect. For kind 0, it places the
 * animation at coordinates read from the stream and derives its cell from them. Both kinds then
 * replace their entry in TargetManager.pendingObjects or append one. draw advances and renders the
 * animation on each call and does nothing until load has made one.
 */
package app.world;

import app.ui.Graphics;
import game.AnimatedEffect;
import game.sync.TileMap;
import java.io.DataInputStream;

public final class TimedEffect extends GameObject {
	byte layer;
	long targetId;
	GameObject target;
	public AnimatedEffect display;
	public byte kind;

	public TimedEffect(long id, byte kind) {
		this.kind = kind;
		this.state = 11;
		this.objectId = id;
	}

	public TimedEffect(long targetId, long id, byte kind, byte option) {
		this.kind = kind;
		this.state = 11;
		this.objectId = id;
		this.targetId = targetId;
		// The target is looked up only here, so it must already be in TargetManager, or kind 1
		// loading stops early.
		this.target = TargetManager.findById(this.targetId);
		this.layer = option;
	}

	@Override
	public final void draw(Graphics gc) {
		if (this.display != null) {
			this.display.advance();
			this.display.render(gc);
		}

	}

	public final void load(DataInputStream is) {
		try {
			if (this.kind == 1) {
				// A missing or inactive target returns before anything is read.
				if (this.target == null || !this.target.active) {
					return;
				}

				int aniId = is.readInt();
				this.display = new AnimatedEffect(this.target, aniId, false);
				// If indexOfPending reports a slot, this effect overwrites it; otherwise it is
				// appended.
				int ix = TargetManager.indexOfPending(this);
				if (ix >= 0) {
					TargetManager.pendingObjects.setElementAt(this, ix);
				} else {
					TargetManager.pendingObjects.addElement(this);
				}

				this.target.effect = this;
			} else if (this.kind == 0) {
				int aniId = is.readInt();
				int cx = is.readInt();
				int cy = is.readInt();
				this.display = new AnimatedEffect(cx, cy, aniId, false);
				this.cellX = TileMap.screenToTileRow(this.display.posX, this.display.posY);
				this.cellY = TileMap.screenToTileCol(this.display.posX, this.display.posY);
				int ix = TargetManager.indexOfPending(this);
				if (ix >= 0) {
					TargetManager.pendingObjects.setElementAt(this, ix);
				} else {
					TargetManager.pendingObjects.addElement(this);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
