/*
 * J2ME-style drawing calls are replayed onto an Android Canvas. The canvas state is saved once at
 * construction; setClip restores to that save and clips afresh, so a clip can grow, while clipRect
 * intersects with the tracked clip fields and then calls setClip. Shapes use two Paints that
 * setColor keeps in step, text uses the current font's paint recoloured on each call, and images
 * go through drawRegion, which builds an affine matrix for the Sprite transform and clips to the
 * turned destination box.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * J2ME Graphics over an Android Canvas: 0xRRGGBB colours, anchor points, a replaceable clip,
 * Sprite transforms, and no anti-aliasing or filtering.
 */
public final class Graphics {

	/**
	 * drawString and drawRegion test HCENTER before RIGHT and VCENTER before BOTTOM, so an anchor
	 * with both takes the centred one.
	 */
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;

	/**
	 * Codes 4 to 7 swap width and height; drawRegion relies on this order through transform >=
	 * TRANS_MIRROR_ROT270.
	 */
	public static final int TRANS_NONE = 0;
	public static final int TRANS_MIRROR_ROT180 = 1;
	public static final int TRANS_MIRROR = 2;
	public static final int TRANS_ROT180 = 3;
	public static final int TRANS_MIRROR_ROT270 = 4;
	public static final int TRANS_ROT90 = 5;
	public static final int TRANS_ROT270 = 6;
	public static final int TRANS_MIRROR_ROT90 = 7;

	private final Canvas canvas;
	/**
	 * The save count taken before any clip, so setClip returns to the canvas's own clip and not to
	 * the previous one.
	 */
	private final int baseSave;
	private final Paint fill = new Paint();
	private final Paint stroke = new Paint();
	private final Paint bitmapPaint = new Paint();
	private final Matrix matrix = new Matrix();
	private final RectF rect = new RectF();
	private int color;
	private UiFont font = UiFont.getDefaultFont();
	/**
	 * The clip last set, kept because clipRect intersects with it; it starts as the whole canvas.
	 */
	private int clipX, clipY, clipW, clipH;

	public Graphics(Bitmap bitmap) {
		this(new Canvas(bitmap));
	}

	public Graphics(Canvas canvas) {
		this.canvas = canvas;
		baseSave = canvas.save();
		fill.setStyle(Paint.Style.FILL);
		stroke.setStyle(Paint.Style.STROKE);
		// Width 0 is Android's hairline, one pixel wide whatever the scale.
		stroke.setStrokeWidth(0);
		// No filtering, so turned sprites keep hard pixel edges.
		bitmapPaint.setFilterBitmap(false);
		clipW = canvas.getWidth();
		clipH = canvas.getHeight();
		setColor(0);
	}

	public void setColor(int rgb) {
		// Any alpha in rgb is dropped and the paints are forced opaque; getColor returns the
		// 24-bit value.
		color = rgb & 0xFFFFFF;
		fill.setColor(0xFF000000 | color);
		stroke.setColor(0xFF000000 | color);
	}

