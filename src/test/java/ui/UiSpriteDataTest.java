/*
 * Loads the UI tables and sheets, then reads the private id tables by reflection. Each of the 840
 * UI ids and every glyph must name a loaded sheet and a frame that fits its grid, and the panel,
 * ball, chest and ball images must be present. It then reloads with jadVersion 0 and checks which
 * sheets that loader skips. Finally it sets jadVersion to 2.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.core.App;
import app.download.GameResources;
import app.download.MainCanvas;

import com.main.JZlaucher.MainActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class UiSpriteDataTest {

	/** The highest glyph id the code draws (id - 840 indexes /uiId1.dat): the heal numbers' prefix, 61 + 840 + 10. */
	private static final int LAST_GLYPH = 911;

	@Test
	public void everyUiIdAndGlyphMapsToALoadedFrame() throws Exception {
		Robolectric.buildActivity(MainActivity.class).create();
		MainCanvas canvas = new MainCanvas(App.instance);
		MainCanvas.sprites = new GameResources();
		UiPainter.loadUiData("ui");
		GameResources.loadUiData2("ui1");
		UiPainter.loadPanelSprites();
		canvas.setSpriteSet(MainCanvas.sprites);

		// Ids below 840 index /uiId.dat: a sprite slot, then a frame of it.
		byte[] ids = table(UiPainter.class, "uiIds");
		// Two bytes per id, a sheet slot and a frame, so 840 ids take 1680 bytes.
		assertEquals(840 * 2, ids.length);
		for (int id = 0; id < 840; id++) {
			// Id 3 reads bytes 6 and 7, both read as unsigned.
			assertFrame("ui id " + id, UiPainter.sprites[ids[id << 1] & 0xff], ids[(id << 1) + 1] & 0xff);
		}
		assertNotNull(UiPainter.sprites[8]);
		byte[] glyphs = table(GameResources.class, "spriteIndex");
		// Glyph 911 sits at index 911 - 840 = 71 of the glyph table, so the table must hold more
		// than 71 pairs.
		assertTrue(glyphs.length / 2 > LAST_GLYPH - 840);
		for (int glyph = 0; glyph < glyphs.length / 2; glyph++) {
			// Glyph 840 + i uses the pair at bytes 2i and 2i + 1, a slot in sprites2 and a frame
			// of that sheet.
			assertFrame("glyph " + (840 + glyph), GameResources.sprites2[glyphs[glyph << 1]], glyphs[(glyph << 1) + 1]);
		}

		for (PictureInfo panel : UiPainter.panelSprites) {
			assertNotNull(panel);
		}
		for (PictureInfo ball : UiPainter.ballSprites) {
			assertNotNull(ball);
		}
		assertNotNull(UiPainter.chestImage);
		assertNotNull(UiPainter.ballImage);

		// The keypad build reads the same /uiId.dat through its own loader, which finds every sheet
		// but those it skips, and it draws the balls too.
		MainCanvas.jadVersion = 0;
		try {
			// A fresh empty array ensures the ball check below sees only what the keypad loader
			// fills in.
			UiPainter.ballSprites = new PictureInfo[UiPainter.ballSprites.length];
			UiPainter.loadUiData("ui");
			UiPainter.loadPanelSprites();
			for (int i = 0; i < UiPainter.sprites.length; i++) {
				// Exactly sheets 2, 6, 9 and 13 stay unloaded; every other slot must be filled.
				assertEquals("keypad sheet " + i, i == 2 || i == 6 || i == 9 || i == 13, UiPainter.sprites[i] == null);
			}
			for (int id = 0; id < 840; id++) {
				assertNotNull("keypad ui id " + id, UiPainter.sprites[ids[id << 1] & 0xff]);
			}
			for (PictureInfo ball : UiPainter.ballSprites) {
				assertNotNull(ball);
			}
		} finally {
			// Setting 2 in finally leaves later tests with that version even when an assertion
			// above fails.
			MainCanvas.jadVersion = 2;
		}
	}

	/**
	 * Reads a private static byte array by reflection; a renamed field throws
	 * NoSuchFieldException.
	 */
	private static byte[] table(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return (byte[]) field.get(null);
	}

	private static void assertFrame(String where, PictureInfo sprite, int frame) {
		assertNotNull(where, sprite);
		// Frames are counted as columns times rows: a 128 x 64 sheet of 32 x 32 frames has 4 * 2 =
		// 8 frames, numbered 0 to 7.
		int frames = (sprite.image.getWidth() / sprite.width) * (sprite.image.getHeight() / sprite.height);
		assertTrue(where + " frame " + frame + " of " + frames, frame >= 0 && frame < frames);
	}
}
