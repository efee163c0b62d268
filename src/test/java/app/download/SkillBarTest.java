package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.world.HeroPlayer;
import app.world.Monster;
import app.world.PacketHandler;
import app.world.TargetManager;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Skills, items and the shortcut bar through MainActivity and the server stand-in, on the screen the
 * game's layout is made for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class SkillBarTest {

	@Test
	public void aSkillPutOnTheBarIsUsedOnAMonster() throws Exception {
		try (GameRun run = new GameRun().inWorld()) {
			HeroPlayer hero = HeroPlayer.getInstance();
			synchronized (run.canvas) {
				run.canvas.sendInputChoice("r:07000007"); // the skills button
			}
			run.waitFor("the skills page", () -> GameTest.isTop(run.canvas, "sk"));
			run.press(KeyEvent.KEYCODE_DPAD_CENTER); // its first skill goes on the bar
			assertTrue(hero.skillBarSlots[0][4].startsWith("0:s1:"));
			synchronized (run.canvas) {
				run.canvas.resetView();
				hero.currentSkillTab = 0; // the hero's statics outlive the other tests' activities
			}
			// The wolf down the left, in front of the hero: the other one's ground lies under the
			// buttons on the right, and a monster coming at him from behind is covered by his figure.
			Monster wolf = null;
			for (Object o : TargetManager.objects) {
				if (o instanceof Monster && ((Monster) o).hostile && (wolf == null || ((Monster) o).x() < wolf.x())) {
					wolf = (Monster) o;
				}
			}
			// Taps on the wolf walk the hero to it until one in reach selects it.
			Monster target = wolf;
			int[] frames = {0};
			run.waitFor("the wolf selected", () -> {
				if (TargetManager.selected != target && frames[0]++ % 40 == 0) {
					synchronized (run.canvas) {
						run.tap(target.x(), target.y() - 4);
					}
				}
				return TargetManager.selected == target;
			});
			int hp = wolf.hp;
			int mp = hero.mp;
			run.press(KeyEvent.KEYCODE_5);
			run.waitFor("the wolf hurt and the mana spent", () -> target.hp < hp && hero.mp < mp);
			run.press(KeyEvent.KEYCODE_7); // command 64 asks for a page on the selection
			run.waitFor("the look at the target", () -> GameTest.isTop(run.canvas, "look"));
		}
	}

	@Test
	public void aPotionBoughtInTheShopIsUsedFromTheBar() throws Exception {
		try (GameRun run = new GameRun().inWorld()) {
			synchronized (run.canvas) {
				run.canvas.sendInputChoice("r:0E000000:root"); // the shop's "Mua bán"
			}
			run.waitFor("the shop page", () -> GameTest.isTop(run.canvas, "shop"));
			run.press(KeyEvent.KEYCODE_DPAD_CENTER); // buys its first good
			// Under the canvas lock: a frame takes the whole answer, the bag and the bar, before the test looks.
			run.waitFor("the potion", () -> {
				synchronized (run.canvas) {
					return HeroPlayer.findItem("hp") != null;
				}
			});
			// It goes to the first free slot of the bar: tab 3, key 1.
			assertEquals("1:hp:Bình Máu:205", HeroPlayer.getInstance().skillBarSlots[2][0]);
			synchronized (run.canvas) {
				run.canvas.resetView();
				HeroPlayer.getInstance().currentSkillTab = 2;
			}
			run.press(KeyEvent.KEYCODE_1);
			run.waitFor("the potion used up", () -> HeroPlayer.findItem("hp") == null);
		}
	}

	/**
	 * '#' and the invite's key, each taken in the frame in which the selected monster leaves the
	 * map (0x04001001): the frame runs to its end, where the selection falls back to the hero.
	 */
	@Test
	public void theTargetKeysTakeASelectionThatHasJustLeft() throws Exception {
		try (GameRun run = new GameRun().inWorld()) {
			synchronized (run.canvas) {
				run.canvas.sendInputChoice("bar:2:76:156:Mời nhóm"); // to tab 1, key 5
				run.canvas.resetView();
				HeroPlayer.getInstance().currentSkillTab = 0;
			}
			for (int key : new int[] {KeyEvent.KEYCODE_POUND, KeyEvent.KEYCODE_5}) {
				int frame;
				synchronized (run.canvas) {
					Monster leaving = null;
					for (Object o : TargetManager.objects) {
						leaving = o instanceof Monster ? (Monster) o : leaving;
					}
					TargetManager.setTarget(leaving, true);
					PacketHandler.handlePacket(0x04001001, ByteBuffer.allocate(8).putLong(leaving.objectId).array());
					run.keyDown(key);
					frame = MainCanvas.frameCounter;
				}
				run.waitFor("the frame that takes the key", () -> {
					synchronized (run.canvas) {
						if (MainCanvas.frameCounter == frame) {
							return false;
						}
						assertNotNull(TargetManager.selected);
						return true;
					}
				});
				run.keyUp(key);
			}
		}
	}

	@Test
	public void keyZeroSwitchesTheBarOneTabPerPress() throws Exception {
		try (GameRun run = new GameRun().inWorld()) {
			HeroPlayer hero = HeroPlayer.getInstance();
			int tab = hero.currentSkillTab;
			run.keyDown(KeyEvent.KEYCODE_0);
			int frame = MainCanvas.frameCounter;
			run.waitFor("frames with the key held", () -> MainCanvas.frameCounter > frame + 5);
			run.keyUp(KeyEvent.KEYCODE_0);
			int up = MainCanvas.frameCounter;
			run.waitFor("frames with the key up", () -> MainCanvas.frameCounter > up + 3);
			assertEquals((tab + 1) % 3, hero.currentSkillTab);
			run.press(KeyEvent.KEYCODE_0);
			assertEquals((tab + 2) % 3, hero.currentSkillTab);
		}
	}
}
