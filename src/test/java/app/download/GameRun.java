package app.download;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.core.App;
import app.world.TargetManager;

import com.main.JZlaucher.MainActivity;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.GameServer;

import ui.PictureInfo;
import ui.UiPainter;

/**
 * The host's part for the tests that run the game: the server stand-in on a free loopback port,
 * MainActivity with its server setting pointed at it, and a display. Robolectric has none, so the
 * screen is drawn here whenever the game has asked for it, as a display would draw it.
 */
public final class GameRun implements AutoCloseable {

	public static final String USER = "NguoiChoi";

	public final GameServer server;
	public final ActivityController<MainActivity> controller;
	public final MainCanvas canvas;
	private Canvas screen;

	/**
	 * Starts the server and the activity up to resume: the game loop is loading. Settings are
	 * pairs of a key and the value that replaces app.properties' one.
	 */
	public GameRun(String... settings) throws Exception {
		this(started(new GameServer(0)), settings);
	}

	/**
	 * Starts the activity on a server started before (a restart), or on a stopped one, at whose
	 * port nothing listens.
	 */
	public GameRun(GameServer server, String... settings) throws Exception {
		this.server = server;
		// The game's statics outlive an activity in this JVM: a run starts from their first values.
		MainCanvas.gameState = 0;
		MainCanvas.mapChangeReady = false;
		MainCanvas.screenMode = 0;
		MainCanvas.chatQueue.removeAllElements();
		TargetManager.pendingObjects.removeAllElements();
		UiPainter.ballSprites = new PictureInfo[UiPainter.ballSprites.length];
		controller = Robolectric.buildActivity(MainActivity.class).create();
		App.properties.setProperty("server", "socket://127.0.0.1:" + server.getPort());
		App.properties.setProperty("user", USER);
		for (int i = 0; i + 1 < settings.length; i += 2) {
			App.properties.setProperty(settings[i], settings[i + 1]);
		}
		controller.start().postCreate(null).resume();
		canvas = MainCanvas.self;
	}

	private static GameServer started(GameServer server) throws IOException {
		server.start();
		return server;
	}

	public GameRun show() {
		controller.visible();
		return this;
	}

	/**
	 * Shows the activity and waits until the hero stands in the world and the server holds his
	 * place.
	 */
	public GameRun inWorld() {
		show();
		waitFor("the world", () -> MainCanvas.gameState == 4);
		waitFor("the server to hold the hero's place", () -> serverCell() == heroCell());
		return this;
	}

	public View view() {
		return ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Runs what the UI thread has been sent and draws the screen if the game has asked for it.
	 */
	public void frame() {
		shadowOf(Looper.getMainLooper()).idle();
		View v = view();
		if (v != null && (screen == null || v.isDirty())) {
			draw();
		}
	}

	public void draw() {
		View v = view();
		if (v.getWidth() > 0) {
			if (screen == null) {
				screen = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
			}
			v.draw(screen);
		}
	}

	public void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			frame();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public void keyDown(int keyCode) {
		view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	public void keyUp(int keyCode) {
		view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/**
	 * Presses and releases a key, then lets a frame of the game take the press before the screen is
	 * drawn (drawing ends a press, as on the device). Gives the number of frames that took it.
	 */
	public int press(int keyCode) {
		int frame;
		synchronized (canvas) {
			keyDown(keyCode);
			keyUp(keyCode);
			frame = MainCanvas.frameCounter;
		}
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			synchronized (canvas) {
				if (MainCanvas.frameCounter != frame) {
					draw();
					return MainCanvas.frameCounter - frame;
				}
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for a frame");
			}
			Thread.yield();
		}
	}

	/**
	 * Touches the screen at a point and lifts; the game takes touches as they come.
	 */
	public void tap(int x, int y) {
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
			view().dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/**
	 * The hero's cell, x in the high half.
	 */
	public static int heroCell() {
		return app.world.HeroPlayer.getInstance().cellX << 16 | app.world.HeroPlayer.getInstance().cellY;
	}

	/**
	 * The cell of the place the server holds for the hero on the map shown, or -1.
	 */
	public int serverCell() {
		int[] at = server.positionOf(USER);
		return at == null ? -1 : game.sync.TileMap.screenToTileRow(at[1], at[2]) << 16 | game.sync.TileMap.screenToTileCol(at[1], at[2]);
	}

	/**
	 * Ends the activity the way the host does and opens the game again on the same server, with
	 * what it has stored.
	 */
	public GameRun restart() throws Exception {
		end();
		return new GameRun(server);
	}

	/**
	 * Ends the activity the way the host does and waits for the game loop to stop.
	 */
	private void end() throws InterruptedException {
		controller.pause().stop().destroy();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("game-loop")) {
				t.join(5000);
			}
		}
	}

	/**
	 * Ends the activity, then stops the server.
	 */
	@Override
	public void close() throws Exception {
		try {
			end();
		} finally {
			server.stop();
		}
	}
}
