package app.download;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import app.world.CountdownTimer;
import app.world.HeroPlayer;
import app.world.TargetManager;
import app.world.TimedEffect;

import game.sync.TileMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The forest's battlefield round and a hit's effects through MainActivity and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleTest {

	@Test
	public void theBattlefieldRoundRunsFromEntryToItsEnd() throws Exception {
		System.setProperty("battle.seconds", "5");
		try (GameRun run = new GameRun()) {
			intoTheForest(run.inWorld());
			assertEquals(5, MainCanvas.flagTimeLimit);
			// The countdown runs out, the client reports it and the stand-in ends the round.
			run.waitFor("the round's end", () -> !MainCanvas.battlefieldActive && CountdownTimer.timers.isEmpty()
					&& MainCanvas.chatQueue.toString().contains("Hết giờ"));
		} finally {
			System.clearProperty("battle.seconds");
		}
	}

	@Test
	public void aHitShowsItsEffectsInTheKeypadBuildAndTheyAreTakenAwayAfterTheHeroLeaves() throws Exception {
		try (GameRun run = new GameRun("jadVersion", "0")) {
			HeroPlayer hero = intoTheForest(run.inWorld());
			// A bear's blow: sparks on the ground and the streamed flash (effect 201) on the hero.
			run.waitFor("a hit's effects", () -> hero.effect != null && !sparks().isEmpty());
			List<Long> forest = sparks();
			synchronized (run.canvas) {
				run.canvas.sendInputChoice("r:08000004"); // back to the village
			}
			run.waitFor("the village", () -> MainCanvas.gameState == 4 && TileMap.mapName.equals("Làng Đá"));
			run.waitFor("the forest's sparks taken away", () -> Collections.disjoint(forest, sparks()));
		}
	}

	/** Walks the village road through the door into the forest and waits for the round's counters. */
	private static HeroPlayer intoTheForest(GameRun run) {
		HeroPlayer hero = HeroPlayer.getInstance();
		run.keyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
		run.waitFor("the road", () -> hero.pixelX >= TileMap.originX);
		run.keyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
		run.keyDown(KeyEvent.KEYCODE_DPAD_DOWN);
		run.waitFor("the battlefield's counters and countdown", () -> MainCanvas.battlefieldActive && CountdownTimer.timers.size() == 1);
		run.keyUp(KeyEvent.KEYCODE_DPAD_DOWN);
		return hero;
	}

	/** The ids of the effects shown on the ground (the messages that change them are taken under the canvas's lock). */
	private static List<Long> sparks() {
		List<Long> ids = new ArrayList<>();
		synchronized (MainCanvas.self) {
			for (Object o : TargetManager.pendingObjects) {
				if (((TimedEffect) o).kind == 0) {
					ids.add(((TimedEffect) o).objectId);
				}
			}
		}
		return ids;
	}
}
