package com.b.a.paint;

import app.ui.Graphics;
import app.ui.Image;

/**
 * Draws whole images turned by UiPainter's transform codes.
 */
public final class Painter {

	private final Graphics g;

	Painter(Graphics g) {
		this.g = g;
	}

	/**
	 * Codes: 0 none, 1 horizontal flip, 16 vertical flip, 4 turn 180, 8 turn 90 clockwise, 2 turn
	 * 270 clockwise, 3 mirror then turn 90 clockwise, 18 transpose.
	 */
	public void paint(Image img, int x, int y, int anchor, int transform) {
		int t;
		switch (transform) {
		case 1:
			t = Graphics.TRANS_MIRROR;
			break;
		case 16:
			t = Graphics.TRANS_MIRROR_ROT180;
			break;
		case 4:
			t = Graphics.TRANS_ROT180;
			break;
		case 8:
			t = Graphics.TRANS_ROT90;
			break;
		case 2:
			t = Graphics.TRANS_ROT270;
			break;
		case 3:
			t = Graphics.TRANS_MIRROR_ROT90;
			break;
		case 18:
			t = Graphics.TRANS_MIRROR_ROT270;
			break;
		default:
			t = Graphics.TRANS_NONE;
		}
		g.drawImage(img, img.getWidth(), img.getHeight(), t, x, y, anchor);
	}
}
