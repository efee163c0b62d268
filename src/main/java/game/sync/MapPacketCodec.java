/*
 * Decodes server packet bodies by type into the static state of TileMap, MainCanvas and
 * HeroPlayer. It also builds request bodies by packet id. The loaded flag is shared with
 * MapLoadingThread: each map-loading case starts that thread before TileMap.loadMap, so the screen
 * keeps updating, and then sets loaded, which ends it. buildPacket clears the flag for request
 * 33554433.
 */
package game.sync;

import app.download.MainCanvas;
import app.download.GameResources;
import app.ui.Image;
import app.world.HeroPlayer;
import app.world.TargetManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class MapPacketCodec
{
    /**
     * The flag is volatile so that the MapLoadingThread loop sees a change made on the decoding
     * thread.
     */
    public static volatile boolean loaded;

    private static int readLength(DataInputStream dis) throws IOException
    {
        // The length is checked against the bytes left before any array is allocated. Example: a
        // length of 20 with 10 bytes remaining throws EOFException.
        int length = dis.readInt();
        if(length < 0 || length > dis.available())
        {
            throw new EOFException();
        }
        return length;
    }

    public static void applyPacket(int type, byte body[]) throws IOException
    {
        // Every call reads from a new stream over the body. A type that no case matches reads
        // nothing.
        ByteArrayInputStream bis = new ByteArrayInputStream(body);
        DataInputStream dis = new DataInputStream(bis);
        switch(type)
        {
        // Reads the map name, skips one byte, reads the scene mode, then reads a count byte
        // followed by that many labels, each given as two ints and a name.
        case 33558528:
            TileMap.mapName = dis.readUTF();
            dis.readByte();
            MainCanvas.sceneMode = dis.readByte();
            TileMap.labelPositions = null;
            TileMap.labelPositions = new int[dis.readByte()][2];
            TileMap.labelNames = new String[TileMap.labelPositions.length];
            for(int i = 0; i < TileMap.labelPositions.length; i++)
            {
                TileMap.labelPositions[i][0] = dis.readInt();
                TileMap.labelPositions[i][1] = dis.readInt();
                TileMap.labelNames[i] = dis.readUTF();
            }

            // After the labels come the map bytes, prefixed by their length.
            byte t[] = new byte[readLength(dis)];
            for(int j = 0; j < t.length; j++)
            {
                t[j] = dis.readByte();
            }

            TargetManager.clear();
            // The loading thread starts only when jadVersion is non-zero. It ends once loaded is
            // set after loadMap returns.
            if(MainCanvas.jadVersion != 0)
            {
                new MapLoadingThread().start();
            }
            TileMap.loadMap(t);
            loaded = true;
            break;

        // Mode 0 is the mode in which Npc.read takes pixel coordinates.
        case 33558529:
            TileMap.pageSlots = null;
            TileMap.mode = 0;
            TileMap.saveKey = dis.readUTF();
            TileMap.mapName = dis.readUTF();
            TileMap.drawColor = dis.readInt();
            TileMap.loadBackground();
            TileMap.description = dis.readUTF();
            // A description equal to the literal text "description" leaves MainCanvas.lines as it
            // was.
            if(!"description".equals(TileMap.description))
            {
                MainCanvas.lines = MainCanvas.splitText(TileMap.description);
            }
            HeroPlayer.getInstance().pixelX = dis.readInt();
            HeroPlayer.getInstance().pixelY = dis.readInt();
            // In this mode, the hero's tile fields hold the same pixel values as pixelX and
            // pixelY.
            HeroPlayer.getInstance().tileX = HeroPlayer.getInstance().pixelX;
            HeroPlayer.getInstance().tileY = HeroPlayer.getInstance().pixelY;
            TileMap.heroNode = dis.readInt();
            // The world value is stored one higher than the value sent.
            TileMap.heroWorld = dis.readInt() + 1;
            // && binds tighter than ||, so state 3 is set for gameState 4 or 7, or for gameState 2
            // when a current player exists.
            if(MainCanvas.gameState == 4 || MainCanvas.gameState == 7
                    || MainCanvas.gameState == 2 && MainCanvas.self.hasCurrentPlayer)
            {
                MainCanvas.self.setState((byte) 3);
            }
            // Action 33554438 is sent only when TileMap holds history under this save key.
            if(TileMap.hasHistory(TileMap.saveKey))
            {
                MainCanvas.socket.sendAction(33554438, null);
            }
            break;

        case 33558530:
            MainCanvas.setScreenMode((byte) 0);
            HeroPlayer.tryStepAway(MainCanvas.self.currentPlayer);
            break;

        case 33558531:
            MainCanvas.sceneMode = dis.readByte();
            break;

        case 33558532:
            WorldMap.load(dis);
            MainCanvas.gameState = 7;
            MainCanvas.self.setBusy(true);
            // Any pending key state is cleared once the world map has been loaded.
            MainCanvas.self.clearKeys();
            break;

        case 33558533:
            TileMap.setTileLayer(dis.readShort(), dis.readShort(), dis.readByte(), dis.readByte(), dis.readByte());
            break;

        // Begins a map streamed by zones. It resets the zone window's progress flags and restore
        // count. Mode becomes 1, or 2 when jadVersion is 0.
        case 33558544:
            GameResources.clearCache();
            TileMap.zoneWindow.countingZones = true;
            TileMap.zoneWindow.restoredFromCache = false;
            TileMap.zoneWindow.zonesRequested = false;
            TileMap.zoneWindow.restoresDone = false;
            TileMap.zoneWindow.zonesArrived = false;
            TileMap.zoneWindow.pendingRestores = 0;
            TileMap.mode = 1;
			if(MainCanvas.jadVersion == 0)
			{
				TileMap.mode = 2;
                TileMap.firstLayout = true;
			}
            TileMap.zoneWindow.ready = true;
            TileMap.mapData.title = dis.readUTF();
            MapLevel.currentMessage = dis.readUTF();
            TileMap.mapData.subtitle = dis.readUTF();
            HeroPlayer.getInstance().tileX = dis.readInt();
            HeroPlayer.getInstance().tileY = dis.readInt();
            TileMap.mapData.startX = dis.readInt();
            TileMap.mapData.startY = dis.readInt();
            TileMap.mapData.flags = dis.readByte();

            // The mask bytes are length-checked and then read in one readFully call. They are
            // passed to mapData.load once the labels have been read.
            byte masks[] = new byte[readLength(dis)];
            dis.readFully(masks);
            TileMap.mapData.labelCells = null;
            TileMap.mapData.labelCells = new int[dis.readByte()][2];
            TileMap.mapData.labelShown = null;
            TileMap.mapData.labelShown = new boolean[TileMap.mapData.labelCells.length];
            TileMap.mapData.labelZones = new byte[TileMap.mapData.labelCells.length];
            TileMap.mapData.names = new String[TileMap.mapData.labelCells.length];
            for(int k = 0; k < TileMap.mapData.labelCells.length; k++)
            {
                TileMap.mapData.labelCells[k][0] = dis.readInt();
                TileMap.mapData.labelCells[k][1] = dis.readInt();
                TileMap.mapData.names[k] = dis.readUTF();
            }

            TileMap.mapData.load(masks);
            // The slot count comes from the existing pageImages array, so that array must already
            // exist. It is then replaced by an empty array of the same length, and every slot
            // starts at -1.
            short len = (short) TileMap.pageImages.length;
            TileMap.pageSlots = new short[len];
            for(int i = 0; i < len; i++)
                TileMap.pageSlots[i] = -1;

            TileMap.pageImages = null;
            TileMap.pageImages = new Image[len];
            MainCanvas.self.setState((byte) 3);
            break;

        // In mode 2 this packet carries a whole map, loaded as in the first case. In any other
        // mode its bytes are applied to mapData as an update. loaded is set in both branches.
        case 33558545:
            if(TileMap.mode == 2)
                MainCanvas.self.setState((byte) 3);
            TileMap.mapData.title = dis.readUTF();
            TileMap.mapData.zoneId = dis.readShort();
            // t is the array declared in the first case. A switch shares one scope, so each later
            // case assigns it before using it.
            t = new byte[readLength(dis)];
            dis.readFully(t);
            if(TileMap.mode == 2)
            {
                TargetManager.clear();
                if(MainCanvas.jadVersion != 0)
                {
                    new MapLoadingThread().start();
                }
                TileMap.loadMap(t);
                loaded = true;
            } else
            {
                TileMap.mapData.applyUpdate(t);
            }
            loaded = true;
            break;

        case 33558546:
        	TileMap.loadCount = dis.readInt();
            break;

        case 33558547:
            // Reads the map bytes one at a time, after checking their length.
            int packetLength = readLength(dis);
            t = new byte[packetLength];
            for(int i = 0; i < packetLength; i++)
            {
                t[i] = dis.readByte();
            }

            TargetManager.clear();
            if(MainCanvas.jadVersion != 0)
            {
                new MapLoadingThread().start();
            }
            TileMap.loadMap(t);
            loaded = true;
            break;

        // Reads the same header as the first case, but the map bytes come from the history stored
        // under the current saveKey. When takeHistory returns null, nothing is loaded and loaded
        // keeps its value.
        case 33558548:
            TileMap.mapName = dis.readUTF();
            dis.readByte();
            MainCanvas.sceneMode = dis.readByte();
            TileMap.labelPositions = null;
            TileMap.labelPositions = new int[dis.readByte()][2];
            TileMap.labelNames = new String[TileMap.labelPositions.length];
            for(int i = 0; i < TileMap.labelPositions.length; i++)
            {
                TileMap.labelPositions[i][0] = dis.readInt();
                TileMap.labelPositions[i][1] = dis.readInt();
                TileMap.labelNames[i] = dis.readUTF();
            }

            SaveSlot slot = TileMap.takeHistory(TileMap.saveKey);
            if(slot != null)
            {
                TargetManager.clear();
                // The saved version becomes the draw colour before the background is reloaded.
                TileMap.drawColor = slot.version;
                TileMap.loadBackground();
                if(MainCanvas.jadVersion != 0)
                {
                    new MapLoadingThread().start();
                }
                TileMap.loadMap(slot.data);
                loaded = true;
            }
            break;
        }

        // An exception thrown while decoding skips these closes. For byte-array streams, close has
        // no effect.
        dis.close();
        bis.close();
    }

    /**
     * Returns the request body for a packet id. An id that no case matches gives an empty array.
     */
    public static byte[] buildPacket(int packetId) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        switch(packetId)
        {
        case 33554433:
            // Clears loaded; a later map packet sets it again once its map is loaded.
            loaded = false;
            dos.writeByte(TileMap.doorIndex);
            break;

        case 33554438:
            // Writes one count byte and then that many names from historyNames.
            byte count = (byte) TileMap.history.size();
            String names[] = TileMap.historyNames();
            dos.writeByte(count);
            for(int i = 0; i < count; i++)
            {
                dos.writeUTF(names[i]);
            }
            break;

        case 33554439:
            dos.writeUTF(TileMap.saveKey);
            break;

        case 33554440:
            dos.writeInt(WorldMap.selected);
            break;

        case 33554448:
            // Writes the current map title, then the zone the window requested.
            dos.writeUTF(TileMap.mapData.title);
            dos.writeShort(TileMap.zoneWindow.requestedZone);
            break;
        }
        // DataOutputStream writes straight through to baos, so the bytes are complete without a
        // flush.
        byte result[] = baos.toByteArray();
        dos.close();
        baos.close();
        return result;
    }

}
