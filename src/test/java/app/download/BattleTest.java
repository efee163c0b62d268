package app.download;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import app.world.CountdownTimer;
import app.world.HeroPlayer;

import game.sync.TileMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The forest's battlefield round through MainActivity and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleTest {

	@Test
	public void theBattlefieldRoundRunsFromEntryToItsEnd() throws Exception {
		System.setProperty("battle.seconds", "5");
		try (GameRun run = new GameRun()) {
			run.inWorld();
			HeroPlayer hero = HeroPlayer.moveForward();
			// The village road leads to the door into the forest.
			run.keyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
			run.waitFor("the road", () -> hero.pixelX >= TileMap.originX);
			run.keyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
			run.keyDown(KeyEvent.KEYCODE_DPAD_DOWN);
			run.waitFor("the battlefield's counters and countdown", () -> MainCanvas.killFlag && CountdownTimer.timers.size() == 1);
			run.keyUp(KeyEvent.KEYCODE_DPAD_DOWN);
			assertEquals(5, MainCanvas.flagTimeLimit);
			// The countdown runs out, the client reports it and the stand-in ends the round.
			run.waitFor("the round's end", () -> !MainCanvas.killFlag && CountdownTimer.timers.isEmpty()
					&& MainCanvas.chatQueue.toString().contains("Hết giờ"));
		} finally {
			System.clearProperty("battle.seconds");
		}
	}
}
