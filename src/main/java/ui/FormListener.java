package ui;

import app.ui.Graphics;

/**
 * Paints the side panel a form reserves with its up tag, at the panel's top-left corner.
 */
public interface FormListener {
	void onPaint(MenuForm form, Graphics g, int x, int y);
}
