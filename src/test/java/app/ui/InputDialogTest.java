/*
 * Checks that an input field's dialog hands the typed value back on OK, keeps the old value on
 * Back, and returns the screen to the canvas either way. The dialog is opened by a tap on the
 * field and found as the binder's current screen.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.App;
import app.download.MainCanvas;

import com.main.JZlaucher.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ui.InputField;
import ui.UiPainter;

@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {

	// Taps the field and returns the dialog once it shows.
	private static InputDialog open(InputField field) {
		// A tap anywhere on the field opens the dialog; idling the main looper runs the posted
		// work that shows it.
		field.handlePointer(0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return (InputDialog) MenuBinder.bind(App.instance).getScreen();
	}

	/**
	 * The dialog's text box is child 1 of its view.
	 */
	private static void type(InputDialog dialog, String text) {
		((TextView) ((ViewGroup) dialog.getView()).getChildAt(1)).setText(text);
	}

	@Test
	public void okAndBackReachTheFieldWithTheTypedValue() {
		Robolectric.buildActivity(MainActivity.class).create();
		MainCanvas canvas = new MainCanvas(App.instance);
		MenuBinder.bind(App.instance).setScreen(canvas);
		// The form holds one input field named `q` with the initial value 1.
		InputField field = (InputField) canvas.createForm(UiPainter.toUtf8Stream("<form><i nm='q' val='1'>Qty</i></form>")).findByName("q");
		InputDialog dialog = open(field);
		type(dialog, "42");
		// OK writes the typed "42" into the field and puts the canvas back as the screen.
		dialog.okButton.performClick();
		assertEquals("42", field.value);
		assertSame(canvas, MenuBinder.bind(App.instance).getScreen());
		dialog = open(field);
		// Reopening starts from the field's stored value.
		assertEquals("42", dialog.getValue());
		type(dialog, "7");
		// Back drops the typed "7" and leaves "42".
		dialog.cancelButton.performClick();
		assertEquals("42", field.value);
		assertSame(canvas, MenuBinder.bind(App.instance).getScreen());
	}
}

