/*
 * Sends the owning dialog's cancel command, with a null second argument, to the app's dispatcher
 * when clicked.
 */
package app.ui;

import android.view.View;

final class CancelListener implements View.OnClickListener

{
	final InputDialog owner;

	CancelListener(InputDialog owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		System.out.println("clickbk="+owner.cancelCommand);
		owner.app.dispatcher.dispatch(owner.cancelCommand, null);
	}

}
