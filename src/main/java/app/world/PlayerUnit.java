/*
 * Turns keys and taps into actions for a player-side unit. update reads direction, slot and action
 * keys according to its status and mode, then routes them to walkStep for single steps,
 * handleAction or handleMenuAction for skill-bar entries, interactOrAttack for targeting and
 * attacks, and openLeftMenu for menus of friendly targets. Attack intent carries across frames in
 * attackPending, walkingToTarget and nextActionTime. A cast starts in a slot handler and is
 * finished by update once status 100 has lasted castDuration. load places the unit, registers it
 * with TargetManager and creates the trail used by interactOrAttack and setTrailLength.
 */
package app.world;

import app.download.GameResources;
import app.download.MainCanvas;
import app.ui.Graphics;
import game.EffectPool;
import game.sync.TileMap;
import java.io.DataInputStream;
import java.io.IOException;
import ui.BaseGameCanvas;
import ui.Config;
import ui.UiPainter;

/**
 * The unit the player controls or watches. update reads keys only in auto mode, or while the
 * hero's status is 11, and always finishes with the Actor update.
 */
public final class PlayerUnit extends Actor {

   /**
    * Milliseconds added to frameTime after an attack is sent. interactOrAttack will not send
    * another attack until frameTime passes that mark.
    */
   public static short ATTACK_DELAY = 3000;
   
   public static byte DEFAULT_RANGE = 30;
   

   /**
    * Sets how many icons TrailFollower.draw paints in a row above the trail; it needs the trail
    * that load creates.
    */
   public final void setTrailLength(byte len)
   {
      this.trail.trailLength = len;
   }


   /**
    * Created at the end of load, so it is null on a unit whose load returned early.
    */
   TrailFollower trail;
   /**
    * Y of the most recent tap, or -1 after reset; onIdle compares it against the bottom strip of
    * the screen.
    */
   public int lastTouchY;
   /**
    * Last cell sent in the once-per-second position report; lastMapX holds cellY and lastMapY
    * holds cellX, the same pairing load seeds them with.
    */
   private short lastMapX;
   private short lastMapY;
   /**
    * Direction from the last read of the turn keys, 0 to 3, or -1 when none was pressed.
    */
   private byte pathDir;

   /**
    * Copied in load from the previously controlled unit with the same id. It picks the update
    * branch and chooses between handleAction and handleMenuAction for taps.
    */
   boolean autoMode;

   boolean selected;
 
   /**
    * Offset of the last walkStep, added to both the pixel and the tile coordinates; both are 0
    * when no candidate move was passable.
    */
   private int stepDx;
   private int stepDy;

   /**
    * Frame time after which interactOrAttack may send the next attack.
    */
   private long nextActionTime;

   /**
    * attackPending keeps update calling interactOrAttack each frame. walkingToTarget marks a walk
    * toward an out-of-range target. Every other action clears both.
    */
   public boolean attackPending;
   public boolean walkingToTarget;
   /**
    * Set once load has chosen lookCodes and nameY from the record.
    */
   boolean nameSet;

   /**
    * Time of the last position report, also set at the start of load so the first report waits at
    * least a second.
    */
   private long lastStatusTime = 0L;


   public PlayerUnit() {
      // State 3 is one of the two states for which openLeftMenu loads a menu when another unit has
      // this one selected.
      this.state = 3;
   }


   // Returns the first pressed key code minus the given base, or -1 when none is pressed.
   private static byte pressedKeyCode(byte[] codes, byte base)
   {
      // Array order sets priority when several keys are held. For example, codes {12, 11} with
      // base 10 and both down give 2. The result is cast to byte.
      for (int i = 0; i < codes.length; i++)
      {
         if (MainCanvas.self.isKeyDown(codes[i]))
         {
            return (byte)(codes[i] - base);
         }
      }
      return -1;
   }


