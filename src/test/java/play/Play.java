/*
 * Steps are separated by ";", and each is a verb with an optional ":" argument whose parts are
 * split by ",". The fields controller and activity are null between end and the next launch; while
 * activity is null, only restart runs. idle is the one place where time passes. It runs the main
 * looper's posted tasks and redraws the view into the reused screen canvas, and each input step
 * calls it after dispatching its events. describe prints the game's state after every step.
 */
package play;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.core.App;
import app.download.MainCanvas;

import com.main.JZlaucher.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.GameServer;

/**
 * The start command's harness: it plays the host's part only. It starts the server stand-in,
 * launches MainActivity with its server setting pointed at it, plays the script of -Dplay and
 * saves screenshots under target/play. The screen is a landscape 640 x 360, the size the game's
 * layout is made for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class Play {

	/**
	 * Null while no activity runs; launch sets it and end clears it.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private String serverUrl;
	/**
	 * Offscreen canvas that idle reuses while the view keeps its size. launch clears it so the
	 * next idle allocates one for the new view and draws at once.
	 */
	private Canvas screen;

	@Test
	public void play() throws Exception {
		// Without -Dplay, the script waits four seconds and saves one screenshot named "screen".
		String script = System.getProperty("play", "wait:4000;shot:screen");
		if (script.startsWith("@")) {
			// A value of "@" followed by a path reads the script from that file, one step per
			// line, so a file with the lines "wait:1000" and "shot:a" becomes "wait:1000;shot:a".
			script = new String(Files.readAllBytes(Paths.get(script.substring(1)))).replace('\n', ';');
		}
		GameServer server = new GameServer(0);
		server.start();
		serverUrl = System.getProperty("server", "socket://127.0.0.1:" + server.getPort());
		try {
			launch();
			for (String step : script.split(";")) {
				step = step.trim();
				if (!step.isEmpty()) {
					System.out.println("> " + step);
					// After the activity has ended, every step but restart is skipped, though each
					// is still echoed and described.
					if (activity != null || step.equals("restart")) {
						run(step);
					}
					// A step can make the game finish its own activity; it is then torn down here,
					// as the host would do, so that later steps see no activity.
					if (activity != null && activity.isFinishing()) {
						System.out.println("  the activity has finished: the host destroys it");
						end();
					}
					System.out.println("  " + describe());
				}
			}
			if (activity != null) {
				end();
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * The host opens the game: a new activity is created, started, resumed and shown, its server
	 * setting pointed at the stand-in (or at -Dserver).
	 */
	private void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).create();
		App.properties.setProperty("server", serverUrl);
		activity = controller.start().postCreate(null).resume().visible().get();
		screen = null;
	}

	/**
	 * The host ends the activity (pause, stop, destroy) and waits for the game loop to end.
	 */
	private void end() throws InterruptedException {
		controller.pause().stop().destroy();
		controller = null;
		activity = null;
		boolean ended = true;
		// Joins each thread named "game-loop" for up to five seconds; ended turns false if any of
		// them is still alive after its wait.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("game-loop")) {
				t.join(5000);
				ended &= !t.isAlive();
			}
		}
		System.out.println(ended ? "  the game loop has ended" : "  the game loop still runs");
	}

	private void run(String step) throws Exception {
		// With no colon, the whole step is the verb and n is [""]; "drag:10,20,110,20" gives the
		// verb "drag" and n = [10, 20, 110, 20].
		int colon = step.indexOf(':');
		String verb = colon < 0 ? step : step.substring(0, colon);
		String arg = colon < 0 ? "" : step.substring(colon + 1);
		String[] n = arg.split(",");
		switch (verb) {
		case "pause":
			controller.pause();
			break;
		case "resume":
			controller.resume();
			break;
		case "restart":
			if (activity != null) {
				end();
			}
			launch();
			break;
		case "wait":
			idle(Long.parseLong(arg));
			break;
		case "key":
			// Presses the key, holds it for n[1] ms or 100 ms by default, releases it, then lets
			// 200 ms pass; "key:fire,500" holds the centre key for half a second.
			int code = keyCode(n[0]);
			view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			idle(n.length > 1 ? Long.parseLong(n[1]) : 100);
			view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			idle(200);
			break;
		case "tap":
			touch(MotionEvent.ACTION_DOWN, n[0], n[1]);
			idle(100);
			touch(MotionEvent.ACTION_UP, n[0], n[1]);
			idle(200);
			break;
		case "drag":
			touch(MotionEvent.ACTION_DOWN, n[0], n[1]);
			// Five moves, 40 ms apart, cover 1/5 to 5/5 of the way, so the last move already
			// reaches the end point where the finger lifts.
			for (int i = 1; i <= 5; i++) {
				idle(40);
				touch(MotionEvent.ACTION_MOVE, between(n[0], n[2], i), between(n[1], n[3], i));
			}
			touch(MotionEvent.ACTION_UP, n[2], n[3]);
			idle(200);
			break;
		case "text":
			View root = view();
			// Fills the first EditText found depth-first, then clicks the first Button found in
			// the same tree.
			EditText edit = find(root, EditText.class);
			if (edit == null) {
				System.out.println("  no input dialog is open");
				break;
			}
			edit.setText(arg);
			find(root, Button.class).performClick();
			idle(300);
			break;
		case "menu":
			activity.openOptionsMenu();
			idle(100);
			Menu menu = App.instance.getMenu();
			MenuItem chosen = null;
			StringBuilder items = new StringBuilder();
			for (int i = 0; menu != null && i < menu.size(); i++) {
				items.append(" [").append(menu.getItem(i).getTitle()).append(']');
				// Each match overwrites chosen, so when two items share the title, the later one
				// is picked.
				chosen = arg.equals(menu.getItem(i).getTitle().toString().trim()) ? menu.getItem(i) : chosen;
			}
			activity.closeOptionsMenu();
			System.out.println("  the options menu holds" + (items.length() > 0 ? items : " nothing"));
			if (chosen != null) {
				// The menu is closed before the item is run by its id, so the item's action runs
				// with no menu open.
				menu.performIdentifierAction(chosen.getItemId(), 0);
				idle(300);
			}
			break;
		case "shot":
			View v = view();
			// Draws the view at its current size into a new bitmap, independent of the screen
			// canvas idle keeps, and saves it as target/play/<arg>.png.
			Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(bitmap));
			File file = new File("target/play/" + arg + ".png");
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("  saved " + file.getPath());
			break;
		default:
			System.out.println("  unknown step");
		}
	}

	private static String between(String from, String to, int step) {
		int a = Integer.parseInt(from), b = Integer.parseInt(to);
		// Integer interpolation over five steps: from 10 to 110 at step 2 gives 10 + 100 * 2 / 5 =
		// 50.
		return String.valueOf(a + (b - a) * step / 5);
	}

	private View view() {
		// The first child of the content frame is the view the activity set as its content.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private void touch(int action, String x, String y) {
		// Script coordinates are in dp and are scaled by the density; at mdpi the density is 1, so
		// they are pixels as written.
		float density = activity.getResources().getDisplayMetrics().density;
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, Integer.parseInt(x) * density,
				Integer.parseInt(y) * density, 0);
		view().dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Lets the game loop run for the given time while the UI thread handles what it posts. Robolectric
	 * has no display, so the screen is drawn here whenever the game has asked for it, as a display would.
	 */
	private void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The do-while runs one pass even for zero milliseconds, so "wait:0" still handles what
		// the UI thread has posted.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			View v = view();
			// A width of 0 means the view has not been laid out yet and is not drawn. A null
			// screen forces the first draw even when nothing is marked dirty.
			if (v.getWidth() > 0 && (screen == null || v.isDirty())) {
				screen = screen != null ? screen : new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
				v.draw(screen);
			}
			Thread.sleep(5);
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Depth-first, parent before children; returns the first match or null when none exists.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static int keyCode(String name) {
		switch (name) {
		case "up": return KeyEvent.KEYCODE_DPAD_UP;
		case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
		case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
		case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
		case "fire": return KeyEvent.KEYCODE_DPAD_CENTER;
		case "soft1": return KeyEvent.KEYCODE_MENU;
		case "soft2": return KeyEvent.KEYCODE_BACK;
		case "clear": return KeyEvent.KEYCODE_DEL;
		case "star": return KeyEvent.KEYCODE_STAR;
		case "pound": return KeyEvent.KEYCODE_POUND;
		// Any other name must be a digit: "5" gives KEYCODE_0 + 5, and a non-number throws
		// NumberFormatException.
		default: return KeyEvent.KEYCODE_0 + Integer.parseInt(name);
		}
	}

	/**
	 * What the screen holds: the game state, the hero's cell and whether a form is open.
	 */
	private String describe() {
		MainCanvas canvas = MainCanvas.self;
		// The activity check comes first, so after end the line reads "no game is running" even
		// while MainCanvas.self is still set.
		if (activity == null) {
			return "no game is running";
		}
		if (canvas == null) {
			return "no game canvas";
		}
		StringBuilder s = new StringBuilder("game state " + MainCanvas.gameState);
		if (canvas.currentPlayer != null) {
			s.append(", hero at cell ").append(canvas.currentPlayer.cellX).append(',').append(canvas.currentPlayer.cellY);
		}
		if (canvas.getTopMenu() != null) {
			s.append(", a form is open");
		}
		return s.toString();
	}
}
