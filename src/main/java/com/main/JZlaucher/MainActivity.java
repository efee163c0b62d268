package com.main.JZlaucher;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.WindowManager;

import app.core.App;

import platform.PlatformContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The launcher activity. It hands the app its activity, its platform services and the settings
 * from the asset app.properties before it builds the app, and forwards its life cycle to it.
 */
public class MainActivity extends Activity implements PlatformContext {

	public static MainActivity instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private App app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Properties properties = new Properties();
		try (InputStream in = openStream("app.properties")) {
			properties.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		App.activity = this;
		App.platform = this;
		App.properties = properties;
		app = new GameApp();
	}

	@Override
	protected void onResume() {
		super.onResume();
		app.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		app.pause();
	}

	@Override
	protected void onDestroy() {
		app.destroy();
		super.onDestroy();
	}

	/**
	 * Hands the options menu to the app, which lets the screen shown bind its commands into it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		app.setMenu(menu);
		return true;
	}

	@Override
	public InputStream openStream(String path) throws IOException {
		return getAssets().open(path);
	}

	@Override
	public void post(Runnable task) {
		handler.post(task);
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	public int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	public int getScreenHeight() {
		return getResources().getDisplayMetrics().heightPixels;
	}
}
