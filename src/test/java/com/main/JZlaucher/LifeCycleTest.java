package com.main.JZlaucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;

import app.download.GameRun;
import app.download.MainCanvas;
import app.ui.Graphics;
import app.world.HeroPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.GameServer;

import ui.XmlContainer;
import ui.XmlWidget;

/**
 * The game closed by the host and opened again, and opened with no server to reach.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LifeCycleTest {

	@Test
	public void aRestartReadsBackTheOptionsAndTheBarAndItsFormsAnswerATap() throws Exception {
		GameRun run = new GameRun().inWorld();
		try {
			// '*' opens the game menu and fire steps its first option; the menu stays open.
			run.press(KeyEvent.KEYCODE_STAR);
			run.press(KeyEvent.KEYCODE_DPAD_CENTER);
			assertEquals(1, run.canvas.settingsBytes[13]);
			synchronized (run.canvas) {
				run.canvas.sendInputChoice("bar:2:54:134:Cài đặt");
			}
			run = run.restart().inWorld();
			assertEquals(1, run.canvas.settingsBytes[13]);
			assertEquals("2:54:134:Cài đặt", HeroPlayer.getInstance().skillBarSlots[0][4]);
			run.press(KeyEvent.KEYCODE_STAR);
			// Two taps on the menu's second line, option 2: the first focuses it, the second steps it.
			XmlWidget line = (XmlWidget) XmlContainer.collectItems(run.canvas.getTopMenu(), null).elementAt(1);
			synchronized (run.canvas) {
				run.tap(line.x + 10, line.y + 6);
				run.tap(line.x + 10, line.y + 6);
			}
			assertEquals(1, run.canvas.settingsBytes[15]);
		} finally {
			run.close();
		}
	}

	@Test
	public void withNoServerTheLoadingScreenSaysTheConnectionFailed() throws Exception {
		GameServer none = new GameServer(0);
		none.start();
		none.stop();
		try (GameRun run = new GameRun(none)) {
			run.show().waitFor("the failed connection", () -> MainCanvas.gameState == 2 && MainCanvas.socket.isReady());
			// The error line stands above the progress bar, white on the dark loading screen.
			Bitmap screen = Bitmap.createBitmap(MainCanvas.screenWidth, MainCanvas.screenHeight, Bitmap.Config.ARGB_8888);
			synchronized (run.canvas) {
				run.canvas.paintGame(new Graphics(screen));
			}
			int white = 0;
			for (int y = MainCanvas.screenHeight - 50; y < MainCanvas.screenHeight - 34; y++) {
				for (int x = 0; x < MainCanvas.screenWidth; x++) {
					white += Color.red(screen.getPixel(x, y)) > 200 && Color.blue(screen.getPixel(x, y)) > 200 ? 1 : 0;
				}
			}
			assertTrue(white > 20);
		}
	}
}
