/*
 * Loads the UI sprites into a GameResources set on a MainCanvas, then paints forms onto a blank
 * image filled with a plain background colour. Pixels and the links' hit rectangles show where
 * things were drawn. One test checks that a focused link's frame stops at the end of the first
 * wrapped line. The other checks that a link with a picture and one formula code is as wide as
 * that sprite.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import app.core.App;
import app.download.GameResources;
import app.download.MainCanvas;
import app.ui.Graphics;
import app.ui.Image;

import com.main.JZlaucher.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Links painted on a form: the frame behind a focused link's lines, and a link drawn from a
 * formula.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuElementTest {

	/**
	 * Opaque pure green, compared with pixels whose alpha has been masked off.
	 */
	private static final int BACKGROUND = 0x00ff00;

	private MainCanvas canvas;
	private Image screen;

	@Before
	public void setUp() {
		Robolectric.buildActivity(MainActivity.class).create();
		canvas = new MainCanvas(App.instance);
		MainCanvas.sprites = new GameResources();
		UiPainter.loadUiData("ui");
		UiPainter.loadPanelSprites();
		screen = Image.createBlank(canvas.getWidth(), canvas.getHeight());
		// as a paint of the canvas sets them
		BaseGameCanvas.screenWidth = screen.getWidth();
		BaseGameCanvas.screenHeight = screen.getHeight();
	}

	/**
	 * A negative focus leaves no child focused. The background is refilled on every call, so every
	 * pixel read comes from this form's paint.
	 */
	private MenuForm paint(String xml, int focus) {
		MenuForm form = (MenuForm) XmlWidget.parseWidget(UiPainter.toUtf8Stream(xml), canvas, null);
		if (focus >= 0) {
			form.setFocus(form.getChild(focus));
		}
		Graphics g = screen.toCanvas();
		g.setColor(BACKGROUND);
		g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
		form.update(g, MainCanvas.sprites);
		return form;
	}

	@Test
	public void theFrameOfAFocusedLinkEndsWhereItsWordsWrap() {
		MenuForm form = paint("<form tp='w' w='120' h='80'><a cmd='r:1'>ab cdefghijklmnop</a></form>", 0);
		// "ab", then the long word on the next line
		short[] firstLine = form.getChild(0).hitRects[0];
		assertNotEquals(BACKGROUND, pixel(firstLine[0] + 2, firstLine[1] + 4));
		// Two pixels in from the left the frame shows, and four pixels past the first line's right
		// edge the background is untouched, so the frame covers "ab" only.
		assertEquals(BACKGROUND, pixel(firstLine[2] + 4, firstLine[1] + 4));
	}

	@Test
	public void aLinkWithASingleFormulaCodeIsDrawnAsItsSprite() {
		MenuForm form = paint("<form tp='w' w='120' h='80'><a pic='1' eq='001'/></form>", -1);
		short[] sprite = form.getChild(0).hitRects[0];
		assertEquals(MainCanvas.sprites.getSpriteWidth(1), sprite[2] - sprite[0]);
	}

	private int pixel(int x, int y) {
		// Masking with 0xffffff drops alpha so the pixel matches BACKGROUND's 24-bit form.
		return screen.getBitmap().getPixel(x, y) & 0xffffff;
	}
}
