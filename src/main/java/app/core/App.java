package app.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.Menu;

import app.ui.MenuBinder;
import app.ui.Screen;

import platform.PlatformContext;

import ui.InputField;

import java.util.Properties;

/**
 * Class to provide core application functionality.
 */
public abstract class App {

	public static App instance = null;
	public static Activity activity = null;
	public static PlatformContext platform = null;
	public static Properties properties = null;
	private Menu menu;
	public InputField dispatcher;

	/**
	 * These copy the static fields when the app is built, so the statics must be set before a
	 * subclass is constructed. Later changes to them are not seen.
	 */
	private Activity currentActivity = activity;
	private PlatformContext currentPlatform = platform;
	private Properties props = properties;
	public boolean running = true;

	/**
	 * Protected constructor that keeps a reference to the instance.
	 */
	protected App() {
		// The most recently constructed app becomes the shared instance.
		instance = this;
	}

	/**
	 * Get menu displayed by this app whenever a menu is shown
	 * 
	 * @return the current menu
	 */
	public final Menu getMenu() {
		return menu;
	}

	/**
	 * Sets the menu and binds it to the current screen, if any.
	 * 
	 * @param options
	 *            the menu to use
	 */
	public final void setMenu(Menu options) {
		this.menu = options;
		// The menu is stored before binding. Binding is skipped when the binder has no screen.
		MenuBinder m = MenuBinder.bind(this);
		Screen s = m.getScreen();
		if (s != null)
			s.bindMenu(m);
	}

	/**
	 * Post a runnable to the queue
	 * 
	 * @param r
	 *            the runnable to post
	 */
	public final void postRunnable(final Runnable r) {
		currentPlatform.post(r);
	}

	/**
	 * "tel:" URLs open the dialer and others a view intent. The result is always false.
	 */
	public final boolean openUrl(final String url) {
		Uri uri = Uri.parse(url);
		String action = url.startsWith("tel:") ? Intent.ACTION_DIAL
				: Intent.ACTION_VIEW;
		Intent intent = new Intent(action, uri);
		currentActivity.startActivity(intent);
		return false;
	}

	public final Handler getHandler() {
		return currentPlatform.getHandler();
	}

	public final String getProperty(final String key) {
		return props.getProperty(key);
	}

	public final Activity getActivity() {
		return currentActivity;
	}

	public final PlatformContext getPlatform() {
		return currentPlatform;
	}

	/**
	 * Sub-class implementation of start.
	 */
	protected abstract void onStart();

	/**
	 * Sub-class implementation of pause.
	 */
	protected abstract void onPause();

	/**
	 * Sub-class implementation of destroy.
	 */
	protected abstract void onDestroy();

	public final void exit() {
		currentActivity.finish();
	}

	public final void start() {
		onStart();
	}

	public final void destroy() {
		onDestroy();
	}

	public final void pause() {
		onPause();
	}

}