   private boolean openLeftMenu()
   {
      // The path reset and key clearing happen even when the method then returns false, so any
      // caller loses its queued path and keys.
      this.resetPath();
      MainCanvas.self.clearKeys();

      if (TargetManager.selected == null || TargetManager.selected == this)
      {
         return false;
      }

      // faceTarget runs before the hostility check, so the target is faced even when no menu follows.
      Actor.faceTarget(this, TargetManager.selected);

      // Only a non-hostile target is handled here, and true tells callers the key or tap has been used.
      // State 2 just clears the attack flags; states 0 and 3 open a side menu.
      if (!TargetManager.selected.hostile)
      {
         if (TargetManager.selected.state == 2)
         {
            this.attackPending = false;
            this.walkingToTarget = false;
            return true;
         }

         // For a state other than 0 or 3 the text stays empty and is still passed through the
         // replacement and loaded.
         String menuXml = "";

         if (TargetManager.selected.state == 0)
         {
            menuXml = GameResources.readTextFile("/xml/leftMenu4.xml");
         }
         else if (TargetManager.selected.state == 3)
         {
            menuXml = GameResources.readTextFile("/xml/leftMenu5.xml");
         }

         // $id becomes the target's objectId, which is the id read first in load and looked up by
         // TargetManager.findById.
         String processedXml =
            UiPainter.replaceAll(
               menuXml,
               "$id",
               Long.toString(TargetManager.selected.objectId));

         MainCanvas.self.loadStreamForm(
            UiPainter.toUtf8Stream(processedXml));

         this.attackPending = false;
         this.walkingToTarget = false;
         return true;
      }

      return false;
   }


   /**
    * Interact-or-attack entry point. A nearby NPC comes first. If this unit is itself selected,
    * the selection moves on. A non-hostile target is handed to openLeftMenu. Only a hostile target
    * reaches the attack.
    */
   private void interactOrAttack()
   {
      // The returned instance is not used; tryEnterNearbyNpc is called statically.
      HeroPlayer.getInstance();
      
      if (HeroPlayer.tryEnterNearbyNpc(this))
         return;
         
      if (this == TargetManager.selected)
      {
         TargetManager.selectNextTarget(false);
         return;
      }
 
      if (openLeftMenu())
         return;

      // The trail animation is set before the target checks, so it changes even when no attack
      // follows.
      trail.setAnimation((byte) 2);

      Actor target = TargetManager.selected;
      // Cooldown check. After an attack at frameTime 10000, nextActionTime is 13000, and calls
      // return until frameTime exceeds 13000.
      if (target == null || target == this || !target.hostile || nextActionTime >= BaseGameCanvas.frameTime)
         return;

      HeroPlayer.getInstance();
      // In range, the attack is sent and attackPending is set, so update calls this again each
      // frame and attacks repeat every ATTACK_DELAY. Out of range, the unit walks to the target's
      // tile with walkingToTarget set instead.
      if (TargetManager.isWithinRange(target, HeroPlayer.baseRange))
      {
         Actor.faceTarget(this, TargetManager.selected);
         MainCanvas.socket.sendAction(352321538, null);
         nextActionTime = BaseGameCanvas.frameTime + ATTACK_DELAY;
         
         EffectPool.addEffect(TargetManager.selected, 75);
         
         this.attackPending = true;
         this.walkingToTarget = false;
      }
      else
      {
         this.attackPending = false;
         this.walkingToTarget = true;
         setTargetCell(
            TargetManager.selected.cellY,
            TargetManager.selected.cellX,
            true);
      }
   }


   /**
    * Moves the unit one step in direction 0 to 3 if any candidate offset from
    * HeroPlayer.moveDirections is passable. It cancels attack intent and resets the target cell to
    * the cell it ends on, so no destination remains.
    */
   private void walkStep(byte dir)
   {
      this.attackPending = false;
      this.walkingToTarget = false;

      setFacing(dir);
      setAnimation((byte) 9);

      boolean assigned = false;
      int directionIndex = dir;

      // Full steps first, then a half vertical step.
      for (int i = 0; i < 3; i++)
      {
         // With moveSteps {8, 4} and a candidate {0, -1}, the first pass tests (0, -8). If all
         // three candidates fail, the second pass tests (0, -4).
         if (TileMap.canMoveTo(
            pixelX + HeroPlayer.moveDirections[directionIndex][i][0] * moveSteps[0],
            pixelY + HeroPlayer.moveDirections[directionIndex][i][1] * moveSteps[0],
            cellX,
            cellY))
         {
            stepDx = HeroPlayer.moveDirections[directionIndex][i][0] * moveSteps[0];
            stepDy = HeroPlayer.moveDirections[directionIndex][i][1] * moveSteps[0];
            assigned = true;
            break;
         }
      }

      if (!assigned)
      {
         for (int i = 0; i < 3; i++)
         {
            if (TileMap.canMoveTo(
               pixelX + HeroPlayer.moveDirections[directionIndex][i][0] * moveSteps[0],
               pixelY + HeroPlayer.moveDirections[directionIndex][i][1] * moveSteps[1],
               cellX,
               cellY))
            {
               stepDx = HeroPlayer.moveDirections[directionIndex][i][0] * moveSteps[0];
               stepDy = HeroPlayer.moveDirections[directionIndex][i][1] * moveSteps[1];
               assigned = true;
               break;
            }
         }
      }

      if (!assigned)
      {
         stepDx = 0;
         stepDy = 0;
      }

      pixelX += stepDx;
      pixelY += stepDy;
      tileX += stepDx;
      tileY += stepDy;
      // The cell is recomputed from the new pixel position, and the target cell is set to match so
      // that path following has nothing left to do.
      cellX = TileMap.screenToTileRow(pixelX, pixelY);
      cellY = TileMap.screenToTileCol(pixelX, pixelY);
      targetY = cellY;
      targetX = cellX;
   }

