/*
 * The first test gives TileMap the screen size and scroll settings and builds a TileMap with five
 * page slots. For each tile id 0 to 5 it loads that tile's pages from the "png" pak and checks
 * that exactly one page arrives, or none for tile 0, at the expected size. It also checks that
 * every page is used by some tile and that the loading picture is as wide as the screen. The
 * second test asks for a path from a cell to itself on a 3 x 3 grid.
 */
package game.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.App;
import app.download.GameResources;
import app.download.MainCanvas;
import app.ui.Image;

import com.main.JZlaucher.MainActivity;

import game.SpriteLoader;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class MapTileDataTest {

	@Test
	public void eachTileLoadsItsOwnPageAndTheLoadingPictureLoads() {
		Robolectric.buildActivity(MainActivity.class).create();
		MainCanvas canvas = new MainCanvas(App.instance);
		// These statics are set before construction, so the TileMap built next sees the real
		// screen size.
		MainCanvas.screenWidth = canvas.getWidth();
		MainCanvas.screenHeight = canvas.getHeight();
		TileMap.scrollEnabled = true;
		TileMap.viewWidth = MainCanvas.screenWidth;
		TileMap.viewHeight = MainCanvas.screenHeight;
		new TileMap();
		int pages = TileMap.pageImages.length;
		assertEquals(5, pages);

		// 0 empty, 1 grass, 2 stone, 3 wall, 4 door, 5 water: one 64-wide page each, walls and
		// doors a cell high.
		int[] heights = { 0, 32, 32, 64, 64, 32 };
		// Marks each page that some tile loaded, across all six tiles.
		boolean[] used = new boolean[pages];
		GameResources.loadPak("png");
		for (int tile = 0; tile < heights.length; tile++) {
			// A fresh empty array for each tile means any non-null slot came from this loadPages
			// call alone.
			TileMap.pageImages = new Image[pages];
			TileMap.loadPages(tile);
			int loaded = 0;
			for (int page = 0; page < pages; page++) {
				Image image = TileMap.pageImages[page];
				if (image != null) {
					loaded++;
					used[page] = true;
					assertEquals(64, image.getWidth());
					assertEquals("tile " + tile, heights[tile], image.getHeight());
				}
			}
			assertEquals("tile " + tile, tile == 0 ? 0 : 1, loaded);
		}
		// Tiles 1 to 5 each load exactly one page, so all five slots are marked only if each of
		// them takes a different page.
		for (boolean page : used) {
			assertTrue(page);
		}

		// The loading picture, stretched to the screen.
		SpriteLoader.loadDefault();
		assertEquals(MainCanvas.screenWidth, SpriteLoader.sprite.getWidth());
	}

	@Test
	public void aPathToTheCellTheWalkerStandsOnIsThatCell() {
		TileMap.tilesWide = 3;
		TileMap.tilesHigh = 3;
		// Start and goal are both (1, 1), so the path holds just that cell, whose index 1 * 3 + 1
		// = 4 is checked below.
		Vector path = TileMap.findPath(1, 1, 1, 1);
		assertEquals(1, path.size());
		assertEquals(1 * 3 + 1, ((PathNode) path.elementAt(0)).cell);
	}
}
