/*
 * Gives code outside this package a Painter, since Painter's constructor is package-private.
 */
package com.b.a.paint;

import app.ui.Graphics;

public final class PainterFactory {

	private PainterFactory() {
	}

	public static Painter create(Graphics g) {
		return new Painter(g);
	}
}
