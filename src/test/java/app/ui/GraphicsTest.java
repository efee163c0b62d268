/*
 * Checks the image and drawing layer against real pixels: PNG decoding and scaling, fills and
 * outlines under a clip, images drawn turned or mirrored at an anchor, and text placed by its
 * anchor. Each test draws into a blank image and reads ARGB pixels back from its bitmap.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {

	/**
	 * These are opaque ARGB values, the form `getPixel` returns.
	 */
	private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;

	private static Image twoPixels() {
		return Image.createFromPixels(new int[] { RED, GREEN }, 2, 1);
	}

	@Test
	public void decodesScalesAndReadsPixels() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The image is round-tripped through PNG bytes so that `decode` reads a real file.
		twoPixels().getBitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
		Image img = Image.decode(new ByteArrayInputStream(png.toByteArray()));
		// Scaling 2 by 1 to 4 by 2 makes each source pixel a 2 by 2 block.
		Image big = Image.scale(img, 4, 2);
		assertEquals(4, big.getWidth());
		assertEquals(2, big.getHeight());
		int[] px = new int[8];
		// The arguments are stride 4, width 4 and height 2, so `px[4]` is row 1, column 0 (red)
		// and `px[7]` is row 1, column 3 (green).
		big.readPixels(px, 4, 4, 2);
		assertEquals(RED, px[4]);
		assertEquals(GREEN, px[7]);
	}

	@Test
	public void fillsWithinTheClipAndReplacesIt() {
		Image img = Image.createBlank(20, 20);
		Graphics g = img.toCanvas();
		// `setColor` takes RGB without alpha, yet the pixels read back opaque.
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 10, 10);
		// `setClip` replaces the clip, so the blue fill covers only 0..4 and pixel (7, 7) keeps
		// its red.
		g.setClip(0, 0, 5, 5);
		g.setColor(0x0000FF);
		g.fillRect(0, 0, 20, 20);
		assertEquals(BLUE, img.getBitmap().getPixel(2, 2));
		assertEquals(RED, img.getBitmap().getPixel(7, 7));
		// `clipRect` intersects: x 3..10 with 0..5 leaves 3..5, a width of 2.
		g.clipRect(3, 3, 10, 10);
		assertEquals(2, g.getClipWidth());
		g.setClip(0, 0, 20, 20);
		// The outline spans 12..16 inclusive, so (16, 16) is blue while the inside, (14, 14),
		// stays transparent.
		g.drawRect(12, 12, 4, 4);
		assertEquals(BLUE, img.getBitmap().getPixel(16, 16));
		assertEquals(0, img.getBitmap().getPixel(14, 14));
	}

	@Test
	public void drawsImagesTurnedByTheTransform() {
		Image img = Image.createBlank(4, 4);
		Graphics g = img.toCanvas();
		// Rotated 90 degrees, the 2 by 1 image stands 1 by 2 at the top left, with red above
		// green.
		g.drawImage(twoPixels(), 2, 1, Graphics.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
		assertEquals(RED, img.getBitmap().getPixel(0, 0));
		assertEquals(GREEN, img.getBitmap().getPixel(0, 1));
		// Mirrored and anchored at its bottom right (4, 3), the image covers x 2..3 on row 2, with
		// green now left of red.
		g.drawImage(twoPixels(), 2, 1, Graphics.TRANS_MIRROR, 4, 3, Graphics.BOTTOM | Graphics.RIGHT);
		assertEquals(GREEN, img.getBitmap().getPixel(2, 2));
		assertEquals(RED, img.getBitmap().getPixel(3, 2));
	}

	@Test
	public void drawsStringsAtTheirAnchor() {
		Image img = Image.createBlank(60, 30);
		Graphics g = img.toCanvas();
		g.setColor(0xFFFFFF);
		g.drawString("WWW", 30, 0, Graphics.TOP | Graphics.HCENTER);
		int[] px = new int[60 * 30];
		img.readPixels(px, 60, 60, 30);
		int left = 60, right = -1;
		for (int i = 0; i < px.length; i++) {
			if (px[i] != 0) {
				left = Math.min(left, i % 60);
				right = Math.max(right, i % 60);
			}
		}
		assertNotEquals(-1, right);
		// The midpoint of the leftmost and rightmost inked columns must lie within 3 pixels of the
		// anchor x, 30.
		assertEquals(30, (left + right) / 2, 3);
	}
}
