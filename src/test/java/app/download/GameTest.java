package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import app.world.HeroPlayer;

import game.sync.TileMap;
import game.sync.ViewPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ui.UiPainter;

/**
 * The game through MainActivity and the server stand-in: start-up, entering the world, moving, the
 * door, form commands and the command router.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {

	@Test
	public void startUpSendsTheEnterRequestAndWaitsForTheWorld() throws Exception {
		try (GameRun run = new GameRun()) {
			// Only a frame of the game loop takes the server's answer, and none runs while the test
			// holds the canvas.
			synchronized (run.canvas) {
				run.waitFor("the enter request", () -> MainCanvas.gameState == 2 && run.server.positionOf(GameRun.USER) != null);
			}
			run.show().waitFor("the world", () -> MainCanvas.gameState == 4);
		}
	}

	@Test
	public void theHeroEntersTheMapTheServerSendsAndStandsWhereItHoldsHim() throws Exception {
		try (GameRun run = new GameRun()) {
			run.inWorld();
			HeroPlayer hero = HeroPlayer.getInstance();
			int[] at = run.server.positionOf(GameRun.USER);
			assertSame(hero, run.canvas.currentPlayer);
			assertEquals(0, at[0]);
			assertEquals(at[1], hero.pixelX);
			assertEquals(at[2], hero.pixelY);
		}
	}

	@Test
	public void aKeyPressMovesTheHeroOneStepAndTheServerHoldsTheMove() throws Exception {
		try (GameRun run = new GameRun()) {
			run.inWorld();
			HeroPlayer hero = HeroPlayer.getInstance();
			int x = hero.pixelX;
			int y = hero.pixelY;
			// A step for each frame that took the press: one, unless the test was held up a frame.
			int frames = run.press(KeyEvent.KEYCODE_DPAD_RIGHT);
			assertEquals(x + frames * hero.moveSteps[0], hero.pixelX);
			assertEquals(y, hero.pixelY);

			int cell = GameRun.heroCell();
			run.keyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
			run.waitFor("the next cell", () -> GameRun.heroCell() != cell);
			run.keyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
			run.waitFor("the server to hold the new cell", () -> run.serverCell() == GameRun.heroCell());
		}
	}

	@Test
	public void theHeroWalksOnWithBothKeysOfAnAxisHeld() throws Exception {
		try (GameRun run = new GameRun()) {
			run.inWorld();
			// No diagonal pair is held: the straight step of the first key, left, is taken.
			int x = HeroPlayer.getInstance().pixelX;
			run.keyDown(KeyEvent.KEYCODE_DPAD_LEFT);
			run.keyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
			run.waitFor("a step", () -> HeroPlayer.getInstance().pixelX < x);
			run.keyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
			run.keyUp(KeyEvent.KEYCODE_DPAD_LEFT);
		}
	}

	@Test
	public void theDoorTakesTheHeroToTheOtherMap() throws Exception {
		try (GameRun run = new GameRun()) {
			run.inWorld();
			HeroPlayer hero = HeroPlayer.getInstance();
			String village = TileMap.mapName;
			// The village road (x == y) runs down the middle of the map to the door in its far corner.
			run.keyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
			run.waitFor("the road", () -> hero.pixelX >= TileMap.originX);
			run.keyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
			run.keyDown(KeyEvent.KEYCODE_DPAD_DOWN);
			run.waitFor("the other map", () -> run.server.positionOf(GameRun.USER)[0] == 1);
			run.keyUp(KeyEvent.KEYCODE_DPAD_DOWN);
			run.waitFor("the other map shown", () -> MainCanvas.gameState == 4 && MainCanvas.mapChangeReady && !TileMap.mapName.equals(village));
			run.waitFor("the server to hold the hero's place", () -> run.serverCell() == GameRun.heroCell());
		}
	}

	@Test
	public void theMapDrawsTheSameWithoutItsBackBuffer() throws Exception {
		try (GameRun run = new GameRun()) {
			run.inWorld();
			synchronized (run.canvas) {
				Bitmap buffered = shot(run.view());
				// Without scrolling (TileMap.scrollEnabled false) the map has no back buffer. The
				// walls and floor above the hero, where nothing moves, are compared.
				ViewPort buffer = TileMap.backBuffer;
				TileMap.backBuffer = null;
				try {
					assertTrue(buffered.sameAs(shot(run.view())));
				} finally {
					TileMap.backBuffer = buffer;
				}
			}
		}
	}

	/** The screen's top left, above the hero in the middle. */
	private static Bitmap shot(View v) {
		Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(shot));
		return Bitmap.createBitmap(shot, 0, 0, v.getWidth() * 3 / 4, v.getHeight() / 4);
	}

	@Test
	public void aFormCommandReachesTheServerAsItsMessageId() throws Exception {
		try (GameRun run = new GameRun()) {
			run.inWorld();
			synchronized (run.canvas) {
				run.canvas.loadStreamForm(UiPainter.toUtf8Stream("<form nm='t'><a cmd='r:0E000000:root'>Mua bán</a></form>"));
			}
			run.draw();
			run.press(KeyEvent.KEYCODE_DPAD_CENTER);
			// The stand-in answers the shop's request with its shop page.
			run.waitFor("the shop page", () -> isTop(run.canvas, "shop"));
		}
	}

	@Test
	public void theCommandRouterRunsEachVerb() throws Exception {
		try (GameRun run = new GameRun()) {
			run.inWorld();
			MainCanvas canvas = run.canvas;
			synchronized (canvas) {
				canvas.showPage("/xml/deathatn.xml");
				// r1 sends like r, and closes the forms.
				canvas.sendInputChoice("r1:0E000000:root");
				assertNull(canvas.getTopMenu());
				int option = canvas.settingsBytes[16];
				canvas.sendInputChoice("set:3");
				assertNotEquals(option, canvas.settingsBytes[16]);
				assertEquals("set", canvas.getTopMenu().getName());
				canvas.resetView();
				canvas.sendInputChoice("chat:2:t=Chào cả làng");
				canvas.sendInputChoice("wsp:" + HeroPlayer.getInstance().objectId + ":t=Nhắn riêng");
			}
			run.waitFor("the shop page", () -> isTop(canvas, "shop"));
			run.waitFor("the chat line on channel 2", () -> inHistory(2, "Chào cả làng"));
			run.waitFor("the whisper on channel 0", () -> inHistory(0, "Nhắn riêng"));
			synchronized (canvas) {
				canvas.sendInputChoice("map");
			}
			run.waitFor("the world map", () -> MainCanvas.gameState == 7);
			synchronized (canvas) {
				canvas.sendInputChoice("exit");
			}
			assertTrue(run.controller.get().isFinishing());
		}
	}

	static boolean isTop(MainCanvas canvas, String form) {
		synchronized (canvas) {
			return canvas.getTopMenu() != null && form.equals(canvas.getTopMenu().getName());
		}
	}

	private static boolean inHistory(int channel, String text) {
		for (int i = 0; i < 20; i++) {
			String row = ChatManager.history[channel * 20 + i];
			if (row != null && row.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