   /**
    * Runs the skill-bar entry in the current tab and slot; the entry's segment 0 gives the type
    * and segment 1 the id. Type "2" ids are built-in commands, and type "1" entries are checked by
    * checkActionAvailable and then cast. Cases that return skip the final clearKeys, so their key
    * stays down for the next frame. A non-numeric type "2" id makes Short.parseShort throw
    * NumberFormatException.
    */
   private void handleAction(byte slotIndex)
   {
      String configEntry = HeroPlayer.getInstance().skillBarSlots[HeroPlayer.getInstance().currentSkillTab][slotIndex];
      String entryType = UiPainter.getSegment(configEntry, 0);
      String entryId = UiPainter.getSegment(configEntry, 1);

      if (entryType.equals("2"))
      {
         int actionCode = Short.parseShort(entryId);
         switch (actionCode)
         {
            case 59:
               interactOrAttack();
               return;
            case 65:
            case 66:
            case 67:
            case 68:
               // Ids 65 to 68 map to directions 0 to 3; for example, 67 walks in direction 2.
               walkStep((byte) (actionCode - 65));
               return;
            case 63:
               MainCanvas.self.openWorldMap();
               break;
            case 64:
               MainCanvas.self.setBusy(false);
               MainCanvas.socket.sendAction(201326595, null);
               break;
            case 58:
               // Cycles through 0, 1 and 2; for example, viewMode 2 gives 0.
               HeroPlayer.viewMode = (byte) ((viewMode + 1) % 3);
               stateIdle = 0;
               MainCanvas.addChatMessage(
                  GameResources.optionLabels[1][viewMode],
                  4);
               return;
            case 73:
               MainCanvas.self.setBusy(false);
               MainCanvas.socket.sendAction(352321536, null);
               break;
            default:
               return;
         }
      }
      else if (entryType.equals("1"))
      {
         if (!this.checkActionAvailable(slotIndex))
         {
            return;
         }

         // A zero castDuration fires the slot at once. Otherwise the slot and start time are
         // stored and status 100 is set, and update activates the slot once the duration has
         // passed.
         if (HeroPlayer.getInstance().castDuration == 0L)
         {
            MainCanvas.socket.sendAction(117440516, null);
            HeroPlayer.getInstance().activateSlot(
               HeroPlayer.getInstance().currentSkillTab,
               slotIndex);
            HeroPlayer.getInstance().endCastState();
         }
         else
         {
            HeroPlayer.getInstance().castSlotRow = HeroPlayer.getInstance().currentSkillTab;
            HeroPlayer.getInstance().castSlotCol = slotIndex;
            HeroPlayer.getInstance().castStartTime = MainCanvas.frameTime;
            this.setStatus((byte) 100);
            MainCanvas.socket.sendAction(117440516, null);
         }
      }
      else
      {
         return;
      }

      MainCanvas.self.clearKeys();
   }

