package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;

import app.world.HeroPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Fighting through MainActivity and the server stand-in: a hero who stands among wolves dies,
 * the death page stays, and its first way back revives him where he fell.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FightTest {

	@Test
	public void theHeroWhoStandsAmongWolvesDiesAndRevivesWhereHeFell() throws Exception {
		try (GameRun run = new GameRun()) {
			run.inWorld();
			HeroPlayer hero = HeroPlayer.getInstance();
			// From the village entry (4, 4), three cells to the left and one down is (2, 8), inside
			// the ground where a wolf wanders about (3, 9): it comes for him from anywhere there.
			run.keyDown(KeyEvent.KEYCODE_DPAD_LEFT);
			run.waitFor("the cell (1, 7)", () -> hero.cellX == 1);
			run.keyUp(KeyEvent.KEYCODE_DPAD_LEFT);
			run.keyDown(KeyEvent.KEYCODE_DPAD_DOWN);
			run.waitFor("the cell (2, 8)", () -> hero.cellX == 2);
			run.keyUp(KeyEvent.KEYCODE_DPAD_DOWN);
			run.waitFor("the wolf's first bite", () -> hero.hp < hero.maxHp);
			run.waitFor("half his HP gone", () -> hero.hp <= hero.maxHp / 2);
			run.waitFor("the death page", () -> hero.status == 2 && run.canvas.findWidgetOrSelf("death") != null);
			run.frame();
			assertEquals(0, hero.hp);
			run.press(KeyEvent.KEYCODE_DPAD_CENTER); // "Hồi sinh tại chỗ"
			run.waitFor("the revival", () -> hero.status == 0 && hero.hp == hero.maxHp);
			run.frame();
			assertNull(run.canvas.findWidgetOrSelf("death"));
			assertEquals(0, run.server.positionOf(GameRun.USER)[0]); // still in the village
		}
	}
}
