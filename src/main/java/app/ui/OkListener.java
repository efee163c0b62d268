/*
 * Sends the owning dialog's OK command, with a null second argument, to the app's dispatcher when
 * clicked.
 */
package app.ui;

import android.view.View;

final class OkListener implements View.OnClickListener {
	final InputDialog owner;

	OkListener(InputDialog owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		System.out.println("clickok="+owner.okCommand);
		owner.app.dispatcher.dispatch(owner.okCommand,null);
	}

}
