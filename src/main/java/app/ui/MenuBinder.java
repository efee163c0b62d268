package app.ui;

import android.view.Menu;
import android.view.View;

import app.core.App;

/**
 * Shows one screen at a time in the app's activity (the J2ME Display).
 */
public final class MenuBinder implements Runnable {

	private static MenuBinder binder;

	private final App app;
	private Screen screen;
	private Screen attached;

	private MenuBinder(App app) {
		this.app = app;
	}

	public static MenuBinder bind(App app) {
		if (binder == null || binder.app != app) {
			binder = new MenuBinder(app);
		}
		return binder;
	}

	public Screen getScreen() {
		return screen;
	}

	/**
	 * The app's options menu, into which the screen shown binds its commands.
	 */
	public Menu getMenu() {
		return app.getMenu();
	}

	/**
	 * Makes the screen current. The views are swapped on the UI thread.
	 */
	public void setScreen(Screen next) {
		screen = next;
		app.postRunnable(this);
	}

	@Override
	public void run() {
		Screen shown = screen;
		if (shown == attached) {
			return;
		}
		if (attached != null) {
			attached.release();
		}
		attached = shown;
		if (shown == null) {
			return;
		}
		shown.attach(app);
		View view = shown.getView();
		app.getActivity().setContentView(view);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		if (app.getMenu() != null) {
			shown.bindMenu(this);
		}
	}
}
