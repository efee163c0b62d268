/*
 * Maps a J2ME-style font request onto an Android Paint, so text can be measured with that Paint's
 * typeface and size. The shared default font is built on first use. Each other request creates a
 * new font.
 */
package app.ui;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A J2ME-style font: face, style and size pick an Android typeface and text size, and the metrics
 * come from a Paint holding them.
 */
public final class UiFont {

	public static final int FACE_SYSTEM = 0;
	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_BOLD = 1;
	public static final int SIZE_SMALL = 8;
	public static final int SIZE_MEDIUM = 0;
	public static final int SIZE_LARGE = 16;

	private static UiFont defaultFont;

	final Paint paint = new Paint();

	private UiFont(int style, int size) {
		paint.setTypeface(Typeface.defaultFromStyle((style & STYLE_BOLD) != 0 ? Typeface.BOLD : Typeface.NORMAL));
		// SIZE_SMALL gives 12 and SIZE_LARGE gives 16. Any other value, SIZE_MEDIUM included,
		// gives 14.
		paint.setTextSize(size == SIZE_SMALL ? 12 : size == SIZE_LARGE ? 16 : 14);
	}

	/**
	 * The face argument is not read; only style and size shape the font.
	 */
	public static UiFont getFont(int face, int style, int size) {
		return new UiFont(style, size);
	}

	public static UiFont getDefaultFont() {
		if (defaultFont == null) {
			defaultFont = new UiFont(STYLE_PLAIN, SIZE_MEDIUM);
		}
		return defaultFont;
	}

	public int stringWidth(String s) {
		return (int) Math.ceil(paint.measureText(s));
	}

	public int charWidth(char c) {
		return stringWidth(String.valueOf(c));
	}

	public int getHeight() {
		// Paint's ascent is negative, so the full line height is descent minus ascent, rounded up.
		return (int) Math.ceil(paint.descent() - paint.ascent());
	}

	/**
	 * The baseline's distance from the top of a line is the ascent's magnitude, rounded up.
	 */
	public int getBaselinePosition() {
		return (int) Math.ceil(-paint.ascent());
	}
}