   /**
    * Runs the gates in order: type "1" entry, known item with positive frameCount, cooldown
    * expired, idle animation, level, target fit, slot requirements. Any failure returns false with
    * no state changed. On success it writes the cast duration and target filters that handleAction
    * and update read next. targetEnemyType is not written here.
    */
   private boolean checkActionAvailable(byte slotIndex)
   {
      String configEntry =
         HeroPlayer.getInstance().skillBarSlots[HeroPlayer.getInstance().currentSkillTab][slotIndex];
      String entryType = UiPainter.getSegment(configEntry, 0);
      String entryId = UiPainter.getSegment(configEntry, 1);

      if (!entryType.equals("1"))
      {
         return false;
      }

      ItemDef itemDef = HeroPlayer.findItem(entryId);
      if (itemDef == null || itemDef.frameCount <= 0)
      {
         return false;
      }

      // A ready time later than the current frame means the slot is still cooling down; a ready
      // time equal to frameTime passes.
      if (HeroPlayer.getInstance().skillReadyTimes[HeroPlayer.getInstance().currentSkillTab][slotIndex] > BaseGameCanvas.frameTime)
      {
         return false;
      }

      // requiredIdleAnim of -1 accepts any idleAnim.
      if (itemDef.requiredIdleAnim != -1 && idleAnim != itemDef.requiredIdleAnim)
      {
         return false;
      }

      // The hero level must reach the item's gridIndex value; for example, level 4 against
      // gridIndex 5 is rejected.
      if (HeroPlayer.getInstance().level < itemDef.gridIndex())
      {
         return false;
      }

      HeroPlayer.getInstance();
      if (!HeroPlayer.canActOnTarget(
         itemDef.kind, itemDef.targetHostility, itemDef.enemyType))
      {
         return false;
      }

      if (!HeroPlayer.getInstance().meetsRequirements(itemDef.slot))
      {
         return false;
      }

      // castSeconds is the cast time; 3 becomes 3000 ms.
      HeroPlayer.getInstance().castDuration = itemDef.castSeconds * 1000;
      HeroPlayer.getInstance().targetType = itemDef.kind;
      HeroPlayer.getInstance().targetHostility = itemDef.targetHostility;
      return true;
   }

   /**
    * Like handleAction, with a reduced command set and no walking or attacking. update uses it
    * while the hero's status is 11, and onTouch uses it outside auto mode.
    */
   private void handleMenuAction(byte slotIndex)
   {
      String configEntry = HeroPlayer.getInstance().skillBarSlots[HeroPlayer.getInstance().currentSkillTab][slotIndex];
      String entryType = UiPainter.getSegment(configEntry, 0);
      String entryId = UiPainter.getSegment(configEntry, 1);

      if (entryType.equals("2"))
      {
         switch (Short.parseShort(entryId))
         {
            case 73:
               MainCanvas.self.setBusy(false);
               MainCanvas.socket.sendAction(352321536, null);
               MainCanvas.self.clearKeys();
               return;
            case 58:
               HeroPlayer.viewMode = (byte) ((viewMode + 1) % 3);
               stateIdle = 0;
               MainCanvas.addChatMessage(
                  GameResources.optionLabels[1][viewMode],
                  4);
               return;
            case 63:
               MainCanvas.self.openWorldMap();
               break;
            default:
               return;
         }
      }
      else if (entryType.equals("1"))
      {
         if (!this.checkActionAvailable(slotIndex))
         {
            return;
         }

         if (HeroPlayer.getInstance().castDuration == 0L)
         {
            MainCanvas.socket.sendAction(117440516, null);
            HeroPlayer.getInstance().activateSlot(
               HeroPlayer.getInstance().currentSkillTab,
               slotIndex);
            HeroPlayer.getInstance().endCastState();
         }
         else
         {
            HeroPlayer.getInstance().castSlotRow = HeroPlayer.getInstance().currentSkillTab;
            HeroPlayer.getInstance().castSlotCol = slotIndex;
            HeroPlayer.getInstance().castStartTime = MainCanvas.frameTime;
            this.setStatus((byte) 100);
            MainCanvas.socket.sendAction(117440516, null);
         }
      }
      else
      {
         return;
      }

      MainCanvas.self.clearKeys();
   }

   /**
    * True only when active and status is not 2 through 6, for example 0, 1, 7 or 100. Key and
    * touch input is read only then.
    */
   private boolean acceptsInput()
   {
      return this.active
         && this.status != 3
         && this.status != 4
         && this.status != 5
         && this.status != 6
         && this.status != 2;
   }


