package app.ui;

/**
 * A labelled command, as sent by InputDialog's buttons to the app's dispatcher. The J2ME type and
 * priority are taken but nothing reads them.
 */
public final class Command {

	private final String label;

	public Command(String label, int type, int priority) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
