package com.main.JZlaucher;

import app.core.App;
import app.download.MainCanvas;
import app.ui.MenuBinder;

import ui.MenuForm;

/**
 * The game application: the first start builds the game canvas, shows it and starts its loop;
 * later starts resume it.
 */
public final class GameApp extends App {

	private MainCanvas canvas;

	@Override
	protected void onStart() {
		if (canvas == null) {
			// The forms' active flag is static: a game closed with a form open leaves it off.
			MenuForm.setActive(true);
			canvas = new MainCanvas(this);
			MenuBinder.bind(this).setScreen(canvas);
			new Thread(canvas, "game-loop").start();
		} else {
			canvas.setBusy(true);
		}
	}

	@Override
	protected void onPause() {
		canvas.setBusy(false);
	}

	/**
	 * Ends the game loop (it runs while running is set) and closes the connection.
	 */
	@Override
	protected void onDestroy() {
		running = false;
		if (MainCanvas.socket != null) {
			MainCanvas.socket.close();
		}
	}
}