   @Override
   public final void update()
   {
      // In auto mode the unit takes full control input. The status-11 branch accepts only slots,
      // target cycling and leaving self-selection.
      if (this.autoMode)
      {
         switch (this.status)
         {
            // In auto mode, any status not listed here drops the current path.
            default:
               this.resetPath();
               break;
            case 100:
               // Finishes a cast whose duration has elapsed. For example, a start at 10000 with
               // castDuration 3000 activates the slot on the first frame at or after 13000 and
               // returns status to 0.
               if (MainCanvas.frameTime - HeroPlayer.getInstance().castStartTime
                  >= HeroPlayer.getInstance().castDuration)
               {
                  HeroPlayer.getInstance().activateSlot(
                     HeroPlayer.getInstance().castSlotRow,
                     HeroPlayer.getInstance().castSlotCol);
                  this.setStatus((byte) 0);
               }

               // Any input during a cast ends it first. Direction keys walk, key 14 attacks, key
               // 16 cycles targets, and a slot key starts that slot's action.
               this.pathDir = pressedKeyCode(HeroPlayer.turnKeys, (byte) 10);
               if (this.pathDir != -1)
               {
                  walkStep(this.pathDir);
                  HeroPlayer.getInstance().endCastState();
               }
               else if (MainCanvas.self.isKeyDown((byte) 14))
               {
                  interactOrAttack();
                  HeroPlayer.getInstance().endCastState();
               }
               else if (MainCanvas.self.isKeyDown((byte) 16))
               {
                  TargetManager.cycleTarget();
                  HeroPlayer.getInstance().endCastState();
               }
               else
               {
                  byte slotIndex = pressedKeyCode(HeroPlayer.slotKeys, (byte) 1);
                  if (slotIndex != -1)
                  {
                     HeroPlayer.getInstance().endCastState();
                     this.handleAction(slotIndex);
                  }
               }

               // The cast is also dropped when the target is lost or no longer fits the stored
               // target type, hostility and enemy type.
               if (TargetManager.selected != null)
               {
                  HeroPlayer.getInstance();
                  if (!HeroPlayer.canActOnTarget(
                     HeroPlayer.getInstance().targetType,
                     HeroPlayer.getInstance().targetHostility,
                     HeroPlayer.getInstance().targetEnemyType))
                  {
                     HeroPlayer.getInstance().endCastState();
                  }
               }
               else
               {
                  HeroPlayer.getInstance().endCastState();
               }

               this.resetPath();
               break;
            case 0:
            case 1:
            case 7:
            case 8:
            case 10:
            case 17:
               // Position reports are throttled. For example, at frameTime 5000 with
               // lastStatusTime 4200 nothing is sent, even if the cell has changed; the cell must
               // also differ from the last report.
               if (BaseGameCanvas.frameTime - this.lastStatusTime >= 1000L
                  && (this.lastMapX != this.cellY || this.lastMapY != this.cellX))
               {
                  this.lastMapX = this.cellY;
                  this.lastMapY = this.cellX;
                  MainCanvas.socket.sendAction(352321537, null);
                  this.lastStatusTime = BaseGameCanvas.frameTime;
               }

               if (MainCanvas.self.getActiveForm() == null
                  && MainCanvas.self.isInteractive()
                  && this.active
                  && this.acceptsInput())
               {
                  // Keys are tried in a fixed priority: direction, skill slot, 14, 16, 17, then 0.
                  // Only the first one found acts this frame.
                  this.pathDir = pressedKeyCode(HeroPlayer.turnKeys, (byte) 10);
                  if (this.pathDir != -1)
                  {
                     walkStep(this.pathDir);
                  }
                  else
                  {
                     HeroPlayer.getInstance().currentSkillSlot =
                        pressedKeyCode(HeroPlayer.slotKeys, (byte) 1);
                     if (HeroPlayer.getInstance().currentSkillSlot != -1)
                     {
                        this.handleAction(HeroPlayer.getInstance().currentSkillSlot);
                     }
                     else if (MainCanvas.self.isKeyDown((byte) 14))
                     {
                        interactOrAttack();
                     }
                     else if (MainCanvas.self.isKeyDown((byte) 16))
                     {
                        TargetManager.cycleTarget();
                        if (this != TargetManager.selected)
                        {
                           Actor.faceTarget(this, TargetManager.selected);
                        }
                        MainCanvas.self.clearKeys();
                     }
                     else if (MainCanvas.self.isKeyDown((byte) 17))
                     {
                        this.openLeftMenu();
                     }
                     else if (MainCanvas.self.isKeyDown((byte) 0))
                     {
                        HeroPlayer.getInstance().nextSlotRequested = true;
                     }
                  }

                  // Losing the target, or selecting self, clears the attack intent so that
                  // repeated attacks stop.
                  if (TargetManager.selected != null && TargetManager.selected != this)
                  {
                     // Repeats the attack each frame while attackPending is set; the cooldown in
                     // interactOrAttack limits how often it fires.
                     if (this.attackPending)
                     {
                        interactOrAttack();
                     }
                  }
                  else
                  {
                     this.attackPending = false;
                     this.walkingToTarget = false;
                  }
               }

               // Switching screenMode to 1 here means this fires once per door entry; it cannot
               // repeat until something sets screenMode back to 0.
               if (this.action == 9
                  && HeroPlayer.isAtDoorTile(this.cellY, this.cellX)
                  && MainCanvas.screenMode == 0)
               {
                  this.setAnimation((byte) 0);
                  MainCanvas.setScreenMode((byte) 1);
                  MainCanvas.socket.sendAction(352321550, null);
               }
               break;
         }
      }
      else if (HeroPlayer.getInstance().status == 11)
      {
         switch (this.status)
         {
            default:
               break;
            case 100:
               if (MainCanvas.frameTime - HeroPlayer.getInstance().castStartTime
                  >= HeroPlayer.getInstance().castDuration)
               {
                  HeroPlayer.getInstance().activateSlot(
                     HeroPlayer.getInstance().castSlotRow,
                     HeroPlayer.getInstance().castSlotCol);
                  this.setStatus((byte) 0);
               }

               if (MainCanvas.self.isKeyDown((byte) 16))
               {
                  TargetManager.cycleTarget();
                  HeroPlayer.getInstance().endCastState();
               }
               else
               {
                  byte slotIndex = pressedKeyCode(HeroPlayer.slotKeys, (byte) 1);
                  if (slotIndex != -1)
                  {
                     HeroPlayer.getInstance().endCastState();
                     this.handleAction(slotIndex);
                  }
               }

               if (TargetManager.selected != null)
               {
                  HeroPlayer.getInstance();
                  if (!HeroPlayer.canActOnTarget(
                     HeroPlayer.getInstance().targetType,
                     HeroPlayer.getInstance().targetHostility,
                     HeroPlayer.getInstance().targetEnemyType))
                  {
                     HeroPlayer.getInstance().endCastState();
                  }
               }
               else
               {
                  HeroPlayer.getInstance().endCastState();
               }

               this.resetPath();
               break;
            case 0:
            case 1:
            case 7:
            case 8:
            case 10:
            case 17:
               // Input is skipped while a form other than type "sm" is open, or when the canvas is
               // not interactive or the unit is inactive.
               if (MainCanvas.self.getActiveForm() != null
                  && !MainCanvas.self.getActiveForm().type.equals("sm")
                  || !MainCanvas.self.isInteractive() || !this.active)
               {
                  break;
               }

               HeroPlayer.getInstance().currentSkillSlot =
                  pressedKeyCode(HeroPlayer.slotKeys, (byte) 1);
               if (HeroPlayer.getInstance().currentSkillSlot != -1)
               {
                  this.handleMenuAction(HeroPlayer.getInstance().currentSkillSlot);
               }
               else if (MainCanvas.self.isKeyDown((byte) 0))
               {
                  HeroPlayer.getInstance().nextSlotRequested = true;
               }
               else if (MainCanvas.self.isKeyDown((byte) 16))
               {
                  TargetManager.cycleTarget();
                  if (this != TargetManager.selected)
                  {
                     Actor.faceTarget(this, TargetManager.selected);
                  }
                  MainCanvas.self.clearKeys();
               }
               else if (MainCanvas.self.isKeyDown((byte) 14))
               {
                  // Key 14 only moves the selection off this unit; it never attacks in this
                  // branch.
                  if (this == TargetManager.selected)
                  {
                     TargetManager.selectNextTarget(false);
                  }
                  MainCanvas.self.clearKeys();
               }
               break;
         }
      }

      super.update();
   }


