package app.ui;

import android.view.View;

import app.core.App;

/**
 * Something MenuBinder can show: it builds its view on attach and drops it on release.
 */
public abstract class Screen {

	public abstract void attach(App app);

	public abstract View getView();

	public abstract void release();

	/**
	 * Called when the app's options menu is set while this screen is shown, and when this screen is
	 * shown while there is one. A screen with no commands leaves the menu empty.
	 */
	public void bindMenu(MenuBinder binder) {
		binder.getMenu().clear();
	}
}
