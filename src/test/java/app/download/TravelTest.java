package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.world.HeroPlayer;

import game.sync.TileMap;
import game.sync.WorldMap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ui.XmlWidget;

/**
 * Travel through MainActivity and the server stand-in: the world map and its search, the flight,
 * the map history, the server's route, and the world streamed in zones (map modes 1 and 2).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TravelTest {

	@Test
	public void theWorldMapSearchFliesTheHeroThereAndAFarTapGetsTheServersRoute() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream conversation = new ByteArrayOutputStream();
		System.setOut(new PrintStream(conversation, true));
		try (GameRun run = new GameRun()) {
			run.inWorld();
			HeroPlayer hero = HeroPlayer.getInstance();
			openWorldMap(run);
			// The map's background shows around its nodes, no panel hides them.
			int y = 60;
			int background = 0xFF000000 | XmlWidget.blendColor(XmlWidget.palettes[0][0], XmlWidget.palettes[0][1], y - 14, MainCanvas.screenHeight - 28);
			assertEquals(background, pixel(run, MainCanvas.screenWidth - 20, y));
			int selected = WorldMap.selected;
			run.press(KeyEvent.KEYCODE_DPAD_RIGHT);
			assertNotEquals(selected, WorldMap.selected);

			search(run, "Núi Lửa");
			run.waitFor("the unknown place", () -> MainCanvas.chatQueue.toString().contains("Núi Lửa"));
			search(run, "Rừng Sâu");
			run.waitFor("the flight", () -> hero.pathMode);
			run.press(KeyEvent.KEYCODE_BACK);
			shown(run, "Rừng Sâu");
			// Back in the village, a map seen before comes from the client's own history.
			openWorldMap(run);
			search(run, "Làng Đá");
			run.waitFor("the flight", () -> hero.pathMode);
			run.press(KeyEvent.KEYCODE_BACK);
			shown(run, "Làng Đá");
			assertTrue(conversation.toString().contains("sent 0x02001014, map m1"));

			// Over the plain's long fence the client's own search gives up and the server routes him.
			openWorldMap(run);
			search(run, "Thảo Nguyên");
			run.waitFor("the flight", () -> hero.pathMode);
			run.press(KeyEvent.KEYCODE_BACK);
			shown(run, "Thảo Nguyên");
			int x = hero.cellX - 3;
			int top = hero.cellY;
			tap(run, TileMap.tileToScreenX(x, top) - TileMap.viewX, TileMap.tileToScreenY(x, top) - TileMap.viewY);
			run.waitFor("the walk round the fence", () -> hero.cellY > top + 3);
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void theZoneWorldLoadsTheNextZonesAsTheHeroWalksInBothMapModes() throws Exception {
		// jadVersion 2 (the shipped build): a window of 3 x 3 zones that moves with the hero.
		try (GameRun run = new GameRun()) {
			throughTheGate(run.inWorld(), 1);
			run.keyDown(KeyEvent.KEYCODE_DPAD_DOWN);
			run.waitFor("the window to move", () -> TileMap.zoneWindow.zoneIds[4] != 5);
			run.keyUp(KeyEvent.KEYCODE_DPAD_DOWN);
			run.waitFor("the zones it asked for", () -> {
				for (byte[] column : TileMap.tileFlags) {
					for (byte flags : column) {
						if (flags == 32) {
							return false;
						}
					}
				}
				return true;
			});
		}
		// jadVersion 0: one zone at a time, the next one asked for once at its border.
		PrintStream out = System.out;
		ByteArrayOutputStream conversation = new ByteArrayOutputStream();
		System.setOut(new PrintStream(conversation, true));
		try (GameRun run = new GameRun("jadVersion", "0")) {
			HeroPlayer hero = throughTheGate(run.inWorld(), 2);
			run.keyDown(KeyEvent.KEYCODE_DPAD_DOWN);
			run.waitFor("the next zone", () -> MainCanvas.gameState == 4 && TileMap.mapData.zoneOfCell(hero.worldX, hero.worldY) != 5);
			run.keyUp(KeyEvent.KEYCODE_DPAD_DOWN);
			// A frame painted to its end lets the key go; one whose painting throws leaves it down.
			synchronized (run.canvas) {
				run.draw();
				assertEquals(0, run.canvas.pressedKeys);
			}
			assertEquals(1, conversation.toString().split("asks for zone").length - 1);
		} finally {
			System.setOut(out);
		}
	}

	/** Taps the village's gate to the zone world and waits for the world shown in the map mode. */
	private static HeroPlayer throughTheGate(GameRun run, int mode) {
		// On the entry cell (4, 4) the hero's own figure covers the gate's cell (TargetManager.findAt):
		// he steps down the road first.
		HeroPlayer hero = HeroPlayer.getInstance();
		run.keyDown(KeyEvent.KEYCODE_DPAD_DOWN);
		run.waitFor("the road's cell (6, 6)", () -> hero.cellX >= 6 && hero.cellY >= 6);
		run.keyUp(KeyEvent.KEYCODE_DPAD_DOWN);
		int x = 2, y = 2;
		tap(run, TileMap.tileToScreenX(x, y) - TileMap.viewX, TileMap.tileToScreenY(x, y) - TileMap.viewY);
		run.waitFor("the zone world", () -> TileMap.mode == mode && MainCanvas.gameState == 4);
		return HeroPlayer.getInstance();
	}

	/** Waits until the map is shown and the server holds the hero's place on it. */
	private static void shown(GameRun run, String map) {
		run.waitFor(map, () -> MainCanvas.gameState == 4 && TileMap.mapName.equals(map) && !HeroPlayer.getInstance().pathMode);
		run.waitFor("the server to hold the hero's place", () -> run.serverCell() == GameRun.heroCell());
	}

	private static void openWorldMap(GameRun run) {
		synchronized (run.canvas) {
			run.canvas.sendInputChoice("map");
		}
		run.waitFor("the world map", () -> MainCanvas.gameState == 7);
		run.draw();
	}

	/** What the search page's button sends, with the place typed into its field. */
	private static void search(GameRun run, String place) {
		synchronized (run.canvas) {
			run.canvas.showPage("/xml/searchWorld.xml");
			run.canvas.sendInputChoice("r:0200000B:k=" + place);
		}
	}

	private static int pixel(GameRun run, int x, int y) {
		View v = run.view();
		Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(shot));
		float scale = v.getWidth() / (float) MainCanvas.screenWidth;
		return shot.getPixel((int) (x * scale), (int) (y * scale));
	}

	private static void tap(GameRun run, int x, int y) {
		float scale = run.view().getWidth() / (float) MainCanvas.screenWidth;
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			long now = SystemClock.uptimeMillis();
			MotionEvent event = MotionEvent.obtain(now, now, action, x * scale, y * scale, 0);
			run.view().dispatchTouchEvent(event);
			event.recycle();
			run.frame();
		}
	}
}