   @Override
   public final void draw(Graphics g)
   {
      // While casting, a progress arc 64 by 40 is drawn centered horizontally and 20 pixels up,
      // starting at 180 degrees. With castDuration 3000 the factor is 380000 / 3000 = 126 in
      // integer division. At 1500 ms elapsed the sweep is 1500 * 126 / 1000 = 189 degrees,
      // reaching 378 at the end.
      int px = this.x();
      int py = this.y();

      if (this.status == 100)
      {
         g.setColor(71, 153, 243);
         py -= 20;
         g.fillArc(
            px - 32,
            py,
            64,
            40,
            180,
            (int) (
               (MainCanvas.frameTime - HeroPlayer.getInstance().castStartTime)
                  * (380000L / (long) HeroPlayer.getInstance().castDuration)
                  / 1000L));
      }

      super.draw(g);
   }


   /**
    * Field order must match the record in the stream: id, two position ints, hostile, kind, group,
    * name, an unused short, maxHp, hp, attack, defense, step size, then name codes.
    */
   @Override
   public final void load(DataInputStream in)
   {
      try
      {
         // Stream order is id, then two position ints, then the fields below; the reads must stay
         // in this order. An IOException ends loading without notice and leaves the fields read so
         // far.
         lastStatusTime = BaseGameCanvas.frameTime;
         this.objectId = in.readLong();
         this.spriteId = 1002;

         // A known id stops loading before the rest of the record is read, so this object is not
         // registered and gets no trail.
         if (TargetManager.findById(this.objectId) != null)
         {
            return;
         }

         // The new object replaces the currently controlled unit with the same id and keeps its
         // autoMode.
         if (MainCanvas.self.controlledUnit != null
            && MainCanvas.self.controlledUnit.objectId == this.objectId)
         {
            this.autoMode = MainCanvas.self.controlledUnit.autoMode;
            MainCanvas.self.setCurrentPlayer(this);
         }

         // Mode 0 sends pixel coordinates directly. Mode 1 sends tile coordinates, which are
         // converted to pixels with screenX and screenY.
         if (TileMap.mode == 0)
         {
            this.pixelX = in.readInt();
            this.pixelY = in.readInt();
         }
         else if (TileMap.mode == 1)
         {
            this.tileX = in.readInt();
            this.tileY = in.readInt();
            this.pixelX = this.screenX(this.tileX);
            this.pixelY = this.screenY(this.tileY);
         }

         this.hostile = in.readByte() == 1;
         this.side = in.readByte();
         this.typeId = in.readShort();
         this.name = in.readUTF();
         in.readShort();
         this.maxHp = in.readInt();
         this.hp = in.readInt();
         this.attack = in.readInt();
         this.defense = in.readInt();
         this.moveSteps[0] = in.readByte();
         // The half step is the byte shifted right once; for example, 8 gives 4 and 7 gives 3.
         // walkStep uses it as its fallback vertical step.
         this.moveSteps[1] = (byte) (this.moveSteps[0] >> 1);
         // The cell, the previous cell, the target cell and the last reported cell all start
         // equal, so there is no path to follow, no tile to release and no position report until
         // the unit moves.
         this.cellX = TileMap.screenToTileRow(this.pixelX, this.pixelY);
         this.lastMapY = this.cellX;
         this.prevRow = this.cellX;
         this.targetX = this.cellX;
         this.cellY = TileMap.screenToTileCol(this.pixelX, this.pixelY);
         this.lastMapX = this.cellY;
         this.prevCol = this.cellY;
         this.targetY = this.cellY;
         TargetManager.add(this);
         this.setFacing((byte) 1);

         this.loadTables();
         if (this.spriteId == 1002)
         {
            String nameCodesText = in.readUTF();
            // An empty code string copies the hero's look codes and places the name from the
            // sprite height plus a text line. Otherwise the codes are parsed and the name sits at
            // a fixed 65.
            if (nameCodesText == null || nameCodesText.equals(""))
            {
               this.lookCodes = HeroPlayer.getInstance().lookCodes;
               this.nameY = (short) (this.spriteHeight(0, this.lookCodes) + Config.lineHeight);
            }
            else
            {
               this.lookCodes = GameResources.parseCodes(nameCodesText);
               this.nameY = 65;
            }
            this.nameSet = true;
         }

         this.setAnimation((byte) 0);
         // The tile is marked occupied before the trail is created, and the trail then marks its
         // own tile.
         TileMap.setTileOccupied(this.cellX, this.cellY, true);
         this.trail = new TrailFollower(this);
      }
      catch (IOException ex)
      {
      }
   }

