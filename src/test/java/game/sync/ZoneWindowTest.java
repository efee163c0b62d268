package game.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.App;
import app.download.MainCanvas;
import app.world.HeroPlayer;

import com.main.JZlaucher.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The 3 x 3 window of zones of a world streamed in zones (map mode 1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class ZoneWindowTest {

	@Test
	public void aCornerMoveCarriesEachZoneOneCellOver() throws Exception {
		Robolectric.buildActivity(MainActivity.class).create();
		MainCanvas canvas = new MainCanvas(App.instance);
		MainCanvas.screenWidth = canvas.getWidth();
		MainCanvas.screenHeight = canvas.getHeight();
		HeroPlayer hero = HeroPlayer.getInstance();
		canvas.currentPlayer = hero;
		TileMap.mode = 1;
		TileMap.zoneWindow = new ZoneWindow();
		TileMap.mapData = new MapLevel();
		TileMap.mapData.labelCells = new int[0][];
		TileMap.mapData.labelZones = new byte[0];
		TileMap.mapData.names = new String[0];
		TileMap.mapData.labelShown = new boolean[0];
		// 4 x 4 zones of 2 x 2 cells of 64 x 32; the hero stands on cell (2, 2), in zone 5.
		hero.tileX = 256;
		hero.tileY = 80;
		ByteArrayOutputStream geometry = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(geometry);
		for (int value : new int[] { 8, 8, 64, 32, 8, 2, 2 }) {
			out.writeInt(value);
		}
		TileMap.mapData.load(geometry.toByteArray());
		ZoneWindow window = TileMap.zoneWindow;
		assertEquals(5, window.zoneIds[4]);
		// Every zone has arrived, its cells showing tile zone + 1.
		for (int x = 0; x < 6; x++) {
			for (int y = 0; y < 6; y++) {
				TileMap.tileIds[x][y] = (short) (window.zoneIds[x / 2 * 3 + y / 2] + 1);
			}
		}

		// On the window's corner cell the window moves to zone 0, the world's corner.
		hero.cellX = 0;
		hero.cellY = 0;
		window.advance();
		assertEquals(0, window.zoneIds[4]);
		short[] zones = new short[9];
		for (int cell = 0; cell < 9; cell++) {
			zones[cell] = (short) (TileMap.tileIds[cell / 3 * 2][cell % 3 * 2] - 1);
		}
		// Zones 0, 1, 4 and 5 move from cells 0, 1, 3 and 4 to 4, 5, 7 and 8; the others are off the map.
		assertArrayEquals(new short[] { -1, -1, -1, -1, 0, 1, -1, 4, 5 }, zones);
	}

	@Test
	public void aZoneShorterThanItsHeaderIsDroppedAndTheWindowKept() throws Exception {
		TileMap.zoneWindow = new ZoneWindow();
		TileMap.mapData = new MapLevel();
		ZoneWindow.cellWidth = 2;
		ZoneWindow.cellHeight = 2;
		// A 2 x 2 zone in the legacy format whose cells stop after the first.
		ByteArrayOutputStream zone = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(new GZIPOutputStream(zone));
		out.writeUTF("MAP2");
		for (int value : new int[] { 2, 2, 64, 32, 8 }) {
			out.writeInt(value);
		}
		out.write(new byte[] { (byte) 0xC0, 1, 0 });
		out.close();
		TileMap.mapData.applyUpdate(zone.toByteArray());
		assertTrue(TileMap.zoneWindow.ready);
		assertFalse(TileMap.zoneWindow.heroToPlace);
	}
}
