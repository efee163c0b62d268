/*
 * Loads the static effect data after an activity and a MainCanvas are set up, then checks it. It
 * checks that the sprite sheet is present and that 201 motions exist. Each motion has at least two
 * steps, and every step of it renders onto a 64 x 64 blank without throwing. It also checks that
 * every tile rectangle lies inside the sheet and that each skill id from idOffset up names a
 * motion below 201.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.core.App;
import app.download.MainCanvas;
import app.ui.Graphics;
import app.ui.Image;

import com.main.JZlaucher.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class EffectDataTest {

	@Test
	public void theStaticEffectsHold201MotionsThatDrawFromPng() {
		Robolectric.buildActivity(MainActivity.class).create();
		new MainCanvas(App.instance);
		EffectPool.loadStatic();

		assertNotNull(EffectPool.pSprite);
		assertEquals(201, EffectPool.motionVector.size());
		Graphics g = Image.createBlank(64, 64).toCanvas();
		for (int id = 0; id < 201; id++) {
			AnimatedEffect effect = new AnimatedEffect(32, 32, id, true);
			// The motion is looked up by the effect's spriteId rather than by the loop's id, so
			// the check follows whatever id the constructor settled on.
			short[] motion = (short[]) EffectPool.motionVector.elementAt(effect.spriteId);
			// A one-shot effect ends at its last step, so it shows at least one frame.
			assertTrue("motion " + id, motion.length >= 2);
			// Setting step by hand from 0 to the motion's length renders every step, so a bad
			// frame or tile index in any step throws here.
			for (effect.step = 0; effect.step < motion.length; effect.step++) {
				effect.render(g);
			}
		}
		for (Object entry : EffectPool.tileVector) {
			short[] tile = (short[]) entry;
			// tile[2] packs the width in its high byte and the height in its low byte, each read
			// as a signed byte; 0x1020 gives width 16 and height 32.
			int width = (byte) (tile[2] >> 8);
			int height = (byte) (tile[2] & 0xff);
			assertTrue(tile[0] >= 0 && tile[1] >= 0 && tile[0] + width <= EffectPool.pSprite.getWidth()
					&& tile[1] + height <= EffectPool.pSprite.getHeight());
		}
		// Skill effects from idOffset up translate to a static motion.
		for (int id = EffectPool.idOffset; id < 201; id++) {
			// The & 0xff reads the skill byte as 0 to 255, so an entry of 200 passes and one of
			// 201 or more fails.
			assertTrue("skill " + id, (EffectPool.skillIds[id - EffectPool.idOffset] & 0xff) < 201);
		}
	}
}
