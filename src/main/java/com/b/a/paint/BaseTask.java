/*
 * Adapts a J2ME canvas to an Android View. attach creates the view and reads the display density
 * once. onDraw scales the Android canvas so that subclass code works in logical units. Key and
 * touch callbacks translate input and call the subclass hooks. Painting and every input hook run
 * while holding the BaseTask lock, so a hook never runs during paint.
 */
package com.b.a.paint;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.core.App;
import app.ui.Graphics;
import app.ui.Screen;

/**
 * The full-screen game canvas (the J2ME Canvas). Its view draws the screen at the logical size
 * (device pixels over density), and turns Android keys and touches into J2ME key codes and
 * logical pointer positions. Events and painting run one at a time, on this object's lock.
 */
public abstract class BaseTask extends Screen {

	private CanvasView view;
	/**
	 * Display density, used to turn device pixels into logical units. It stays 1 until the first
	 * attach.
	 */
	private float scale = 1;

	public abstract void paint(Graphics g);

	public void keyPressed(int keyCode) {
	}

	public void keyReleased(int keyCode) {
	}

	public void pointerPressed(int x, int y) {
	}

	public void pointerReleased(int x, int y) {
	}

	public void pointerDragged(int x, int y) {
	}

	public int getWidth() {
		// Before the view has been laid out, its width is 0, so the platform's screen width is
		// used instead. Example: 720 device pixels at density 2 give 360.
		return view != null && view.getWidth() > 0 ? (int) (view.getWidth() / scale)
				: (int) (App.instance.getPlatform().getScreenWidth() / scale);
	}

	public int getHeight() {
		return view != null && view.getHeight() > 0 ? (int) (view.getHeight() / scale)
				: (int) (App.instance.getPlatform().getScreenHeight() / scale);
	}

	/**
	 * Asks for the screen to be painted again.
	 */
	public void repaint() {
		if (view != null) {
			// postInvalidate may be called from any thread. The redraw reaches onDraw later, on
			// the UI thread.
			view.postInvalidate();
		}
	}

	@Override
	public void attach(App app) {
		// The view and the scale are created only once. Later attaches reuse them, so the view's
		// state survives being shown again.
		if (view == null) {
			view = new CanvasView(app.getActivity());
			scale = app.getActivity().getResources().getDisplayMetrics().density;
		}
	}

	@Override
	public View getView() {
		return view;
	}

	@Override
	public void release() {
	}

	/**
	 * The J2ME code of an Android key, or 0 for a key the game does not use.
	 */
	static int toGameKey(int keyCode) {
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			// Digit keys become their character codes. Example: KEYCODE_5 gives '0' + 5, which is
			// 53.
			return '0' + keyCode - KeyEvent.KEYCODE_0;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_STAR:
			return '*';
		case KeyEvent.KEYCODE_POUND:
			return '#';
		case KeyEvent.KEYCODE_DPAD_UP:
			return 1;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 2;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 5;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return 6;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return 8;
		case KeyEvent.KEYCODE_MENU:
			return -6;
		case KeyEvent.KEYCODE_BACK:
			return -7;
		case KeyEvent.KEYCODE_DEL:
			return -8;
		default:
			return 0;
		}
	}

	private final class CanvasView extends View {

		CanvasView(Context context) {
			super(context);
			setFocusable(true);
			setFocusableInTouchMode(true);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Scaling first lets paint draw in logical units. The clip is then set to the logical
			// width and height.
			canvas.scale(scale, scale);
			Graphics g = new Graphics(canvas);
			g.setClip(0, 0, BaseTask.this.getWidth(), BaseTask.this.getHeight());
			synchronized (BaseTask.this) {
				paint(g);
			}
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			int key = toGameKey(keyCode);
			// A key that is not mapped goes to the View's default handling, so system keys still
			// work.
			if (key == 0) {
				return super.onKeyDown(keyCode, event);
			}
			// Auto-repeat events are consumed without calling keyPressed, so holding a key gives
			// one press.
			if (event.getRepeatCount() == 0) {
				synchronized (BaseTask.this) {
					keyPressed(key);
				}
			}
			return true;
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			int key = toGameKey(keyCode);
			if (key == 0) {
				return super.onKeyUp(keyCode, event);
			}
			synchronized (BaseTask.this) {
				keyReleased(key);
			}
			return true;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Touch positions are divided by the density so they match the logical coordinates
			// used by paint.
			int x = (int) (event.getX() / scale);
			int y = (int) (event.getY() / scale);
			synchronized (BaseTask.this) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					pointerPressed(x, y);
					break;
				case MotionEvent.ACTION_MOVE:
					pointerDragged(x, y);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					pointerReleased(x, y);
					break;
				default:
					// Other actions, such as a second finger going down, call no hook and are
					// reported as not handled.
					return false;
				}
			}
			return true;
		}
	}
}
