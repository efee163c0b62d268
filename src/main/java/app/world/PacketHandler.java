/*
 * Decodes one server message, given as a type code and a raw payload, and applies it to the
 * client's game state. A single static method wraps the payload in a DataInputStream and switches
 * on the code. Each case reads its fields in wire order and writes them into the HeroPlayer
 * singleton, into objects looked up by 64-bit id through TargetManager, into the hero's follower
 * list, or into static state on MainCanvas, TileMap, WorldMap, EffectPool and HeroPlayer. Most
 * per-actor cases read the id, look it up, and read the remaining fields only when the lookup
 * succeeds.
 */
package app.world;

import game.EffectPool;
import game.sync.TileMap;
import game.sync.WorldMap;
import app.download.GameResources;
import app.download.MainCanvas;
import ui.Config;
import ui.MenuElement;
import ui.MenuForm;
import ui.UiPainter;
import ui.XmlWidget;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds no state of its own; everything it changes lives in static fields or singletons of other
 * classes.
 */
public final class PacketHandler {
	
	/**
	 * The leading byte of msgType groups the cases: 0x03 updates the hero, 0x04 world objects,
	 * 0x05 combat, 0x07 skills and items, 0x0A followers, 0x0C monsters, 0x15 the controlled unit,
	 * 0x17 transforms, 0x20 pets, 0x25 timed effects, 0x26 battlefield and map targets, 0x28
	 * paths, and 0x31 heal numbers. An unknown code matches no case and changes nothing. A payload
	 * shorter than a case expects makes DataInputStream throw EOFException, an IOException, to the
	 * caller.
	 */
	public static void handlePacket (int msgType, byte[] data) throws IOException {
		// DataInputStream reads big-endian values, so every field below is decoded in network byte
		// order.
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		switch(msgType) {
		// Full hero record. The hero is installed as the current player before the canvas is
		// marked busy.
		case 0x03001000:
			HeroPlayer.getInstance().load(dis);
			MainCanvas.self.setCurrentPlayer(HeroPlayer.getInstance());
			MainCanvas.self.setBusy(true);
			break;
		case 0x03001001:
			int x = dis.readInt();
			int y = dis.readInt();
			byte flag = 0;
			// The trailing flag byte is optional. If the payload ends after the two coordinates,
			// the read throws and flag keeps its default of 0.
			try {
				flag = dis.readByte();
			} catch (Exception e) {
			}
			if (flag == 0x1) HeroPlayer.getInstance().moveTo(x, y);
			else HeroPlayer.getInstance().moveTo(x, y);
			TileMap.needsRedraw = true;
			break;
		// The hp is read as a short, then two ints for progress value and maximum.
		case 0x03001002:
			HeroPlayer.getInstance().hp = dis.readShort();
			HeroPlayer.getInstance().progressValue = dis.readInt();
			HeroPlayer.getInstance().progressMax = dis.readInt();
			EffectPool.addEffect(HeroPlayer.getInstance(), 99);
			break;
		case 0x03001003:
			// World coordinates arrive as ints but are narrowed to short, keeping only the low 16
			// bits; for example 70000 is stored as 4464.
			HeroPlayer.getInstance().worldX = (short) dis.readInt();
			HeroPlayer.getInstance().worldY = (short) dis.readInt();
			break;
		case 0x03001004:
			HeroPlayer.getInstance().progressValue = dis.readInt();
			break;
		case 0x03001005:
			byte heroState = dis.readByte();
			HeroPlayer.getInstance().setStatus(heroState);
			break;
		case 0x03001006:
			HeroPlayer.getInstance().offsetX = dis.readInt();
			break;
		case 0x03001007:
			HeroPlayer.getInstance().offsetY = dis.readInt();
			break;
		case 0x03001009:
			HeroPlayer.getInstance().baseRange = dis.readByte();
			break;
		case 0x0300100A:
			// The payload holds a count followed by that many pairs of shorts. The steps are
			// appended to whatever route is already queued rather than replacing it. A count of
			// zero or less adds nothing, but awaitingRoute is still cleared.
			int len = dis.readInt();
			for (int i = 0; i < len; i++) {
				short[] step = new short[2];
				step[0] = dis.readShort();
				step[1] = dis.readShort();
				HeroPlayer.getInstance().queuedRoute.addElement(step);
			}
			MainCanvas.awaitingRoute = false;
			break;
		case 0x0300100B:
			// The gray flag is passed through to setTarget unchanged. If the id is not a world
			// object, the follower list is searched, and that result is passed on even when it is
			// null.
			long targetId = dis.readLong();
			boolean gray = dis.readBoolean();
			Actor target = (Actor)TargetManager.findById(targetId);
			if (target != null) {
				TargetManager.setTarget(target, gray);
			} else {
				TargetManager.setTarget(HeroPlayer.getInstance().findFollowerById(targetId), gray);
			}
			break;
		case 0x04001000:
			// The subtype byte picks the object class to build. Only the building case stores
			// anything here. A subtype outside 0 to 3 reads nothing more.
			byte subType = dis.readByte();
			switch(subType) {
			case 0:
				Building building = new Building();
				building.load(dis);
				// A building is only kept by this method when it replaces an existing follower
				// with the same objectId.
				Actor follower = HeroPlayer.getInstance().findFollowerById(building.objectId);
				
				if (follower != null) {
					// The active flag is carried over only when the old follower had it set.
					// Otherwise the building keeps whatever its own load produced.
					if (follower.isActiveFlag) building.isActiveFlag = true;
					building.partyState = follower.partyState;
					// The old entry is removed by id before the building is added in its place.
					HeroPlayer.getInstance().removeFollower(building.objectId);
					HeroPlayer.getInstance().addFollower(building);
				}
				break;
			case 1:
				new Npc().read(dis);
				break;
			case 2:
				Actor monster = new Monster();
				monster.load(dis);
				break;
			case 3:			
				Actor player = new PlayerUnit();
				player.load(dis);
				break;
			}
			break;
		case 0x04001001:
			// Before removal, an Actor is updated, its pet is removed from the world, and any
			// pending effect keyed by its effect's objectId is dropped. Afterwards an object in
			// state 2 goes to the cache and one in state 0 to the secondary cache; those are the
			// two caches that 0x04001010 revives from with zone 2 and zone 0. Objects in any other
			// state are simply dropped.
			long removingId = dis.readLong();
			GameObject removingActor = TargetManager.findById(removingId);
			if (removingActor != null) {
				if (removingActor instanceof Actor) {
					((Actor)removingActor).update();
					if (((Actor)removingActor).pet != null) TargetManager.remove(((Actor)removingActor).pet);
					if (removingActor.effect != null) TargetManager.removePendingEffect(removingActor.effect.objectId);
				}
				TargetManager.remove(removingActor);
				if (removingActor.state == 2) TargetManager.addToCache(removingActor);
				else if (removingActor.state == 0) TargetManager.addToSecondaryCache(removingActor);
			}
			break;
		case 0x04001002:
			long movingId = dis.readLong();
			Actor movingActor = (Actor)TargetManager.findById(movingId);
			if (movingActor != null) {
				// Movement is ignored for actors in state 5 and for state-3 player units in auto
				// mode. Returning here also skips the coordinate reads.
				if ((movingActor.state == 5) || ((movingActor.state == 3) && (((PlayerUnit) movingActor).autoMode))) return;
				// Java evaluates arguments left to right, so the first int is x and the second y.
				// World actors use moveToTile while followers use moveTo.
				movingActor.moveToTile(dis.readInt(), dis.readInt());
			} else {
				Actor follower_1 = HeroPlayer.getInstance().findFollowerById(movingId);
				if (follower_1 != null) follower_1.moveTo(dis.readInt(), dis.readInt());
			}
			break;
		case 0x04001003:
			long hurtId = dis.readLong();
			Actor hurtActor = (Actor)TargetManager.findById(hurtId);
			if (hurtActor != null) {
				// Only world actors get effect 99 on an hp change; a follower's hp is just
				// overwritten.
				hurtActor.hp = dis.readShort();
				EffectPool.addEffect(hurtActor, 99);
			} else {
				Actor follower_2 = HeroPlayer.getInstance().findFollowerById(hurtId);
				if (follower_2 != null) follower_2.hp = dis.readShort();
			}
			break;
		case 0x04001004:
			long warpId = dis.readLong();
			Actor warpActor = (Actor)TargetManager.findById(warpId);
			if (warpActor != null) {
				// The same 16-bit narrowing applies as in 0x03001003.
				warpActor.worldX = (short) dis.readInt();
				warpActor.worldY = (short) dis.readInt();
			} else {
				Actor follower_3 = HeroPlayer.getInstance().findFollowerById(warpId);
				if (follower_3 != null) {
					follower_3.worldX = (short) dis.readInt();
					follower_3.worldY = (short) dis.readInt();
				}
			}
			break;
		case 0x04001005:
			// The id and the state byte are both read before the lookup, so the stream stays
			// aligned whether or not the actor is found.
			Actor stateActor = (Actor)TargetManager.findById(dis.readLong());
			byte stateValue = dis.readByte();
			if (stateActor != null) {
				// A state value of 0 for the hero, while a controlled unit exists, hands control
				// back to the hero, adds effect 101 and requests a map redraw before the state
				// itself is applied.
				if ((stateActor.objectId == HeroPlayer.getInstance().objectId) && (MainCanvas.self.controlledUnit != null) && (stateValue == 0)) {
					MainCanvas.self.setCurrentPlayer(HeroPlayer.getInstance());
					EffectPool.addEffect(HeroPlayer.getInstance(), 101);
					TileMap.needsRedraw = true;
				}
				stateActor.setStatus(stateValue);
			}
			break;
		case 0x04001006:
			Actor actor_1 = (Actor)TargetManager.findById(dis.readLong());
			if (actor_1 != null) actor_1.offsetX = dis.readInt();
			break;
		case 0x04001007:
			Actor actor_2 = (Actor)TargetManager.findById(dis.readLong());
			if (actor_2 != null) actor_2.offsetY = dis.readInt();
			break;
		case 0x04001008:
			Actor actor_3 = (Actor)TargetManager.findById(dis.readLong());
			// Any byte other than exactly 1 clears hostility.
			if (actor_3 != null) actor_3.hostile = (dis.readByte() == 1);
			break;
		case 0x0400100A:
			Monster monster = (Monster)TargetManager.findById(dis.readLong());
			if (monster != null) {
				// The monster's tier is set, and the speech text is wrapped to Monster.speechWidth
				// with the default font. The speech then restarts from timer 0 and is re-measured.
				monster.tier = dis.readByte();
				monster.speechLines = null;
				monster.speechLines = XmlWidget.wrapText(dis.readUTF(), Monster.speechWidth, Config.defaultFont);
				monster.speaking = true;
				monster.speechTimer = 0;
				monster.measureSpeech();
			}
			break;
		case 0x0400100B:
			Actor codesActor = (Actor)TargetManager.findById(dis.readLong());
			if (codesActor != null) {
				// parseCodes may return null, which the guard below checks before indexing.
				codesActor.lookCodes = GameResources.parseCodes(dis.readUTF());
				// the fourth code selects the idle animation and, per version, is remapped
				if ((codesActor.lookCodes != null) && (codesActor.lookCodes.length >= 4) && (codesActor.lookCodes[3] > 0x30) && (codesActor.lookCodes[3] < 0x31 + 12 * 3)) {
					byte animIndex = (byte)((codesActor.lookCodes[3] - 0x31) / 3);
					codesActor.idleAnim = new byte[] {0x0E, 0x0D, 10, 2, 11, 12, 0x10, 0x0F, 0x12, 0x11, 0x13, 0x14}[animIndex];
					// When jadVersion is 1 the code is replaced from the second table, and when it
					// is 0 it is zeroed. For any other version it is left as sent.
					if (MainCanvas.jadVersion == 1) codesActor.lookCodes[3] = new byte[] {2, 6, 0x11, 13, 0x13, 0x18, 0x1C, 0x1F, 39, 34, 44, 48}[(codesActor.lookCodes[3] - 0x31) / 3];
					else if (MainCanvas.jadVersion == 0) codesActor.lookCodes[3] = 0;
				}
			}
			break;
		case 0x0400100C:
			Actor subtitleActor = (Actor)TargetManager.findById(dis.readLong());
			if (subtitleActor != null) {
				subtitleActor.subtitleText = dis.readUTF();
				// An empty string is stored as null, so a missing subtitle has a single
				// representation.
				if ("".equals(subtitleActor.subtitleText)) subtitleActor.subtitleText = null;
			}
			break;
		case 0x0400100D:
			Actor titleActor = (Actor)TargetManager.findById(dis.readLong());
			if (titleActor != null) {
				titleActor.titleText = dis.readUTF();
				// Same empty-to-null rule as the subtitle.
				if ("".equals(titleActor.titleText)) titleActor.titleText = null;
			}
			break;
		case 0x0400100E:
			Actor routeActor = (Actor)TargetManager.findById(dis.readLong());
			if (routeActor != null) {
				// Odd step counts are lowered by one to make them even, and the second entry holds
				// half of the result; for example 7 becomes 6 and 3, and 1 becomes 0 and 0.
				routeActor.moveSteps[0] = dis.readByte();
				if (routeActor.moveSteps[0] % 2 != 0) {
					routeActor.moveSteps[0]--;
				}
				routeActor.moveSteps[1] = (byte)(routeActor.moveSteps[0] >> 1);
				// A redraw is requested only when the actor shares the current player's state
				// value and both step counts are nonzero.
				if ((routeActor.state == MainCanvas.self.currentPlayer.state) && (routeActor.moveSteps[0] != 0) && (routeActor.moveSteps[1] != 0)) {
					TileMap.needsRedraw = true;
				}
			}
			break;
		case 0x0400100F:
			Actor effectActor = (Actor)TargetManager.findById(dis.readLong());
			if (effectActor != null) EffectPool.addEffect(effectActor, dis.readShort());
			break;
		case 0x04001010:
			long spawnId = dis.readLong();
			// Zone 2 revives from the cache and zone 0 from the secondary cache, matching where
			// 0x04001001 parked the object. Any other zone stops here without reading further.
			byte zone = dis.readByte();
			Actor spawnActor = null;
			if (zone == 2) {
				spawnActor = (Actor)TargetManager.findInCache(spawnId);
			} else if (zone == 0) {
				spawnActor = (Actor)TargetManager.findInSecondaryCache(spawnId);
			} else break;
			
			if (spawnActor != null) {
				// When TileMap.mode is 0 the payload carries pixel coordinates directly. Otherwise
				// it carries tile coordinates, which are converted to pixels with the actor's
				// screenX and screenY.
				if (TileMap.mode == 0) {
					spawnActor.pixelX = dis.readInt();
					spawnActor.pixelY = dis.readInt();
				} else {
					spawnActor.tileX = dis.readInt();
					spawnActor.tileY = dis.readInt();
					spawnActor.pixelX = spawnActor.screenX(spawnActor.tileX);
					spawnActor.pixelY = spawnActor.screenY(spawnActor.tileY);
				}
				// The cell is derived from the pixel position, and the target is set equal to it,
				// so the actor starts at rest. Note that the X fields take the row and the Y
				// fields the column.
				spawnActor.targetX = (spawnActor.cellX = TileMap.screenToTileRow(spawnActor.pixelX, spawnActor.pixelY));
				spawnActor.targetY = (spawnActor.cellY = TileMap.screenToTileCol(spawnActor.pixelX, spawnActor.pixelY));
				
				spawnActor.setStatus(dis.readByte());
				
				// Only zone-2 payloads carry the extra hostility byte and world coordinates.
				if (zone == 2) {
					spawnActor.hostile = (dis.readByte() == 1);
					spawnActor.worldX = (short) dis.readInt();
					spawnActor.worldY = (short) dis.readInt();
				}
				
				// The actor is added to the live list before it is removed from the cache it came
				// from.
				TargetManager.objects.addElement(spawnActor);
				
				if (zone == 2) {
					TargetManager.cache.removeElement(spawnActor);
				} else if (zone == 0) {
					TargetManager.secondaryCache.removeElement(spawnActor);
				}
			} else {
				// On a cache miss the full object is requested from the server by id, and the rest
				// of the payload is left unread.
				TargetManager.requestObject(spawnId);
			}
			break;
		case 0x04001011:
			long gridId = dis.readLong();
			Actor gridActor = (Actor)TargetManager.findById(gridId);
			if (gridActor != null) {
				gridActor.destX = dis.readInt();
				gridActor.destY = dis.readInt();
			} else {
				Actor follower_4 = HeroPlayer.getInstance().findFollowerById(gridId);
				if (follower_4 != null) {
					follower_4.destX = dis.readInt();
					follower_4.destY = dis.readInt();
				}
			}
			break;
		case 0x05001000:
			Actor hitActor = (Actor)TargetManager.findById(dis.readLong());
			// Damage numbers pass false to addHitNumber, while the 0x31 heal cases pass true with
			// the same byte and int layout.
			if (hitActor != null) hitActor.addHitNumber(dis.readByte(), dis.readInt(), false);
			break;
		case 0x05001001:
			// The leading id is read only to skip it, because the number always goes to the hero.
			dis.readLong();
			HeroPlayer.getInstance().addHitNumber(dis.readByte(), dis.readInt(), false);
			// The hint is shown at most once. The flag is cleared right after the message is
			// queued, and only while a form is active.
			if ((MainCanvas.self.getActiveForm() != null) && (MainCanvas.motionHintPending)) {
				MainCanvas.addChatMessage(GameResources.chineseText[319], 3);
				MainCanvas.motionHintPending = false;
			}
			break;
		case 0x05001002:
			Actor actor = (Actor)TargetManager.findById(dis.readLong());
			// Both ids are read up front so the stream position does not depend on either lookup.
			Actor linked = (Actor)TargetManager.findById(dis.readLong());
			if ((actor != null) && (linked != null)) {
				Actor.faceTarget(actor, linked);
				// Pets, in state 9, also head for the object they attack.
				if (actor.state == 9) ((Pet)actor).headFor(linked);
			}
			if (actor != null) {
				// Attackers in state 0 with status 11 or 12 skip the attack animation. This return
				// also skips the hit effect on the linked actor below.
				if ((actor.state == 0) && ((actor.status == 11) || (actor.status == 12))) {
					return;
				}
				if (actor.state == 3) {
					// A player unit in auto mode skips both its animation and the hit effect.
					// Otherwise its trail plays animation 2 instead of the unit itself.
					if (((PlayerUnit)actor).autoMode) return;
					((PlayerUnit)actor).trail.setAnimation((byte)2);
				} else {
					actor.setAnimation((byte)2);
				}
			}
			// The linked actor gets effect 75 when the attacker is a player unit and effect 3
			// otherwise, but only while it is active.
			if ((linked != null) && (linked.active)) {
				if ((actor != null) && (actor.state == 3)) {
					EffectPool.addEffect(linked, 75);
				} else {
					EffectPool.addEffect(linked, 3);
				}
			}
			break;
		case 0x05001008:
			HeroPlayer.getInstance().moveSpeed = dis.readInt();
			break;
		case 0x07001000:
			// Without a loaded skill table the level bytes cannot be matched to skills, so the
			// canvas is marked busy and the payload is left unread.
			if (HeroPlayer.skillData == null) {
				MainCanvas.self.setBusy(true);
				return;
			}
			byte skillPoints = dis.readByte();
			HeroPlayer.getInstance().skillPoints = skillPoints;
			HeroPlayer.getInstance().mp = dis.readByte();
			// One byte between mp and the level list is skipped.
			dis.readByte();
			// The number of level bytes comes from the local skill table, not the payload, so the
			// server must send exactly one byte per known skill in table order.
			int skillCount = HeroPlayer.skillData.items.length;
			for (int i = 0; i < skillCount; i++) {
				byte level = dis.readByte();
				HeroPlayer.skillData.items[i].level = level;
				HeroPlayer.skillData.items[i].levelSynced = true;
			}
			HeroPlayer.getInstance().markExpiredSkills();
			
			// If the "sk" form is open, each element named by a skill's index gets segment 0 of
			// its value replaced with the new level, and the "skillPoints" element shows the
			// points.
			MenuForm form = MainCanvas.self.findWidget("sk");
			if (form != null) {
				for (int i = 0; i < HeroPlayer.skillData.items.length; i++) {
					MenuElement widget = (MenuElement)form.findByName(i + "");
					if (widget != null) {
						widget.setValue(UiPainter.setSegment(widget.getValue(), 0, HeroPlayer.skillData.items[i].level + ""));
					}
				}
				MenuElement skillPoint = (MenuElement)form.findByName("skillPoints");
				if (skillPoint != null) {
					skillPoint.setValue(skillPoints + "");
				}
			}
			
			for (int i = 0; i < HeroPlayer.getInstance().skillBarSlots.length; i++) {
				for (int j = 0; j < HeroPlayer.getInstance().skillBarSlots[i].length; j++) {
					// Bar slots are colon-separated strings of type, id, name and level, with
					// "-1:-1:-1:-1" marking an empty slot.
					String slot = HeroPlayer.getInstance().skillBarSlots[i][j];
					String type = UiPainter.getSegment(slot, 0);
					String id = UiPainter.getSegment(slot, 1);
					String name = UiPainter.getSegment(slot, 2);
					String level = UiPainter.getSegment(slot, 3);
					if (type.equals("0")) {
						ItemDef info = HeroPlayer.findSkill(id);
						if ((info != null) && ((info.level > 0) && (info.kind != 0))) {
							// For type-0 slots whose skill is learned and has a nonzero kind, the
							// slot is rebuilt from its first four segments. This leaves off a
							// trailing ":x" marker like the one added when a skill drops to level
							// 0.
							HeroPlayer.getInstance().skillBarSlots[i][j] = type + ":" + id + ":" + name + ":" + level;
						}
					}
				}
			}
			MainCanvas.saveSkillBar();
			break;
		case 0x07001001:
			long caster = dis.readLong();
			long targetEffect = dis.readLong();
			// Masking with 0xFF turns the signed byte into 0 to 255; for example a byte of -56
			// becomes 200.
			int effectId = (dis.readByte() & 0xFF);
			Actor casterActor = (Actor)TargetManager.findById(caster);
			Actor targetActor = (Actor)TargetManager.findById(targetEffect);
			if ((casterActor != null) && (targetActor != null)) {
				// A self-cast puts the effect on the caster without turning it. Otherwise the
				// caster faces the target and the effect is drawn on the target.
				if (caster == targetEffect) {
					EffectPool.addEffect(casterActor, effectId);
				} else {
					Actor.faceTarget(casterActor, targetActor);
					EffectPool.addEffect(targetActor, effectId);
				}
			}
			break;
		case 0x07001002:
			Actor buffActor = (Actor)TargetManager.findById(dis.readLong());
			if (buffActor != null) buffActor.addEffect(dis.readShort());
			break;
		case 0x07001003:
			Actor unbuffActor = (Actor)TargetManager.findById(dis.readLong());
			if (unbuffActor != null) unbuffActor.removeEffect(dis.readShort());
			break;
		case 0x07001004:
			// The length is a signed short, so at most 32767 bytes. A negative value is rejected
			// before allocation, and readFully throws if fewer bytes follow.
			short skillDataLength = dis.readShort();
			if (skillDataLength < 0) throw new IOException("Invalid skill data length: " + skillDataLength);
			byte[] skillData = new byte[skillDataLength];
			dis.readFully(skillData);
			HeroPlayer.loadSkillData(skillData);
			break;
		case 0x07001006:
			ItemDef item = new ItemDef();
			// A read failure here is printed, and the partially filled item still continues
			// through the code below.
			try {
				item.kind = dis.readByte();
				item.name = dis.readUTF();
				item.texture = dis.readUTF();
				item.model = dis.readUTF();
				item.category = dis.readByte();
				item.slot = dis.readByte();
				item.rarity = dis.readByte();
				item.tag = dis.readUTF();
				item.weight = dis.readByte();
				item.level = dis.readByte();
				item.cooldownSeconds = dis.readByte();
				item.castSeconds = dis.readShort();
				if (item.slot == 2) {
					// Slot-2 items take their cast time from the hero's attack delay in whole
					// seconds; for example 2500 ms gives 2.
					item.castSeconds = (short) (HeroPlayer.getInstance().attackDelayMs / 1000);
				}
				item.effectId = dis.readShort();
				item.targetHostility = dis.readByte();
				item.requiredIdleAnim = dis.readByte();
				item.gridX = dis.readShort();
				item.gridWidth = dis.readShort();
				item.frameCount = dis.readShort();
				item.solid = dis.readBoolean();
				item.maxHpPercent = dis.readShort();
				item.spCost = dis.readInt();
				item.enemyType = dis.readByte();
				// The last byte and boolean of the record are read and discarded.
				dis.readByte();
				dis.readBoolean();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (HeroPlayer.itemData != null) {
				// Item names serve as ids. A duplicate name ends the case with nothing changed and
				// no message.
				if (HeroPlayer.findItemIndex(item.name) != -1) break;
				// itemData and itemCooldowns are parallel arrays that grow together. The new
				// item's cooldown slot starts at 0.
				int currentSize = HeroPlayer.itemData.length;
				ItemDef[] itemTemp = HeroPlayer.itemData;
				HeroPlayer.itemData = new ItemDef[currentSize + 1];
				for (int i = 0; i < itemTemp.length; i++) {
					HeroPlayer.itemData[i] = itemTemp[i];
				}
				HeroPlayer.itemData[currentSize] = item;
				long[] cdTemp = HeroPlayer.itemCooldowns;
				HeroPlayer.itemCooldowns = new long[currentSize + 1];
				for (int i = 0; i < cdTemp.length; i++) {
					HeroPlayer.itemCooldowns[i] = cdTemp[i];
				}
			} else {
				// A null itemData means no items, so the first item creates both one-element
				// arrays.
				HeroPlayer.itemData = new ItemDef[] {item};
				HeroPlayer.itemCooldowns = new long[1];
			}
			
			MainCanvas.addChatMessage(GameResources.chineseText[320] + item.texture, 2);
			if (item.slot != 0) {
				boolean assigned = false;
				for (int i = 0; i < HeroPlayer.getInstance().skillBarSlots.length; i++) {
					// Only the first five columns of each bar row are searched.
					for (int j = 0; j < 5; j++) {
						String slot = HeroPlayer.getInstance().skillBarSlots[i][j];
						String type = UiPainter.getSegment(slot, 0);
						String id = UiPainter.getSegment(slot, 1);
						String name = UiPainter.getSegment(slot, 2);
						String level = UiPainter.getSegment(slot, 3);
						if (type.equals("1")) {
							// Bar slots of type 1 that already name this item are rebuilt from
							// four segments, which drops a ":x" marker left when the item was
							// removed. Only if at least one matched is the bar saved and the case
							// ended.
							if (item.name.equals(id)) {
								HeroPlayer.getInstance().skillBarSlots[i][j] = type + ":" + id + ":" + name + ":" + level;
								assigned = true;
								MainCanvas.addChatMessage(GameResources.chineseText[321] + (i + 1) + GameResources.chineseText[322] + GameResources.chineseText[323] + (j + 1) + GameResources.chineseText[324], 2);
							}
						}
					}
				}
				if (assigned) {
					MainCanvas.saveSkillBar();
					return;
				}
				for (int i = 0; i < HeroPlayer.getInstance().skillBarSlots.length; i++) {
					for (int j = 0; j < 5; j++) {
						// Otherwise the item goes into the first empty slot found row by row. If
						// no slot is empty, the item stays unassigned and the case falls through
						// to break.
						if (!HeroPlayer.getInstance().skillBarSlots[i][j].equals("-1:-1:-1:-1")) continue;
						HeroPlayer.getInstance().skillBarSlots[i][j] = "1:" + item.name + ":" + item.texture + ":" + item.frameCount;
						
						MainCanvas.saveSkillBar();
						MainCanvas.addChatMessage(GameResources.chineseText[325] + (i + 1) + GameResources.chineseText[326] + GameResources.chineseText[327] + (j + 1) + GameResources.chineseText[328], 2);
						return;
					}
				}
			} else {
				return;
			}
			break;
		case 0x07001007:
			// A leading byte is skipped before the item id string.
			dis.readByte();
			String itemId = dis.readUTF();
			if ((HeroPlayer.itemData != null) && (HeroPlayer.itemData.length != 0)) {
				int currentSize = HeroPlayer.itemData.length;
				int removeIndex = HeroPlayer.findItemIndex(itemId);
				if (removeIndex != -1) {
					ItemDef removed = HeroPlayer.itemData[removeIndex];
					MainCanvas.addChatMessage(GameResources.chineseText[329] + removed.texture, 2);
					// Removing shifts later entries down in both arrays; for example, removing
					// index 1 of 4 copies entries 0, 2 and 3 into a new array of 3.
					if (currentSize != 1) {
						ItemDef[] itemTemp = HeroPlayer.itemData;
						HeroPlayer.itemData = new ItemDef[currentSize - 1];
						long[] cdTemp = HeroPlayer.itemCooldowns;
						HeroPlayer.itemCooldowns = new long[currentSize - 1];
						for (int i = 0; i < removeIndex; i++) {
							HeroPlayer.itemData[i] = itemTemp[i];
							HeroPlayer.itemCooldowns[i] = cdTemp[i];
						}
						for (int i = removeIndex; i < currentSize - 1; i++) {
							HeroPlayer.itemData[i] = itemTemp[i + 1];
							HeroPlayer.itemCooldowns[i] = cdTemp[i + 1];
						}
					} else {
						// Removing the last item returns both arrays to null, the same empty state
						// that 0x07001006 and the guard above expect.
						HeroPlayer.itemData = null;
						HeroPlayer.itemCooldowns = null;
					}
					if (removed.slot != 0) {
						for (int i = 0; i < HeroPlayer.getInstance().skillBarSlots.length; i++) {
							for (int j = 0; j < 5; j++) {
								String slot = HeroPlayer.getInstance().skillBarSlots[i][j];
								String type = UiPainter.getSegment(slot, 0);
								String id = UiPainter.getSegment(slot, 1);
								if ((type.equals("1")) && (itemId.equals(id))) {
									// Matching type-1 slots are kept but marked with ":x", once
									// only. The bar is saved after each slot that gets marked.
									if (!HeroPlayer.getInstance().skillBarSlots[i][j].endsWith(":x")) {
										HeroPlayer.getInstance().skillBarSlots[i][j] = HeroPlayer.getInstance().skillBarSlots[i][j] + ":x";
										MainCanvas.saveSkillBar();
									}
								}
							}
						}
					} else {
						return;
					}
				}
			} else {
				return;
			}
			break;
		case 0x07001008:
			// loadSkill reads its own data from the stream after this leading short.
			EffectPool.loadSkill(dis, dis.readShort());
			break;
		case 0x07001009:
			// slotIndex is compared with a bar slot's type segment, so it selects which kind of
			// slot refers to the replaced skill.
			byte slotIndex = dis.readByte();
			byte skillLevel = dis.readByte();
			String targetSkill = dis.readUTF();
			ItemDef skillInfo = new ItemDef();
			skillInfo.read(dis);
			// The level comes from the header byte and overrides whatever read() filled in.
			skillInfo.level = skillLevel;
			skillInfo.levelSynced = true;
			int idx = HeroPlayer.findSkillIndex(targetSkill);
			// An unknown skill name leaves both the table and the bar unchanged.
			if (idx >= 0) {
				HeroPlayer.skillData.items[idx] = skillInfo;
				boolean modified = false;
				for (int i = 0; i < HeroPlayer.getInstance().skillBarSlots.length; i++) {
					// The column count is taken from the first row, so every row is assumed to be
					// that long.
					for (int j = 0; j < HeroPlayer.getInstance().skillBarSlots[0].length; j++) {
						String slot = HeroPlayer.getInstance().skillBarSlots[i][j];
						String type = UiPainter.getSegment(slot, 0);
						String id = UiPainter.getSegment(slot, 1);
						if ((type.equals(slotIndex + "")) && (id.equals(targetSkill))) {
							// A matching slot is rebuilt from the new definition's name, texture
							// and frame count. A level of 0 or less marks it with ":x".
							HeroPlayer.getInstance().skillBarSlots[i][j] = slotIndex + ":" + skillInfo.name + ":" + skillInfo.texture + ":" + skillInfo.frameCount;
							if ((skillInfo.level <= 0) && (!HeroPlayer.getInstance().skillBarSlots[i][j].endsWith(":x"))) {
								HeroPlayer.getInstance().skillBarSlots[i][j] = HeroPlayer.getInstance().skillBarSlots[i][j] + ":x";
							}
							modified = true;
						}
					}
				}
				if (modified) {
					MainCanvas.saveSkillBar();
				}
			}
			break;
		case 0x0700100A:
			HeroPlayer.getInstance().requireSameGroup = dis.readBoolean();
			break;
		case 0x0700100B:
			HeroPlayer.getInstance().blockF36 = dis.readBoolean();
			break;
		case 0x0700100C:
			HeroPlayer.getInstance().blockAllSkills = dis.readBoolean();
			break;
		case 0x0A001001:
			long followerId = dis.readLong();
			Actor follower = (Actor)TargetManager.findById(followerId);
			// A follower already present in the world is added unless it is in state 5 or 4 or is
			// already a follower, and nothing more is read.
			if (follower != null) {
				if ((follower.state != 5) && (follower.state != 4) && (HeroPlayer.getInstance().findFollowerById(follower.objectId) == null)) {
					HeroPlayer.getInstance().addFollower(follower);
				}
			} else if (HeroPlayer.getInstance().findFollowerById(followerId) == null) {
				Actor partner = new Actor();
				partner.objectId = followerId;
				partner.name = dis.readUTF();
				partner.worldX = (short) dis.readInt();
				partner.worldY = (short) dis.readInt();
				partner.offsetX = dis.readInt();
				partner.offsetY = dis.readInt();
				partner.hp = dis.readShort();
				partner.lookCodes = GameResources.parseCodes(dis.readUTF());
				HeroPlayer.getInstance().addFollower(partner);
			}
			break;
		case 0x0A001002:
			long removeFollowerId = dis.readLong();
			HeroPlayer.getInstance().removeFollower(removeFollowerId);
			break;
		case 0x0A001003:
			HeroPlayer.getInstance().clearFollowers();
			break;
		case 0x0A001004:
			HeroPlayer.getInstance().setActiveFollower(dis.readLong());
			break;
		case 0x0A001005:
			Actor syncFollower = HeroPlayer.getInstance().findFollowerById(dis.readLong());
			if (syncFollower != null) syncFollower.partyState = dis.readInt();
			break;
		case 0x0A001006:
			Actor.viewMode = dis.readByte();
			break;
		case 0x0A001007:
			HeroPlayer.followersVisible = dis.readBoolean();
			break;
		case 0x0C001000:
			Actor petActor = (Actor)TargetManager.findById(dis.readLong());
			if (petActor != null) ((Monster)petActor).actionType = dis.readByte();
			break;
		case 0x0C001001:
			// The count is a signed short. A negative count is rejected, and the new array
			// replaces the previous one.
			int mapPointCount = dis.readShort();
			if (mapPointCount < 0) throw new IOException("Invalid map point count: " + mapPointCount);
			byte[][] mapPoints = new byte[mapPointCount][3];
			for (int i = 0; i < mapPointCount; i++) {
				mapPoints[i][0] = dis.readByte();
				mapPoints[i][1] = dis.readByte();
				mapPoints[i][2] = dis.readByte();
			}
			MainCanvas.self.mapPoints = null;
			MainCanvas.self.mapPoints = mapPoints;
			break;
		case 0x0C001002:
			short pendingId = dis.readShort();
			// Every state-2 object waiting on this definition id is resolved. Its sprite id is
			// looked up in Monster.registry under the id's decimal string, for example "17", and
			// its pendingId is reset to -1. The Monster cast is reached only after the state-2
			// check succeeds.
			Monster.loadDefinition(dis, pendingId);
			int objectCount = TargetManager.objects.size();
			for (int i = 0; i < objectCount; i++) {
				GameObject obj = (GameObject)TargetManager.objects.elementAt(i);
				if ((obj != null) && (obj.state == 2) && (((Monster)obj).pendingId == pendingId)) {
					short monsterId = Short.parseShort((String)Monster.registry.get("" + pendingId));
					obj.spriteId = monsterId;
					((Monster)obj).pendingId = -1L;
					// Sprite ids below 1000 also get a name offset: the frame width of the first
					// motion in their sort list plus the font line height.
					if (obj.spriteId < 1000) {
						((Monster)obj).nameY = (short)(Actor.frameWidth((int)((short[])Actor.motionListFor(monsterId).elementAt(((short[])Actor.sortLists.elementAt(monsterId))[0]))[1], monsterId) + Config.lineHeight);
					}
				}
			}
			break;
		case 0x0C001003:
			long animMonsterId = dis.readLong();
			byte animIndex = dis.readByte();
			byte animFrame = dis.readByte();
			Actor animMonster = (Actor)TargetManager.findById(animMonsterId);
			if ((animMonster != null) && (animMonster.state == 2)) {
				// Each action takes three entries in the sort list, so the action index must
				// satisfy index * 3 + 3 <= length; for example, a length of 12 allows actions 0 to
				// 3.
				int animGroupLen = ((short[])Actor.sortLists.elementAt(animMonster.spriteId)).length;
				if (animIndex * 3 + 3 <= animGroupLen) {
					animMonster.action = animIndex;
					animMonster.frameIndex = animFrame;
				}
			}
			break;
		case 0x0F001000:
			HeroPlayer.getInstance().markedActorId = dis.readLong();
			break;
		case 0x15001000:
			MainCanvas.self.controlledUnit = new PlayerUnit();
			// If a unit with the same id already exists in the world, that instance is used and
			// the freshly loaded one is discarded.
			MainCanvas.self.controlledUnit.load(dis);
			GameObject existing = TargetManager.findById(MainCanvas.self.controlledUnit.objectId);
			if (existing != null) {
				MainCanvas.self.controlledUnit = (PlayerUnit)existing;
			}
			MainCanvas.self.setCurrentPlayer(MainCanvas.self.controlledUnit);
			// Hero status 12 puts the unit in auto mode; any other status marks it selected
			// instead.
			if (HeroPlayer.getInstance().status == 12) {
				MainCanvas.self.controlledUnit.autoMode = true;
			} else {
				MainCanvas.self.controlledUnit.selected = true;
			}
			MainCanvas.self.addChild(null);
			EffectPool.addEffect(MainCanvas.self.controlledUnit, 100);
			TileMap.needsRedraw = true;
			break;
		case 0x15001001:
			Actor trailActor = (Actor)TargetManager.findById(dis.readLong());
			if (trailActor != null) ((PlayerUnit)trailActor).setTrailLength(dis.readByte());
			break;
		case 0x15001003:
			HeroPlayer.getInstance();
			break;
		case 0x17001000:
			Actor transformActor = (Actor)TargetManager.findById(dis.readLong());
			if (transformActor != null) {
				boolean transformOn = dis.readBoolean();
				byte transformSet = dis.readByte();
				// Set 0, or jadVersion 0, always toggles animSet30. With jadVersion 1, every set
				// except 2 also lands on animSet30. A set outside 1 to 8 under other versions
				// changes no flag.
				if ((transformSet != 0) && (MainCanvas.jadVersion != 0)) {
					if (transformSet == 1) {
						if (MainCanvas.jadVersion == 1) transformActor.animSet30 = transformOn;
						else transformActor.animSet22 = transformOn;
					} else if (transformSet == 2) {
						transformActor.animSet26 = transformOn;
					} else if (transformSet == 3) {
						if (MainCanvas.jadVersion == 1) transformActor.animSet30 = transformOn;
						else transformActor.animSet34 = transformOn;
					} else if (transformSet == 4) {
						if (MainCanvas.jadVersion == 1) transformActor.animSet30 = transformOn;
						else transformActor.animSet38 = transformOn;
					} else if (transformSet == 5) {
						if (MainCanvas.jadVersion == 1) transformActor.animSet30 = transformOn;
						else transformActor.animSet42 = transformOn;
					} else if (transformSet == 6) {
						if (MainCanvas.jadVersion == 1) transformActor.animSet30 = transformOn;
						else transformActor.animSet46 = transformOn;
					} else if (transformSet == 7) {
						if (MainCanvas.jadVersion == 1) transformActor.animSet30 = transformOn;
						else transformActor.animSet50 = transformOn;
					} else if (transformSet == 8) {
						if (MainCanvas.jadVersion == 1) transformActor.animSet30 = transformOn;
						else transformActor.animSet54 = transformOn;
					}
				} else {
					transformActor.animSet30 = transformOn;
				}
				
				// The sprite index used for the name height depends on jadVersion. It drops to 0,
				// with the animation reset, once all nine transform flags are off.
				int transformAnimIndex = 0x112;
				if (MainCanvas.jadVersion == 0) transformAnimIndex = 0x7B;
				if ((!transformActor.animSet30) && (!transformActor.animSet22) && (!transformActor.animSet26) && (!transformActor.animSet34) && (!transformActor.animSet38) && (!transformActor.animSet42) && (!transformActor.animSet46) && (!transformActor.animSet50) && (!transformActor.animSet54)) {
					transformActor.setAnimation((byte)0);
					transformAnimIndex = 0;
				}
				
				// Only the hero, when not in status 2, marks the canvas busy and gets effect 100.
				if ((transformActor == HeroPlayer.getInstance()) && (HeroPlayer.getInstance().status != 2)) {
					MainCanvas.self.setBusy(true);
					MainCanvas.self.addChild(null);
					EffectPool.addEffect(transformActor, 100);
				}
				
				// The name offset is recomputed from the sprite height of the chosen index plus
				// the line height.
				transformActor.nameY = (byte)(Actor.spriteHeight(transformAnimIndex, transformActor.lookCodes) + Config.lineHeight);
			}
			break;
		case 0x20001000:
			long petId = dis.readLong();
			Actor existingPet = (Actor)TargetManager.findById(petId);
			if (existingPet == null) {
				// The Pet constructor reads its own fields from the stream, and its objectId is
				// set after construction. A known pet instead reloads its state from the same
				// payload.
				Pet newPet = new Pet(dis);
				newPet.objectId = petId;
			} else {
				((Pet)existingPet).loadState(dis);
			}
			break;
		case 0x20001001:
			Actor effectPet = (Actor)TargetManager.findById(dis.readLong());
			if (effectPet != null) EffectPool.addEffect(effectPet, 99);
			break;
		case 0x20001002:
			Actor childPet = (Actor)TargetManager.findById(dis.readLong());
			if (childPet != null) {
				((Pet)childPet).owner.pet = null;
				TargetManager.remove(childPet);
			}
			break;
		case 0x20001003:
			Actor masterPet = (Actor)TargetManager.findById(dis.readLong());
			if (masterPet != null) ((Pet)masterPet).headFor(((Pet)masterPet).owner);
			break;
		case 0x20001004:
			Actor renamePet = (Actor)TargetManager.findById(dis.readLong());
			if (renamePet != null) renamePet.name = dis.readUTF();
			break;
		case 0x20001005:
			Actor namePet = (Actor)TargetManager.findById(dis.readLong());
			if (namePet != null) {
				// bubbleLines is static, so every pet shares this single text line.
				Pet.bubbleLines[0] = dis.readUTF();
				((Pet)namePet).showBubble = true;
			}
			break;
		case 0x20001006:
			HeroPlayer.keepMenuClosed = dis.readBoolean();
			break;
		case 0x25010000:
			byte effectCategory = dis.readByte();
			TimedEffect newEffect = null;
			// Category 0 carries one id, and category 1 carries two ids and a level byte, read
			// left to right. Any other category builds nothing and leaves the payload unread.
			if (effectCategory == 0) {
				newEffect = new TimedEffect(dis.readLong(), effectCategory);
			} else if (effectCategory == 1) {
				newEffect = new TimedEffect(dis.readLong(), dis.readLong(), effectCategory, dis.readByte());
			}
			if (newEffect != null) newEffect.load(dis);
			break;
		case 0x25010001:
			long removeEffectId = dis.readLong();
			TargetManager.removePendingEffect(removeEffectId);
			break;
		case 0x25010002:
			// Arguments are read left to right: two longs, then an int.
			TargetManager.rekeyPendingEffect(dis.readLong(), dis.readLong(), dis.readInt());
			break;
		case 0x25010003:
			long derivedId = dis.readLong();
			long sourceId = dis.readLong();
			byte auraLevel = dis.readByte();
			// Derived effects are always built as category 1.
			TimedEffect derivedEffect = new TimedEffect(derivedId, sourceId, (byte)1, auraLevel);
			derivedEffect.load(dis);
			break;
		case 0x26010000:
			MainCanvas.battlefieldActive = true;
			MainCanvas.flagTimer = dis.readInt();
			MainCanvas.flagTimeLimit = dis.readInt();
			MainCanvas.killCount = dis.readInt();
			MainCanvas.deathCount = dis.readInt();
			break;
		// Both codes end the battlefield. The counters are zeroed and flagTimer is set to -1.
		case 0x26010001:
		case 0x26010002:
			MainCanvas.battlefieldActive = false;
			MainCanvas.killCount = 0;
			MainCanvas.deathCount = 0;
			MainCanvas.flagTimer = -1;
			break;
		case 0x26010003:
			MainCanvas.targetMode = dis.readByte();
			int refX = dis.readInt();
			int refY = dis.readInt();
			// The reference point is converted from tile to screen coordinates and back, with
			// targetX taking the column and targetY the row.
			int tx = TileMap.tileToScreenX(refX, refY);
			int ty = TileMap.tileToScreenY(refX, refY);
			MainCanvas.targetX = TileMap.screenToTileCol(tx, ty);
			MainCanvas.targetY = TileMap.screenToTileRow(tx, ty);
			break;
		case 0x26010004:
			// The marker table is replaced, not merged. Each byte is stored as its decimal string,
			// for example 5 as "5", and a repeated key keeps the later value.
			WorldMap.markers = new Hashtable();
			int markerCount = dis.readShort();
			for (int i = 0; i < markerCount; i++) {
				WorldMap.markers.put(dis.readUTF(), "" + dis.readByte());
			}
			break;
		case 0x28001000:
			Actor pathActor = (Actor)TargetManager.findById(dis.readLong());
			if (pathActor != null) {
				pathActor.pathMode = dis.readBoolean();
				// Turning path mode off clears the points and resets the animation to 0. Turning
				// it on plays animation 23 and calls addChild(null). Either way, effect 100 goes
				// on the hero, whichever actor changed.
				if (!pathActor.pathMode) {
					pathActor.pathPoints = null;
					pathActor.setAnimation((byte)0);
					EffectPool.addEffect(HeroPlayer.getInstance(), 100);
				} else {
					pathActor.setAnimation((byte)23);
					EffectPool.addEffect(HeroPlayer.getInstance(), 100);
					MainCanvas.self.addChild(null);
				}
			}
			break;
		case 0x28001001:
			Actor pathOwner = HeroPlayer.getInstance();
			// A fresh list is started while the hero is in path mode or has no list; otherwise the
			// new points are appended to the existing one.
			if (pathOwner.pathMode || pathOwner.pathPoints == null) {
				pathOwner.pathPoints = new Vector();
			}
			int pointCount = dis.readInt();
			for (int i = 0; i < pointCount; i++) {
				// Each point holds x, y and a sign-extended byte.
				int[] point = new int[] {dis.readInt(), dis.readInt(), dis.readByte()};
				pathOwner.pathPoints.addElement(point);
			}
			break;
		case 0x31010000:
			HeroPlayer.getInstance().addHitNumber(dis.readByte(), dis.readInt(), true);
			break;
		case 0x31010001:
			Actor healActor = (Actor)TargetManager.findById(dis.readLong());
			if (healActor != null) healActor.addHitNumber(dis.readByte(), dis.readInt(), true);
			break;
		}
		// Closing a ByteArrayInputStream has no effect, so the cases that return early leave
		// nothing open.
		dis.close();
		bais.close();
	}
}