	public void setColor(int r, int g, int b) {
		// Each component keeps only its low 8 bits: (300, 0, 0) gives 0x2C0000.
		setColor((r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
	}

	public int getColor() {
		return color;
	}

	public void setFont(UiFont font) {
		// A null font falls back to the default, so drawString always has a font to measure.
		this.font = font != null ? font : UiFont.getDefaultFont();
	}

	public UiFont getFont() {
		return font;
	}

	public void fillRect(int x, int y, int w, int h) {
		// Zero or negative sizes draw nothing, so a bar fill of width 0 is skipped.
		if (w > 0 && h > 0) {
			canvas.drawRect(x, y, x + w, y + h, fill);
		}
	}

	/**
	 * Covers (w + 1) x (h + 1) pixels, as in J2ME.
	 */
	public void drawRect(int x, int y, int w, int h) {
		// Negative sizes draw nothing; w = h = 0 still draws one pixel.
		if (w < 0 || h < 0) {
			return;
		}
		// Four 1 px strips: for w = 10, h = 5 the top and bottom are 11 px wide and the sides 6 px
		// tall, ending at x + 10 and y + 5.
		fillRect(x, y, w + 1, 1);
		fillRect(x, y + h, w + 1, 1);
		fillRect(x, y, 1, h + 1);
		fillRect(x + w, y, 1, h + 1);
	}

	public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
		rect.set(x, y, x + w, y + h);
		// J2ME gives full arc diameters while Android takes corner radii, hence the halving.
		canvas.drawRoundRect(rect, arcW / 2f, arcH / 2f, fill);
	}

	public void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
		// The half-pixel shift puts the hairline on pixel centres rather than between pixels.
		rect.set(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f);
		canvas.drawRoundRect(rect, arcW / 2f, arcH / 2f, stroke);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, stroke);
		// Android leaves out the end point; J2ME draws it.
		canvas.drawPoint(x2 + 0.5f, y2 + 0.5f, stroke);
	}

	/**
	 * Angles are J2ME degrees, counter-clockwise from 3 o'clock.
	 */
	public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
		rect.set(x, y, x + w, y + h);
		// Android angles run clockwise, so both are negated: start 0, arc 90 fills the quarter
		// from 3 o'clock up to 12 o'clock.
		canvas.drawArc(rect, -startAngle, -arcAngle, true, fill);
	}

	public void drawOval(int x, int y, int w, int h) {
		rect.set(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f);
		canvas.drawOval(rect, stroke);
	}

	/**
	 * A translucent dark backdrop; the current colour stays as it is.
	 */
	public void fillBackground(int x, int y, int w, int h) {
		if (w > 0 && h > 0) {
			// A separate Paint with alpha 0x99 (about 60% opaque black), so fill is not touched.
			Paint shade = new Paint();
			shade.setColor(0x99000000);
			canvas.drawRect(x, y, x + w, y + h, shade);
		}
	}

	public void drawString(String s, int x, int y, int anchor) {
		// The anchor is turned into the string box's top-left; drawText then gets y + base because
		// Android draws from the baseline. For VCENTER with height 12 at y = 30, the top is 24.
		int w = font.stringWidth(s);
		int h = font.getHeight();
		int base = font.getBaselinePosition();
		if ((anchor & HCENTER) != 0) {
			x -= w / 2;
		} else if ((anchor & RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & VCENTER) != 0) {
			y -= h / 2;
		} else if ((anchor & BOTTOM) != 0) {
			y -= h;
		} else if ((anchor & BASELINE) != 0) {
			// Here the caller's y is the baseline, so subtracting base makes y + base land back on
			// it.
			y -= base;
		}
		// The font's paint carries the colour, so it is set from this Graphics on each call.
		font.paint.setColor(0xFF000000 | color);
		canvas.drawText(s, x, y + base, font.paint);
	}

	public void drawChar(char c, int x, int y) {
		drawString(String.valueOf(c), x, y, TOP | LEFT);
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANS_NONE, x, y, anchor);
	}

	/**
	 * The whole w x h image, turned by a J2ME Sprite transform.
	 */
	public void drawImage(Image img, int w, int h, int transform, int x, int y, int anchor) {
		drawRegion(img, 0, 0, w, h, transform, x, y, anchor);
	}

	/**
	 * Draws the w x h region at (sx, sy) turned by a J2ME Sprite transform; the anchor places the
	 * turned region.
	 */
	public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		// Codes 4 to 7 turn the region a quarter, so the destination box is h wide and w tall.
		boolean turned = transform >= TRANS_MIRROR_ROT270;
		int dw = turned ? h : w;
		int dh = turned ? w : h;
		if ((anchor & HCENTER) != 0) {
			x -= dw / 2;
		} else if ((anchor & RIGHT) != 0) {
			x -= dw;
		}
		if ((anchor & VCENTER) != 0) {
			y -= dh / 2;
		} else if ((anchor & BOTTOM) != 0) {
			y -= dh;
		}
		// Each row maps a region point (u, v) to the destination: X = a*u + b*v + c, Y = d*u + e*v + f.
		float a = 1, b = 0, c = 0, d = 0, e = 1, f = 0;
		// For TRANS_ROT90 with w = 20, h = 10: X = 10 - v and Y = u, so (0, 0) goes to (10, 0) and
		// (20, 10) to (0, 20), filling the 10 x 20 box.
		switch (transform) {
		case TRANS_MIRROR:
			a = -1; c = w;
			break;
		case TRANS_MIRROR_ROT180:
			e = -1; f = h;
			break;
		case TRANS_ROT180:
			a = -1; c = w; e = -1; f = h;
			break;
		case TRANS_ROT90:
			a = 0; b = -1; c = h; d = 1; e = 0;
			break;
		case TRANS_ROT270:
			a = 0; b = 1; d = -1; e = 0; f = w;
			break;
		case TRANS_MIRROR_ROT90:
			a = 0; b = -1; c = h; d = -1; e = 0; f = w;
			break;
		case TRANS_MIRROR_ROT270:
			a = 0; b = 1; d = 1; e = 0;
			break;
		}
		// The values are the matrix's rows in order, with the anchored x and y added to the
		// translations.
		matrix.setValues(new float[] { a, b, c + x, d, e, f + y, 0, 0, 1 });
		// Bitmap coordinates are shifted by (-sx, -sy) first, so the region's corner maps as (0,
		// 0) would.
		matrix.preTranslate(-sx, -sy);
		int save = canvas.save();
		// The matrix places the whole bitmap; clipping to the destination box shows only the
		// region.
		canvas.clipRect(x, y, x + dw, y + dh);
		canvas.drawBitmap(img.getBitmap(), matrix, bitmapPaint);
		// Drops only this call's clip, leaving the one from setClip.
		canvas.restoreToCount(save);
	}

	/**
	 * Replaces the clip, also with a larger one.
	 */
	public void setClip(int x, int y, int w, int h) {
		// Returning to the base save discards the old clip, which a plain clipRect could only
		// shrink.
		canvas.restoreToCount(baseSave);
		canvas.save();
		canvas.clipRect(x, y, x + w, y + h);
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
	}

	/**
	 * Intersects the clip with the rectangle.
	 */
	public void clipRect(int x, int y, int w, int h) {
		int x2 = Math.min(clipX + clipW, x + w);
		int y2 = Math.min(clipY + clipH, y + h);
		int nx = Math.max(clipX, x);
		int ny = Math.max(clipY, y);
		// Clip 0, 0, 100, 100 with rect 90, 90, 20, 20 gives 90, 90, 10, 10; disjoint rectangles
		// give a zero-size clip, never a negative one.
		setClip(nx, ny, Math.max(0, x2 - nx), Math.max(0, y2 - ny));
	}

	public int getClipX() {
		return clipX;
	}

	public int getClipY() {
		return clipY;
	}

	public int getClipWidth() {
		return clipW;
	}

	public int getClipHeight() {
		return clipH;
	}
}
