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

public final class PacketHandler {
	
	public static void handlePacket (int msgType, byte[] data) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		switch(msgType) {
		case 0x03001000:
			HeroPlayer.current().load(dis);
			MainCanvas.self.setCurrentTarget(HeroPlayer.current());
			MainCanvas.self.setRunning(true);
			break;
		case 0x03001001:
			int x = dis.readInt();
			int y = dis.readInt();
			byte flag = 0;
			try {
				flag = (byte)dis.readByte();
			} catch (Exception e) {
			}
			if (flag == 0x1) HeroPlayer.current().setPosition(x, y);
			else HeroPlayer.current().moveTo(x, y);
			TileMap.needsRedraw = true;
			break;
		case 0x03001002:
			HeroPlayer.current().hp = dis.readShort();
			HeroPlayer.current().progressValue = dis.readInt();
			HeroPlayer.current().progressMax = dis.readInt();
			EffectPool.addEffect(HeroPlayer.current(), 99);
			break;
		case 0x03001003:
			HeroPlayer.current().worldX = dis.readInt();
			HeroPlayer.current().worldY = dis.readInt();
			break;
		case 0x03001004:
			HeroPlayer.current().progressValue = dis.readInt();
			break;
		case 0x03001005:
			byte heroState = dis.readByte();
			HeroPlayer.current().setState(heroState);
			break;
		case 0x03001006:
			HeroPlayer.current().offsetX = dis.readInt();
			break;
		case 0x03001007:
			HeroPlayer.current().offsetY = dis.readInt();
			break;
		case 0x03001009:
			HeroPlayer.current().baseRange = dis.readByte();
			break;
		case 0x0300100A:
			int len = dis.readInt();
			for (int i = 0; i < len; i++) {
				short[] step = new short[2];
				step[0] = dis.readShort();
				step[1] = dis.readShort();
				HeroPlayer.current().queuedRoute.addElement(step);
			}
			MainCanvas.awaitingRoute = false;
			break;
		case 0x0300100B:
			long targetId = dis.readLong();
			boolean gray = dis.readBoolean();
			Actor target = (Actor)TargetManager.findById(targetId);
			if (target != null) {
				TargetManager.setTarget(target, gray);
			} else {
				TargetManager.setTarget(HeroPlayer.current().findFollowerById(targetId), gray);
			}
			break;
		case 0x04001000:
			byte subType = dis.readByte();
			switch(subType) {
			case 0:
				Building building = new Building();
				building.load(dis);
				Actor follower = HeroPlayer.current().findFollowerById(building.id);
				
				if (follower != null) {
					if (follower.marked) building.marked = true;
					building.partyState = follower.partyState;
					HeroPlayer.current().removeFollower(building.id);
					HeroPlayer.current().addFollower(building);
				}
				break;
			case 1:
				new Npc().load(dis);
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
			long removingId = dis.readLong();
			GameObject removingActor = TargetManager.findById(removingId);
			if (removingActor != null) {
				if (removingActor instanceof Actor) {
					((Actor)removingActor).update();
					if (((Actor)removingActor).linkedObject != null) TargetManager.remove(((Actor)removingActor).linkedObject);
					if (removingActor.effect != null) TargetManager.removeLinked(removingActor.effect.timestamp);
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
				if ((movingActor.state == 5) || ((movingActor.state == 3) && (((PlayerUnit) movingActor).autoMode))) return;
				movingActor.setPosition(dis.readInt(), dis.readInt());
			} else {
				Actor follower_1 = HeroPlayer.current().findFollowerById(movingId);
				if (follower_1 != null) follower_1.moveTo(dis.readInt(), dis.readInt());
			}
			break;
		case 0x04001003:
			long hurtId = dis.readLong();
			Actor hurtActor = (Actor)TargetManager.findById(hurtId);
			if (hurtActor != null) {
				hurtActor.hp = dis.readShort();
				EffectPool.addEffect(hurtActor, 99);
			} else {
				Actor follower_2 = HeroPlayer.current().findFollowerById(hurtId);
				if (follower_2 != null) follower_2.hp = dis.readShort();
			}
			break;
		case 0x04001004:
			long warpId = dis.readLong();
			Actor warpActor = (Actor)TargetManager.findById(warpId);
			if (warpActor != null) {
				warpActor.worldX = dis.readInt();
				warpActor.worldY = dis.readInt();
			} else {
				Actor follower_3 = HeroPlayer.current().findFollowerById(warpId);
				if (follower_3 != null) {
					follower_3.worldX = dis.readInt();
					follower_3.worldY = dis.readInt();
				}
			}
			break;
		case 0x04001005:
			Actor stateActor = (Actor)TargetManager.findById(dis.readLong());
			byte stateValue = dis.readByte();
			if (stateActor != null) {
				if ((stateActor.id == HeroPlayer.current().id) && (MainCanvas.self.mapView != null) && (stateValue == 0)) {
					MainCanvas.self.setCurrentTarget(HeroPlayer.current());
					EffectPool.addEffect(HeroPlayer.current(), 101);
					TileMap.needsRedraw = true;
				}
				stateActor.setState(stateValue);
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
			if (actor_3 != null) actor_3.visible = (dis.readByte() == 1);
			break;
		case 0x0400100A:
			Monster monster = (Monster)TargetManager.findById(dis.readLong());
			if (monster != null) {
				monster.speechMode = dis.readByte();
				monster.speechLines = null;
				monster.speechLines = XmlWidget.wrapText(dis.readUTF(), Monster.spacing, Config.defaultForm);
				monster.speechReady = true;
				monster.speechIndex = 0;
				monster.layoutSpeech();
			}
			break;
		case 0x0400100B:
			Actor codesActor = (Actor)TargetManager.findById(dis.readLong());
			if (codesActor != null) {
				codesActor.codes = GameResources.parseCodes(dis.readUTF());
				// the fourth code selects the idle animation and, per version, is remapped
				if ((codesActor.codes != null) && (codesActor.codes.length >= 4) && (codesActor.codes[3] > 0x30) && (codesActor.codes[3] < 0x31 + 12 * 3)) {
					byte animIndex = (byte)((codesActor.codes[3] - 0x31) / 3);
					codesActor.idleAnim = new byte[] {0x0E, 0x0D, 10, 2, 11, 12, 0x10, 0x0F, 0x12, 0x11, 0x13, 0x14}[animIndex];
					if (MainCanvas.jadVersion == 1) codesActor.codes[3] = new byte[] {2, 6, 0x11, 13, 0x13, 0x18, 0x1C, 0x1F, 39, 34, 44, 48}[(codesActor.codes[3] - 0x31) / 3];
					else if (MainCanvas.jadVersion == 0) codesActor.codes[3] = 0;
				}
			}
			break;
		case 0x0400100C:
			Actor subtitleActor = (Actor)TargetManager.findById(dis.readLong());
			if (subtitleActor != null) {
				subtitleActor.subtitleText = dis.readUTF();
				if ("".equals(subtitleActor.subtitleText)) subtitleActor.subtitleText = null;
			}
			break;
		case 0x0400100D:
			Actor titleActor = (Actor)TargetManager.findById(dis.readLong());
			if (titleActor != null) {
				titleActor.titleText = dis.readUTF();
				if ("".equals(titleActor.titleText)) titleActor.titleText = null;
			}
			break;
		case 0x0400100E:
			Actor routeActor = (Actor)TargetManager.findById(dis.readLong());
			if (routeActor != null) {
				routeActor.moveSteps[0] = dis.readByte();
				if (routeActor.moveSteps[0] % 2 != 0) {
					routeActor.moveSteps[0]--;
				}
				routeActor.moveSteps[1] = (byte)(routeActor.moveSteps[0] >> 1);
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
			byte zone = dis.readByte();
			Actor spawnActor = null;
			if (zone == 2) {
				spawnActor = (Actor)TargetManager.findInCache(spawnId);
			} else if (zone == 0) {
				spawnActor = (Actor)TargetManager.findInSecondaryCache(spawnId);
			} else break;
			
			if (spawnActor != null) {
				if (TileMap.mode == 0) {
					spawnActor.pixelX = dis.readInt();
					spawnActor.pixelY = dis.readInt();
				} else {
					spawnActor.tileX = dis.readInt();
					spawnActor.tileY = dis.readInt();
					spawnActor.pixelX = spawnActor.screenX(spawnActor.tileX);
					spawnActor.pixelY = spawnActor.screenY(spawnActor.tileY);
				}
				spawnActor.spawnX = (spawnActor.cellX = TileMap.screenToTileCol(spawnActor.pixelX, spawnActor.pixelY));
				spawnActor.spawnY = (spawnActor.cellY = TileMap.screenToTileRow(spawnActor.pixelX, spawnActor.pixelY));
				
				spawnActor.setState(dis.readByte());
				
				if (zone == 2) {
					spawnActor.visible = (dis.readByte() == 1);
					spawnActor.worldX = dis.readInt();
					spawnActor.worldY = dis.readInt();
				}
				
				TargetManager.objects.addElement(spawnActor);
				
				if (zone == 2) {
					TargetManager.cache.removeElement(spawnActor);
				} else if (zone == 0) {
					TargetManager.secondaryCache.removeElement(spawnActor);
				}
			} else {
				TargetManager.logId(spawnId);
			}
			break;
		case 0x04001011:
			long gridId = dis.readLong();
			Actor gridActor = (Actor)TargetManager.findById(gridId);
			if (gridActor != null) {
				gridActor.destX = dis.readInt();
				gridActor.destY = dis.readInt();
			} else {
				Actor follower_4 = HeroPlayer.current().findFollowerById(gridId);
				if (follower_4 != null) {
					follower_4.destX = dis.readInt();
					follower_4.destY = dis.readInt();
				}
			}
			break;
		case 0x05001000:
			Actor motionActor = (Actor)TargetManager.findById(dis.readLong());
			if (motionActor != null) motionActor.setMotion(dis.readByte(), dis.readInt(), false);
			break;
		case 0x05001001:
			dis.readLong();
			HeroPlayer.current().setMotion(dis.readByte(), dis.readInt(), false);
			if ((MainCanvas.self.getMenu() != null) && (MainCanvas.motionHintPending)) {
				MainCanvas.addChatMessage(GameResources.chineseText[319], 3);
				MainCanvas.motionHintPending = false;
			}
			break;
		case 0x05001002:
			Actor actor = (Actor)TargetManager.findById(dis.readLong());
			Actor linked = (Actor)TargetManager.findById(dis.readLong());
			if ((actor != null) && (linked != null)) {
				Actor.linkActors(actor, linked);
				if (actor.state == 9) ((Pet)actor).setMaster(linked);
			}
			if (actor != null) {
				if ((actor.state == 0) && ((actor.direction == 11) || (actor.direction == 12))) {
					return;
				}
				if (actor.state == 3) {
					if (((PlayerUnit)actor).autoMode) return;
					((PlayerUnit)actor).trail.setAnimation((byte)2);
				} else {
					actor.setAnimation((byte)2);
				}
			}
			if ((linked != null) && (linked.active)) {
				if ((actor != null) && (actor.state == 3)) {
					EffectPool.addEffect(linked, 75);
				} else {
					EffectPool.addEffect(linked, 3);
				}
			}
			break;
		case 0x05001008:
			HeroPlayer.current().moveSpeed = dis.readInt();
			break;
		case 0x07001000:
			if (HeroPlayer.skillData == null) {
				MainCanvas.self.setRunning(true);
				return;
			}
			HeroPlayer.current().attackRange = dis.readByte();
			HeroPlayer.current().defenseValue = HeroPlayer.current().attackRange;
			HeroPlayer.current().mpValue = dis.readByte();
			dis.readByte();
			int skillCount = HeroPlayer.skillData.items.length;
			for (int i = 0; i < skillCount; i++) {
				byte level = dis.readByte();
				HeroPlayer.skillData.items[i].level = level;
				HeroPlayer.skillData.items[i].levelSynced = true;
			}
			HeroPlayer.current().markExpiredSkills();
			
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
					skillPoint.setValue(HeroPlayer.current().attackRange + "");
				}
			}
			
			for (int i = 0; i < HeroPlayer.current().skillBarSlots.length; i++) {
				for (int j = 0; j < HeroPlayer.current().skillBarSlots[i].length; j++) {
					String slot = HeroPlayer.current().skillBarSlots[i][j];
					String type = UiPainter.getSegment(slot, 0);
					String id = UiPainter.getSegment(slot, 1);
					String name = UiPainter.getSegment(slot, 2);
					String level = UiPainter.getSegment(slot, 3);
					if (type.equals("0")) {
						ItemDef info = HeroPlayer.findSkill(id);
						if ((info != null) && ((info.level > 0) && (info.kind != 0))) {
							HeroPlayer.current().skillBarSlots[i][j] = type + ":" + id + ":" + name + ":" + level;
						}
					}
				}
			}
			MainCanvas.saveServerList();
			break;
		case 0x07001001:
			long caster = dis.readLong();
			long targetEffect = dis.readLong();
			int effectId = (dis.readByte() & 0xFF);
			Actor casterActor = (Actor)TargetManager.findById(caster);
			Actor targetActor = (Actor)TargetManager.findById(targetEffect);
			if ((casterActor != null) && (targetActor != null)) {
				if (caster == targetEffect) {
					EffectPool.addEffect(casterActor, effectId);
				} else {
					Actor.linkActors(casterActor, targetActor);
					EffectPool.addEffect(targetActor, effectId);
				}
			}
			break;
		case 0x07001002:
			Actor offsetActor = (Actor)TargetManager.findById(dis.readLong());
			if (offsetActor != null) offsetActor.setOffset(dis.readShort());
			break;
		case 0x07001003:
			Actor boundActor = (Actor)TargetManager.findById(dis.readLong());
			if (boundActor != null) boundActor.setBounds(dis.readShort());
			break;
		case 0x07001004:
			short skillDataLength = dis.readShort();
			if (skillDataLength < 0) throw new IOException("Invalid skill data length: " + skillDataLength);
			byte[] skillData = new byte[skillDataLength];
			dis.readFully(skillData);
			HeroPlayer.loadSkillData(skillData);
			break;
		case 0x07001006:
			ItemInfo item = new ItemInfo();
			try {
				item.category = dis.readByte();
				item.id = dis.readUTF();
				item.name = dis.readUTF();
				item.description = dis.readUTF();
				item.quality = dis.readByte();
				item.kind = dis.readByte();
				item.subKind = dis.readByte();
				item.iconName = dis.readUTF();
				item.bindType = dis.readByte();
				item.useType = dis.readByte();
				item.targetType = dis.readByte();
				item.cooldown = dis.readShort();
				if (item.kind == 2) {
					item.cooldown = (short) (HeroPlayer.current().castCooldownMs / 1000);
				}
				item.price = dis.readShort();
				item.requiredLevel = dis.readByte();
				item.requiredClass = dis.readByte();
				item.stackLimit = dis.readShort();
				item.count = dis.readShort();
				item.iconId = dis.readShort();
				item.tradable = dis.readBoolean();
				item.duration = dis.readShort();
				item.effectValue = dis.readInt();
				item.effectType = dis.readByte();
				item.grade = dis.readByte();
				item.enabled = dis.readBoolean();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (HeroPlayer.itemData != null) {
				if (HeroPlayer.findItemIndex(item.id) != -1) break;
				int currentSize = HeroPlayer.itemData.length;
				ItemInfo[] itemTemp = HeroPlayer.itemData;
				HeroPlayer.itemData = new ItemInfo[currentSize + 1];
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
				HeroPlayer.itemData = new ItemInfo[] {item};
				HeroPlayer.itemCooldowns = new long[1];
			}
			
			MainCanvas.addChatMessage(GameResources.chineseText[320] + item.name, 2);
			if (item.kind != 0) {
				boolean assigned = false;
				for (int i = 0; i < HeroPlayer.current().skillBarSlots.length; i++) {
					for (int j = 0; j < 5; j++) {
						String slot = HeroPlayer.current().skillBarSlots[i][j];
						String type = UiPainter.getSegment(slot, 0);
						String id = UiPainter.getSegment(slot, 1);
						String name = UiPainter.getSegment(slot, 2);
						String level = UiPainter.getSegment(slot, 3);
						if (type.equals("1")) {
							if (item.id.equals(id)) {
								HeroPlayer.current().skillBarSlots[i][j] = type + ":" + id + ":" + name + ":" + level;
								assigned = true;
								MainCanvas.addChatMessage(GameResources.chineseText[321] + (i + 1) + GameResources.chineseText[322] + GameResources.chineseText[323] + (j + 1) + GameResources.chineseText[324], 2);
							}
						}
					}
				}
				if (assigned) {
					MainCanvas.saveServerList();
					return;
				}
				for (int i = 0; i < HeroPlayer.current().skillBarSlots.length; i++) {
					for (int j = 0; j < 5; j++) {
						if (!HeroPlayer.current().skillBarSlots[i][j].equals("-1:-1:-1:-1")) continue;
						HeroPlayer.current().skillBarSlots[i][j] = "1:" + item.id + ":" + item.name + ":" + item.iconId;
						
						MainCanvas.saveServerList();
						MainCanvas.addChatMessage(GameResources.chineseText[325] + (i + 1) + GameResources.chineseText[326] + GameResources.chineseText[327] + (j + 1) + GameResources.chineseText[328], 2);
						return;
					}
				}
			} else {
				return;
			}
			break;
		case 0x07001007:
			dis.readByte();
			String itemId = dis.readUTF();
			if ((HeroPlayer.itemData != null) && (HeroPlayer.itemData.length != 0)) {
				int currentSize = HeroPlayer.itemData.length;
				int removeIndex = HeroPlayer.findItemIndex(itemId);
				if (removeIndex != -1) {
					ItemInfo removed = HeroPlayer.itemData[removeIndex];
					MainCanvas.addChatMessage(GameResources.chineseText[329] + removed.name, 2);
					if (currentSize != 1) {
						ItemInfo[] itemTemp = HeroPlayer.itemData;
						HeroPlayer.itemData = new ItemInfo[currentSize - 1];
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
						HeroPlayer.itemData = null;
						HeroPlayer.itemCooldowns = null;
					}
					if (removed.kind != 0) {
						for (int i = 0; i < HeroPlayer.current().skillBarSlots.length; i++) {
							for (int j = 0; j < 5; j++) {
								String slot = HeroPlayer.current().skillBarSlots[i][j];
								String type = UiPainter.getSegment(slot, 0);
								String id = UiPainter.getSegment(slot, 1);
								if ((type.equals("1")) && (itemId.equals(id))) {
									if (!HeroPlayer.current().skillBarSlots[i][j].endsWith(":x")) {
										HeroPlayer.current().skillBarSlots[i][j] = HeroPlayer.current().skillBarSlots[i][j] + ":x";
										MainCanvas.saveServerList();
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
			EffectPool.loadEffectData(dis, dis.readShort());
			break;
		case 0x07001009:
			byte slotIndex = dis.readByte();
			byte skillLevel = dis.readByte();
			String targetSkill = dis.readUTF();
			ItemDef skillInfo = new ItemDef();
			skillInfo.readFrom(dis);
			skillInfo.level = skillLevel;
			skillInfo.levelSynced = true;
			int idx = HeroPlayer.findSkillIndex(targetSkill);
			if (idx >= 0) {
				HeroPlayer.skillData.items[idx] = skillInfo;
				boolean modified = false;
				for (int i = 0; i < HeroPlayer.current().skillBarSlots.length; i++) {
					for (int j = 0; j < HeroPlayer.current().skillBarSlots[0].length; j++) {
						String slot = HeroPlayer.current().skillBarSlots[i][j];
						String type = UiPainter.getSegment(slot, 0);
						String id = UiPainter.getSegment(slot, 1);
						if ((type.equals(slotIndex + "")) && (id.equals(targetSkill))) {
							HeroPlayer.current().skillBarSlots[i][j] = slotIndex + ":" + skillInfo.id + ":" + skillInfo.name + ":" + skillInfo.iconId;
							if ((skillInfo.level <= 0) && (!HeroPlayer.current().skillBarSlots[i][j].endsWith(":x"))) {
								HeroPlayer.current().skillBarSlots[i][j] = HeroPlayer.current().skillBarSlots[i][j] + ":x";
							}
							modified = true;
						}
					}
				}
				if (modified) {
					MainCanvas.saveServerList();
				}
			}
			break;
		case 0x0700100A:
			HeroPlayer.current().autoCastEnabled = dis.readBoolean();
			break;
		case 0x0700100B:
			HeroPlayer.current().autoPotionEnabled = dis.readBoolean();
			break;
		case 0x0700100C:
			HeroPlayer.current().autoBuffEnabled = dis.readBoolean();
			break;
		case 0x0A001001:
			long followerId = dis.readLong();
			Actor follower = (Actor)TargetManager.findById(followerId);
			if (follower != null) {
				if ((follower.state != 5) && (follower.state != 4) && (HeroPlayer.current().findFollowerById(follower.id) == null)) {
					HeroPlayer.current().addFollower(follower);
				}
			} else if (HeroPlayer.current().findFollowerById(followerId) == null) {
				Actor partner = new Actor();
				partner.id = followerId;
				partner.name = dis.readUTF();
				partner.worldX = dis.readInt();
				partner.worldY = dis.readInt();
				partner.offsetX = dis.readInt();
				partner.offsetY = dis.readInt();
				partner.hp = dis.readShort();
				partner.codes = GameResources.parseCodes(dis.readUTF());
				HeroPlayer.current().addFollower(partner);
			}
			break;
		case 0x0A001002:
			long removeFollowerId = dis.readLong();
			HeroPlayer.current().removeFollower(removeFollowerId);
			break;
		case 0x0A001003:
			HeroPlayer.current().clearFollowers();
			break;
		case 0x0A001004:
			HeroPlayer.current().setActiveFollower(dis.readLong());
			break;
		case 0x0A001005:
			Actor syncFollower = HeroPlayer.current().findFollowerById(dis.readLong());
			if (syncFollower != null) syncFollower.partyState = dis.readInt();
			break;
		case 0x0A001006:
			Actor.defaultState = dis.readByte();
			break;
		case 0x0A001007:
			HeroPlayer.sessionFlag = dis.readBoolean();
			break;
		case 0x0C001000:
			Actor petActor = (Actor)TargetManager.findById(dis.readLong());
			if (petActor != null) ((Monster)petActor).behavior = dis.readByte();
			break;
		case 0x0C001001:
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
			Monster.loadDefinition(dis, pendingId);
			int objectCount = TargetManager.objects.size();
			for (int i = 0; i < objectCount; i++) {
				GameObject obj = (GameObject)TargetManager.objects.elementAt(i);
				if ((obj != null) && (obj.state == 2) && (((Monster)obj).pendingId == pendingId)) {
					short monsterId = Short.parseShort((String)Monster.registry.get("" + pendingId));
					obj.kind = monsterId;
					((Monster)obj).pendingId = -1L;
					if (obj.kind < 1000) {
						((Monster)obj).nameY = (short)(Monster.nameOffset((int)((short[])Actor.framesOf(monsterId).elementAt(((short[])Actor.sortLists.elementAt(monsterId))[0]))[1], monsterId) + Config.lineGap);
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
				int animGroupLen = ((short[])Actor.sortLists.elementAt(animMonster.animGroup)).length;
				if (animIndex * 3 + 3 <= animGroupLen) {
					animMonster.animIndex = animIndex;
					animMonster.animSub = animFrame;
				}
			}
			break;
		case 0x0F001000:
			HeroPlayer.current().castStartOffset = dis.readLong();
			break;
		case 0x15001000:
			MainCanvas.self.mapView = new PlayerUnit();
			MainCanvas.self.mapView.load(dis);
			GameObject existing = TargetManager.findById(MainCanvas.self.mapView.id);
			if (existing != null) {
				MainCanvas.self.mapView = (PlayerUnit)existing;
			}
			MainCanvas.self.setCurrentTarget(MainCanvas.self.mapView);
			if (HeroPlayer.current().direction == 12) {
				MainCanvas.self.mapView.autoMode = true;
			} else {
				MainCanvas.self.mapView.selected = true;
			}
			MainCanvas.self.showForm(null);
			EffectPool.addEffect(MainCanvas.self.mapView, 100);
			TileMap.needsRedraw = true;
			break;
		case 0x15001001:
			Actor trailActor = (Actor)TargetManager.findById(dis.readLong());
			if (trailActor != null) ((PlayerUnit)trailActor).setTrailSize(dis.readByte());
			break;
		case 0x15001003:
			HeroPlayer.isMirrored();
			break;
		case 0x17001000:
			Actor mirrorActor = (Actor)TargetManager.findById(dis.readLong());
			if (mirrorActor != null) {
				boolean mirrorVisible = dis.readBoolean();
				byte mirrorMode = dis.readByte();
				if ((mirrorMode != 0) && (MainCanvas.jadVersion != 0)) {
					if (mirrorMode == 1) {
						if (MainCanvas.jadVersion == 1) mirrorActor.mirrored = mirrorVisible;
						else mirrorActor.mirrorMode1 = mirrorVisible;
					} else if (mirrorMode == 2) {
						mirrorActor.mirrorMode2 = mirrorVisible;
					} else if (mirrorMode == 3) {
						if (MainCanvas.jadVersion == 1) mirrorActor.mirrored = mirrorVisible;
						else mirrorActor.mirrorMode3 = mirrorVisible;
					} else if (mirrorMode == 4) {
						if (MainCanvas.jadVersion == 1) mirrorActor.mirrored = mirrorVisible;
						else mirrorActor.mirrorMode4 = mirrorVisible;
					} else if (mirrorMode == 5) {
						if (MainCanvas.jadVersion == 1) mirrorActor.mirrored = mirrorVisible;
						else mirrorActor.mirrorMode5 = mirrorVisible;
					} else if (mirrorMode == 6) {
						if (MainCanvas.jadVersion == 1) mirrorActor.mirrored = mirrorVisible;
						else mirrorActor.mirrorMode6 = mirrorVisible;
					} else if (mirrorMode == 7) {
						if (MainCanvas.jadVersion == 1) mirrorActor.mirrored = mirrorVisible;
						else mirrorActor.mirrorMode7 = mirrorVisible;
					} else if (mirrorMode == 8) {
						if (MainCanvas.jadVersion == 1) mirrorActor.mirrored = mirrorVisible;
						else mirrorActor.mirrorMode8 = mirrorVisible;
					}
				} else {
					mirrorActor.mirrored = mirrorVisible;
				}
				
				int mirrorAnimIndex = 0x112;
				if (MainCanvas.jadVersion == 0) mirrorAnimIndex = 0x7B;
				if ((!mirrorActor.mirrored) && (!mirrorActor.mirrorMode1) && (!mirrorActor.mirrorMode2) && (!mirrorActor.mirrorMode3) && (!mirrorActor.mirrorMode4) && (!mirrorActor.mirrorMode5) && (!mirrorActor.mirrorMode6) && (!mirrorActor.mirrorMode7) && (!mirrorActor.mirrorMode8)) {
					mirrorActor.setAnimation((byte)0);
					mirrorAnimIndex = 0;
				}
				
				if ((mirrorActor == HeroPlayer.current()) && (HeroPlayer.current().direction != 2)) {
					MainCanvas.self.setRunning(true);
					MainCanvas.self.showForm(null);
					EffectPool.addEffect(mirrorActor, 100);
				}
				
				mirrorActor.nameY = (byte)(Actor.spriteHeight(mirrorAnimIndex, mirrorActor.codes) + Config.lineGap);
			}
			break;
		case 0x20001000:
			long petId = dis.readLong();
			Actor existingPet = (Actor)TargetManager.findById(petId);
			if (existingPet == null) {
				Pet newPet = new Pet(dis);
				newPet.id = petId;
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
				((Pet)childPet).master.linkedObject = null;
				TargetManager.remove(childPet);
			}
			break;
		case 0x20001003:
			Actor masterPet = (Actor)TargetManager.findById(dis.readLong());
			if (masterPet != null) ((Pet)masterPet).setMaster(((Pet)masterPet).master);
			break;
		case 0x20001004:
			Actor renamePet = (Actor)TargetManager.findById(dis.readLong());
			if (renamePet != null) renamePet.name = dis.readUTF();
			break;
		case 0x20001005:
			Actor namePet = (Actor)TargetManager.findById(dis.readLong());
			if (namePet != null) {
				Pet.names[0] = dis.readUTF();
				((Pet)namePet).showName = true;
			}
			break;
		case 0x20001006:
			HeroPlayer.keepMenuClosed = dis.readBoolean();
			break;
		case 0x25010000:
			byte effectCategory = dis.readByte();
			TimedEffect newEffect = null;
			if (effectCategory == 0) {
				newEffect = new TimedEffect(dis.readLong(), effectCategory);
			} else if (effectCategory == 1) {
				newEffect = new TimedEffect(dis.readLong(), dis.readLong(), effectCategory, dis.readByte());
			}
			if (newEffect != null) newEffect.load(dis);
			break;
		case 0x25010001:
			long removeEffectId = dis.readLong();
			TargetManager.removeLinked(removeEffectId);
			break;
		case 0x25010002:
			TargetManager.updateLinked(dis.readLong(), dis.readLong(), dis.readInt());
			break;
		case 0x25010003:
			long derivedId = dis.readLong();
			long sourceId = dis.readLong();
			byte auraLevel = dis.readByte();
			TimedEffect derivedEffect = new TimedEffect(derivedId, sourceId, (byte)1, auraLevel);
			derivedEffect.load(dis);
			break;
		case 0x26010000:
			MainCanvas.killFlag = true;
			MainCanvas.flagTimer = dis.readInt();
			MainCanvas.flagTimeLimit = dis.readInt();
			MainCanvas.killCount = dis.readInt();
			MainCanvas.deathCount = dis.readInt();
			break;
		case 0x26010001:
		case 0x26010002:
			MainCanvas.killFlag = false;
			MainCanvas.killCount = 0;
			MainCanvas.deathCount = 0;
			MainCanvas.flagTimer = -1;
			break;
		case 0x26010003:
			MainCanvas.targetMode = dis.readByte();
			int refX = dis.readInt();
			int refY = dis.readInt();
			int tx = TileMap.tileToScreenX(refX, refY);
			int ty = TileMap.tileToScreenY(refX, refY);
			MainCanvas.targetX = TileMap.screenToTileCol(tx, ty);
			MainCanvas.targetY = TileMap.screenToTileRow(tx, ty);
			break;
		case 0x26010004:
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
				if (!pathActor.pathMode) {
					pathActor.pathPoints = null;
					pathActor.setAnimation((byte)0);
					EffectPool.addEffect(HeroPlayer.current(), 100);
				} else {
					pathActor.setAnimation((byte)23);
					EffectPool.addEffect(HeroPlayer.current(), 100);
					MainCanvas.self.showForm(null);
				}
			}
			break;
		case 0x28001001:
			Actor pathOwner = HeroPlayer.current();
			if (pathOwner.pathMode) {
				pathOwner.pathPoints = new Vector();
			}
			int pointCount = dis.readInt();
			for (int i = 0; i < pointCount; i++) {
				int[] point = new int[] {dis.readInt(), dis.readInt(), dis.readByte()};
				pathOwner.pathPoints.addElement(point);
			}
			break;
		case 0x31010000:
			HeroPlayer.current().setMotion(dis.readByte(), dis.readInt(), true);
			break;
		case 0x31010001:
			Actor soundActor = (Actor)TargetManager.findById(dis.readLong());
			if (soundActor != null) soundActor.setMotion(dis.readByte(), dis.readInt(), true);
			break;
		}
		dis.close();
		bais.close();
	}
}
