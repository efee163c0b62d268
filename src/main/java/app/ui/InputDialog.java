/*
 * A screen holding a label, a text field and OK and back buttons; the buttons and the menu items
 * send the dialog's commands to app.dispatcher. attach builds the view and must run before
 * getView, which returns null until then. The input type set before attach decides whether the
 * field is editable or masked. Before attach the value is only stored; afterwards setValue posts
 * run on the app's handler to copy it into the field, and getValue reads the field's text.
 */
package app.ui;

import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.core.App;

public final class InputDialog extends ScreenBase implements Runnable {

	private String label = "";
	private String value = "";
	private TextView valueView = null;

	private LinearLayout layout;
	Button okButton;
	Button cancelButton;
	private int width = 200;
	private int inputType = 0;

	public Command okCommand = new Command("OK", 6, 0);
	public Command cancelCommand = new Command(" Về ", 1, 5);

	/**
	 * Set by attach and used by both click listeners to reach the dispatcher; release sets it to
	 * null.
	 */
	public App app;
	private byte flags = -1;

	public InputDialog(String label, String value) {
		this.label = label;
		this.value = value;
	}

	@Override
	public final void release() {
		valueView = null;
		app = null;
	}

	public final void setWidth(final int width) {
		this.width = width;
	}

	@Override
	public final void attach(final App app) {
		this.app = app;
		// Builds a fresh layout on each call, so views from an earlier attach are dropped.
		layout = new TableLayout(app.getActivity());
		layout.setMinimumHeight(100);
		layout.setOrientation(LinearLayout.VERTICAL);

		final TextView label = new TextView(app.getActivity());
		label.setText(this.label);

		// Editable field unless flag 0x400 is set; flag 0x40 masks the text
		final TextView value;
		if ((inputType & 0x400) == 0) {
			final MovementMethod movementMethod = new ArrowKeyMovementMethod();
			final TransformationMethod transformMethod = (inputType & 0x40) > 0 ? new PasswordTransformationMethod()
					: new SingleLineTransformationMethod();
			final EditText edit = new EditText(app.getActivity());
			edit.setMovementMethod(movementMethod);
			edit.setTransformationMethod(transformMethod);
			value = edit;
		} else {
			value = new TextView(app.getActivity());
		}

		value.setText(this.value);

		layout.addView(label);
		label.setGravity(Gravity.TOP + 7);
		layout.addView(value);

		TableRow tblrw = new TableRow(app.getActivity());
		okButton = new Button(app.getActivity());
		okButton.setText("OK");
		okButton.setWidth(100);
		okButton.setOnClickListener(new OkListener(this));
		tblrw.addView(okButton);
		cancelButton = new Button(app.getActivity());
		cancelButton.setText(" Về ");
		cancelButton.setWidth(100);
		cancelButton.setOnClickListener(new CancelListener(this));
		tblrw.addView(cancelButton);
		layout.addView(tblrw);
		value.setGravity(Gravity.FILL);

		valueView = value;
	}

	public final void setValue(final String value) {
		this.value = value;

		// Before attach there is no view; attach shows the stored value when it builds the field.
		if (valueView != null) {
			// Posting to the handler runs the view update on the handler's thread instead of the
			// caller's.
			app.getHandler().post(this);
		}
	}

	/**
	 * Puts the OK and back commands in the options menu; a chosen item goes to app.dispatcher as
	 * the buttons do.
	 */
	@Override
	public final void bindMenu(final MenuBinder binder) {
		// The base binding runs first, then the two items are added with ids 1 and 2 in that
		// order.
		super.bindMenu(binder);
		binder.getMenu().add(Menu.NONE, 1, 0, okCommand.toString()).setOnMenuItemClickListener(item -> {
			new OkListener(this).onClick(null);
			return true;
		});
		binder.getMenu().add(Menu.NONE, 2, 1, cancelCommand.toString()).setOnMenuItemClickListener(item -> {
			new CancelListener(this).onClick(null);
			return true;
		});
	}

	@Override
	public final View getView() {
		return layout;
	}

	public final void setInputType(final int inputType) {
		this.inputType = inputType;
	}

	public final int getWidth() {
		return width;
	}

	public final String getValue() {
		// After attach the user's edits win over the stored value; after release it falls back to
		// the stored value.
		return valueView != null ? valueView.getText().toString() : value;
	}

	public final int getInputType() {
		return inputType;
	}

	@Override
	public final void run() {
		// Copies whatever value holds when run, so several quick setValue calls end with the last
		// one.
		if (valueView != null) {
			valueView.setText(value);
		}
	}

}