   @Override
   public final void reset()
   {
      // -1 keeps onIdle from firing until a new tap arrives.
      this.lastTouchY = -1;
   }

   @Override
   public final void onIdle(int holdFrames)
   {
      // Only a tap in the bottom 35 pixels can request the next slot, and only when holdFrames
      // exceeds that tap's y by more than 6.
      if (this.lastTouchY <= MainCanvas.screenHeight - 35)
      {
         return;
      }

      if (holdFrames - this.lastTouchY > 6)
      {
         HeroPlayer.getInstance().nextSlotRequested = true;
      }
   }


   @Override
   public final void onTouch(int x, int y)
   {
      // Screen-space taps: on-screen buttons first, then the map.
      this.lastTouchY = y;
      if (MainCanvas.self.getActiveForm() != null
         || !MainCanvas.self.isInteractive()
         || !this.active
         || !this.acceptsInput())
      {
         return;
      }


      // Buttons are circles of radius 20 placed relative to the bottom-right corner, and the first
      // hit wins. For example, a position {40, 40} on a 240 by 320 screen is centered at (200,
      // 280), and a tap at (210, 285) is about 11 pixels away, so it hits.
      if (MainCanvas.self.isInteractive())
      {
         for (int i = 0; i < HeroPlayer.menuButtonPos.length; i++)
         {
            int dx = x - (MainCanvas.screenWidth - HeroPlayer.menuButtonPos[i][0]);
            int dy = y - (MainCanvas.screenHeight - HeroPlayer.menuButtonPos[i][1]);
            if (Math.sqrt(dx * dx + dy * dy) < 20.0)
            {
               HeroPlayer.getInstance().currentSkillSlot = (byte) i;
               if (this.autoMode)
               {
                  this.handleAction(HeroPlayer.getInstance().currentSkillSlot);
               }
               else
               {
                  this.handleMenuAction(HeroPlayer.getInstance().currentSkillSlot);
               }
               return;
            }
         }

         for (int i = 0; i < HeroPlayer.sideButtonPos.length; i++)
         {
            int dx = x - (MainCanvas.screenWidth - HeroPlayer.sideButtonPos[i][0]);
            int dy = y - (MainCanvas.screenHeight - HeroPlayer.sideButtonPos[i][1]);
            if (Math.sqrt(dx * dx + dy * dy) < 20.0)
            {
               // Side buttons 0 to 4 each run their own command; an index past 4 consumes the tap
               // with no action.
               if (i == 0)
               {
                  MainCanvas.self.setBusy(false);
                  MainCanvas.self.sendInputChoice("r:E000000:root");
               }
               else if (i == 1)
               {
                  MainCanvas.self.setBusy(false);
                  MainCanvas.socket.sendAction(100663296, null);
                  if (HeroPlayer.getInstance().stallTaskPending)
                  {
                     MainCanvas.socket.sendAction(100663297, "0:0");
                     HeroPlayer.getInstance().stallTaskPending = false;
                  }
                  MainCanvas.self.clearKeys();
               }
               else if (i == 2)
               {
                  MainCanvas.self.setBusy(false);
                  MainCanvas.self.sendInputChoice("r:07000007");
               }
               else if (i == 3)
               {
                  MainCanvas.self.setBusy(false);
                  MainCanvas.socket.sendAction(50331658, null);
                  MainCanvas.self.privateMessageAlert = false;
               }
               else if (i == 4)
               {
                  HeroPlayer.getInstance().nextSlotRequested = true;
               }

               return;
            }
         }
      }

      // Taps on the map area, outside the on-screen controls.
      if (y <= TileMap.viewHeight - 5
         && (x <= MainCanvas.screenWidth - 150
            || y <= MainCanvas.screenHeight - 150)
         && x < MainCanvas.screenWidth - 70
         && (x >= 110 || y <= MainCanvas.screenHeight - 150))
      {
         if (!MainCanvas.isTapOnJoystick())
         {
            if (this.autoMode)
            {
               this.attackPending = false;
               this.walkingToTarget = false;
               // pickTile packs the map y in the high 16 bits and the map x in the low 16 bits.
               int packedCell = TileMap.pickTile(
                  TileMap.viewX + x,
                  TileMap.viewY + y);
               short mapY = (short) (packedCell >> 16);
               short mapX = (short) (packedCell & 65535);
               GameObject other = TargetManager.findAt(mapX, mapY);

               if (other == null)
               {
                  this.setTargetCell(mapX, mapY, true);
                  EffectPool.addEffect(
                     TileMap.viewX + x,
                     TileMap.viewY + y,
                     102);
               }
               else if (other == TargetManager.selected)
               {
                  // A tap on the current target first tries its menu. For a hostile target it
                  // attacks when slot requirement 2 is met, and otherwise walks to the cell two
                  // columns and one row off the tapped one.
                  if (!this.openLeftMenu())
                  {
                     if (HeroPlayer.getInstance().meetsRequirements((byte) 2))
                     {
                        interactOrAttack();
                     }
                     else
                     {
                        this.setTargetCell(
                           (short) (mapX + 2),
                           (short) (mapY + 1),
                           true);
                     }
                  }
               }
               else if (other.state != 1
                  && TargetManager.isWithinRange((Actor) other, TargetManager.range))
               {
                  TargetManager.setTarget((Actor) other, true);
                  Actor.faceTarget(this, (Actor) other);
               }

               return;
            }

            // Outside auto mode a tap only changes the selection to an in-range object whose state
            // is not 1; it never moves the unit.
            this.attackPending = false;
            this.walkingToTarget = false;
            int packedCell = TileMap.pickTile(
               TileMap.viewX + x,
               TileMap.viewY + y);
            GameObject other = TargetManager.findAt(
               (short) (packedCell & 65535),
               (short) (packedCell >> 16));
            if (other != null
               && other != TargetManager.selected
               && other.state != 1
               && TargetManager.isWithinRange((Actor) other, TargetManager.range))
            {
               TargetManager.setTarget((Actor) other, true);
            }
         }
      }
   }
}
