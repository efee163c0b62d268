package app.download;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import app.world.Actor;
import app.world.HeroPlayer;
import app.world.Pet;
import app.world.TargetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The pet through MainActivity and the server stand-in: its commands go on the bar from the
 * command list, it is summoned and attacks the selected wolf on command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PetTest {

	@Test
	public void aPetIsSummonedAndAttacksOnCommand() throws Exception {
		try (GameRun run = new GameRun()) {
			run.inWorld();
			HeroPlayer hero = HeroPlayer.getInstance();
			// "Gọi thú" is the sixth line from the end of the command list.
			putOnTheBar(run, 6);
			assertEquals("2:74:154:Gọi thú", hero.skillBarSlots[0][4]);
			run.press(KeyEvent.KEYCODE_5);
			run.waitFor("the pet", () -> hero.pet != null && TargetManager.findById(hero.pet.objectId) != null);
			Pet pet = hero.pet;
			putOnTheBar(run, 5);

			// The village's first wolf: the hero walks up to it and selects it with '#'.
			Actor wolf = (Actor) TargetManager.findById(1);
			run.waitFor("the wolf selected", () -> {
				if (TargetManager.selected != wolf) {
					int dx = wolf.pixelX - hero.pixelX;
					int dy = wolf.pixelY - hero.pixelY;
					run.press(TargetManager.isWithinRange(wolf, TargetManager.range) ? KeyEvent.KEYCODE_POUND
							: Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT)
							: dy > 0 ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
				}
				return TargetManager.selected == wolf;
			});
			run.press(KeyEvent.KEYCODE_5);
			run.waitFor("the pet's bite", () -> wolf.hp < 60 && pet.actionType == 2);
		}
	}

	/** Opens the command list (the game menu's link) and picks the line that many up from the top. */
	private static void putOnTheBar(GameRun run, int up) {
		synchronized (run.canvas) {
			run.canvas.sendInputChoice("fn");
		}
		run.draw();
		for (int i = 0; i < up; i++) {
			run.press(KeyEvent.KEYCODE_DPAD_UP);
		}
		run.press(KeyEvent.KEYCODE_DPAD_CENTER);
		synchronized (run.canvas) {
			run.canvas.resetView();
		}
	}
}
