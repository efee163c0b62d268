/*
 * Draws a companion that trails its owner by replaying the owner's recent positions from a
 * four-entry queue. The constructor seeds the queue along the owner's facing, update takes its
 * position from the oldest entry and queues the owner's current position whenever it changes, and
 * draw adds a row of icons above it. The follower shares the owner's moveSteps array, is added to
 * TargetManager, and marks its own tile occupied.
 */
package app.world;

import app.download.MainCanvas;
import app.ui.Graphics;
import game.sync.TileMap;

public final class TrailFollower extends Actor {

   /**
    * Rows hold x, y and facing; index 0 is the oldest point and index 3 the newest.
    */
   short[][] trailPoints = new short[4][3];

   /**
    * Number of icons draw paints; PlayerUnit.setTrailLength sets it.
    */
   byte trailLength;

   PlayerUnit owner;
   
   public TrailFollower(PlayerUnit unit) {
      this.trailLength = 1;
    
      this.owner = unit;
      this.spriteId = 73;

      if (MainCanvas.jadVersion == 0) {
         this.spriteId = 8;
      }

      this.state = 10;
      // The seeding runs before moveSteps is replaced by the owner's array, so it uses this
      // object's own values. With a step of 4 and facing 0, index 0 ends at y+12 and index 3 at
      // the owner's y. A facing outside 0 to 3 leaves every point at zero.
      if (unit.facing == 0) {
         for (int i = 3; i >= 0; --i) {
            this.pushTrailPoint(unit.pixelX, unit.pixelY + this.moveSteps[1] * i, 0);
         }
      }

      if (unit.facing == 1) {
         for (int i = 3; i >= 0; --i) {
            this.pushTrailPoint(unit.pixelX, unit.pixelY - this.moveSteps[1] * i, 1);
         }
      }

      if (unit.facing == 2) {
         for (int i = 3; i >= 0; --i) {
            this.pushTrailPoint(unit.pixelX + this.moveSteps[0] * i, unit.pixelY, 2);
         }
      }

      if (unit.facing == 3) {
         for (int i = 3; i >= 0; --i) {
            this.pushTrailPoint(unit.pixelX - this.moveSteps[0] * i, unit.pixelY, 3);
         }
      }

      this.moveTo(this.trailPoints[0][0], this.trailPoints[0][1]);
      this.cellX = TileMap.screenToTileRow(this.trailPoints[0][0], this.trailPoints[0][1]);
      this.targetX = this.cellX;
      this.prevRow = this.cellX;
      this.cellY = TileMap.screenToTileCol(this.trailPoints[0][0], this.trailPoints[0][1]);
      this.targetY = this.cellY;
      this.prevCol = this.cellY;
      this.setFacing(unit.facing);
      this.moveSteps = unit.moveSteps;
      TargetManager.add(this);
      TileMap.setTileOccupied(this.cellX, this.cellY, true);
      this.nameY = (short) (this.frameWidth((int) ((short[]) this.motionListFor(this.spriteId).elementAt(((short[]) this.sortLists.elementAt(this.spriteId))[0]))[0], this.spriteId) + ui.Config.lineHeight);
   }

   private void pushTrailPoint(int x, int y, int dir) {
      // Each point moves one place toward index 0 (3 to 2, 2 to 1, 1 to 0).
      for (int i = 0; i < 3; ++i) {
         this.trailPoints[i][0] = this.trailPoints[i + 1][0];
         this.trailPoints[i][1] = this.trailPoints[i + 1][1];
         this.trailPoints[i][2] = this.trailPoints[i + 1][2];
      }

      // The new point goes to index 3.
      this.trailPoints[3][0] = (short) x;
      this.trailPoints[3][1] = (short) y;
      this.trailPoints[3][2] = (short) dir;
   }


   @Override
   public final void update() {
      this.pixelX = this.trailPoints[0][0];
      this.pixelY = this.trailPoints[0][1];
      this.setFacing((byte) this.trailPoints[0][2]);
      int ownerX = this.owner.pixelX;
      int ownerY = this.owner.pixelY;

      // Nothing is queued while the owner stands still, so the follower stops on the oldest point
      // and stays behind the owner.
      if (this.trailPoints[3][0] != ownerX || this.trailPoints[3][1] != ownerY) {
         this.pushTrailPoint(ownerX, ownerY, this.owner.facing);
      }

      if (this.action == 1) {
         this.moveAlongPath((byte) 0);
      }

      this.setCell(TileMap.screenToTileCol(this.pixelX, this.pixelY), TileMap.screenToTileRow(this.pixelX, this.pixelY));
      // The previous tile is released only when the tile changes; the current one is marked
      // occupied again every frame.
      if (this.cellX != this.prevRow || this.cellY != this.prevCol) {
         TileMap.setTileOccupied(this.prevRow, this.prevCol, false);
         this.prevRow = this.cellX;
         this.prevCol = this.cellY;
         // prevRow and prevCol already equal the new cell here, so the height read below is the
         // new tile's height.
         byte d1 = TileMap.getTileHeight(this.cellX, this.cellY);
         if (this.drawnHeight <= d1) {
            this.drawnHeight = TileMap.getTileHeight(this.prevRow, this.prevCol);
         }
      }

      this.advanceFrame();
      TileMap.setTileOccupied(this.cellX, this.cellY, true);
   }

   @Override
   public final void draw(Graphics g) {
      super.draw(g);
      int iconBase = 16;
      // Owner side 0 uses base 16, and any other side uses 19. The frame cycles through three
      // images; for example, frameCounter 5 on side 0 gives 16 + 840 + 2 = 858.
      if (this.owner.side != 0) {
         iconBase = 19;
      }

      // Icons start 15 pixels left of x and are spaced 7 pixels apart.
      for (int i = 0; i < this.trailLength; i++) {
         MainCanvas.sprites.drawFrame(
           g,
           iconBase + 840 + MainCanvas.frameCounter % 3,
           this.x() - 15 + i * 7,
           this.y() - this.nameY + ui.Config.lineHeight - 1,
           0
         );
      }
   }
}
