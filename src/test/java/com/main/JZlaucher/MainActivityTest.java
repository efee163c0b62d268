/*
 * Checks that starting `MainActivity` installs the game's app, activity, canvas and view, and that
 * the game loop goes on to load the game and enter the world.
 */
package com.main.JZlaucher;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.core.App;
import app.download.GameRun;
import app.download.MainCanvas;
import app.ui.MenuBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	@Test
	public void mainActivityStartsAndItsAppGetsStart() throws Exception {
		// The run is closed when the block ends, even if an assert fails.
		try (GameRun run = new GameRun()) {
			run.show();
			assertTrue(App.instance instanceof GameApp);
			assertSame(run.controller.get(), App.instance.getActivity());
			assertSame(run.canvas, MenuBinder.bind(App.instance).getScreen());
			assertSame(run.canvas.getView(), run.view());
			// The server knowing the user's position shows that the game loop loaded the game and
			// entered.
			run.waitFor("the game loop to load the game and enter", () -> run.server.positionOf(GameRun.USER) != null);
		}
	}
}
