/*
 * Builds the body of an outgoing message from current client state; MessageChannel.sendAction
 * calls it when no text is given. The top byte of the id selects a group, as in
 * MessageChannel.dispatchReceived: the first two listed sets of groups are encoded here by exact
 * id with DataOutputStream, while groups 18, 1 and 2 are handed to other codecs. Any id that no
 * case matches, and any case whose required selection is missing, yields an empty body.
 */
package app.wap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketEncoder {
    /**
     * Returns an empty array for unknown ids; IOException can come only from the stream writes or
     * the delegated codecs.
     */
    public static byte[] buildPayload(int id) throws IOException {
        byte[] payload = new byte[0];
        // For example, 50331657 >> 24 is 3, since 3 × 16777216 = 50331648; the low 24 bits then
        // tell messages within a group apart.
        switch (id >> 24) {
            case 3: 
            case 4: 
            case 5: 
            case 7: 
            // Groups 8 and 40 are accepted, but no exact id is listed for them, so they get an
            // empty body.
            case 8: 
            case 10: 
            case 12: 
            case 15: 
            case 21: 
            case 23: 
            case 32: 
            case 40: {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                switch (id) {
                    // Six big-endian shorts in a fixed order: hp, maxHp, mp, maxMp, then the
                    // target cell; the flag is set only after all six are written.
                    case 50331657: {
                        dataOutputStream.writeShort(app.world.HeroPlayer.getInstance().hp);
                        dataOutputStream.writeShort(app.world.HeroPlayer.getInstance().maxHp);
                        dataOutputStream.writeShort(app.world.HeroPlayer.getInstance().mp);
                        dataOutputStream.writeShort(app.world.HeroPlayer.getInstance().maxMp);
                        // The server routes the hero to the cell the failed search was for.
                        dataOutputStream.writeShort(app.world.HeroPlayer.getInstance().targetX);
                        dataOutputStream.writeShort(app.world.HeroPlayer.getInstance().targetY);
                        app.download.MainCanvas.statsSent = true;
                        break;
                    }
                    case 50331655: {
                        int length = app.download.MainCanvas.self.settingsBytes.length;
                        // Sends the settings bytes from index 13 to the end; with 13 or fewer
                        // bytes the body is empty.
                        int index = 13;
                        while (index < length) {
                            dataOutputStream.writeByte(app.download.MainCanvas.self.settingsBytes[index]);
                            ++index;
                        }
                        break;
                    }
                    case 352321537: {
                        // Mode 0 sends pixel coordinates and any other mode sends tile
                        // coordinates, both as two ints, x then y.
                        if (game.sync.TileMap.mode == 0) {
                            dataOutputStream.writeInt(app.download.MainCanvas.self.currentPlayer.pixelX);
                            dataOutputStream.writeInt(app.download.MainCanvas.self.currentPlayer.pixelY);
                            break;
                        }
                        dataOutputStream.writeInt(app.download.MainCanvas.self.currentPlayer.tileX);
                        dataOutputStream.writeInt(app.download.MainCanvas.self.currentPlayer.tileY);
                        break;
                    }
                    case 352321538: {
                        // With no selection the body stays empty instead of carrying some default
                        // id.
                        if (app.world.TargetManager.selected == null) break;
                        dataOutputStream.writeLong(app.world.TargetManager.selected.objectId);
                        break;
                    }
                    case 352321550: {
                        dataOutputStream.writeByte(game.sync.TileMap.doorIndex);
                        break;
                    }
                    case 50331652: {
                        // Each flag becomes flag × 30 − 10, raised to 0 if negative: flag 0 gives
                        // 0 and flag 2 gives 50. writeByte keeps only the low eight bits, so flag
                        // 9 (260) is sent as 4.
                        dataOutputStream.writeByte(app.world.HeroPlayer.getInstance().unitFlagA * 30 - 10 < 0 ? 0 : app.world.HeroPlayer.getInstance().unitFlagA * 30 - 10);
                        dataOutputStream.writeByte(app.world.HeroPlayer.getInstance().unitFlagB * 30 - 10 < 0 ? 0 : app.world.HeroPlayer.getInstance().unitFlagB * 30 - 10);
                        break;
                    }
                    case 50331648: {
                        if (game.sync.TileMap.mode == 0) {
                            dataOutputStream.writeInt(app.world.HeroPlayer.getInstance().pixelX);
                            dataOutputStream.writeInt(app.world.HeroPlayer.getInstance().pixelY);
                            break;
                        }
                        dataOutputStream.writeInt(app.world.HeroPlayer.getInstance().tileX);
                        dataOutputStream.writeInt(app.world.HeroPlayer.getInstance().tileY);
                        break;
                    }
                    case 117440516: {
                        app.world.ItemDef subSkill = app.world.HeroPlayer.getInstance().getCurrentSkill();
                        // Kinds 0 and 1 are sent as themselves and any other kind as -1, followed
                        // by the skill name in modified UTF-8.
                        if (subSkill.kind == 0) {
                            dataOutputStream.writeByte(0);
                        } else if (subSkill.kind == 1) {
                            dataOutputStream.writeByte(1);
                        } else {
                            dataOutputStream.writeByte(-1);
                        }
                        dataOutputStream.writeUTF(subSkill.name);
                        break;
                    }
                    case 536870926: {
                        if (app.world.TargetManager.selected == null) break;
                        dataOutputStream.writeLong(app.world.TargetManager.selected.objectId);
                        break;
                    }
                    case 117440513: {
                        if (app.world.TargetManager.selected == null) break;
                        // Unlike 117440516, this case needs a selection and appends the target's
                        // id after the skill fields.
                        app.world.ItemDef subSkill = app.world.HeroPlayer.getInstance().getCurrentSkill();
                        if (subSkill.kind == 0) {
                            dataOutputStream.writeByte(0);
                        } else if (subSkill.kind == 1) {
                            dataOutputStream.writeByte(1);
                        } else {
                            dataOutputStream.writeByte(-1);
                        }
                        dataOutputStream.writeUTF(subSkill.name);
                        dataOutputStream.writeLong(app.world.TargetManager.selected.objectId);
                        break;
                    }
                    case 83886080: {
                        if (app.world.TargetManager.selected == null) break;
                        dataOutputStream.writeLong(app.world.TargetManager.selected.objectId);
                        break;
                    }
                    case 201326595: // look at the target (command 64): the selection, as for talk
                    case 201326593: {
                        if (app.world.TargetManager.selected == null) break;
                        // Clears the busy flag as a side effect of building the body, before the
                        // target id is written.
                        app.download.MainCanvas.self.setBusy(false);
                        dataOutputStream.writeLong(app.world.TargetManager.selected.objectId);
                    }
                }
                payload = byteArrayOutputStream.toByteArray();
                dataOutputStream.close();
                byteArrayOutputStream.close();
                break;
            }
            case 6: 
            case 9: 
            case 11: 
            case 13: 
            case 17: {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                switch (id) {
                    case 100663320: {
                        // Sends the stored last-target id without checking the current selection.
                        dataOutputStream.writeLong(app.world.HeroPlayer.lastTargetId);
                        break;
                    }
                    case 100663321: {
                        dataOutputStream.writeByte(app.world.HeroPlayer.attackMode);
                    }
                }
                payload = byteArrayOutputStream.toByteArray();
                dataOutputStream.close();
                byteArrayOutputStream.close();
                break;
            }
            case 18: {
                // Groups 18, 1 and 2 are built by the same classes that
                // MessageChannel.dispatchReceived uses to handle incoming messages of those
                // groups.
                payload = app.download.ChatManager.serialize(id);
                break;
            }
            case 1: {
                payload = app.download.PacketCodec.buildMessage(id);
                break;
            }
            case 2: {
                payload = game.sync.MapPacketCodec.buildPacket(id);
            }
        }
        return payload;
    }
}
