/*
 * Abstract Screen subtype adding no members; InputDialog extends it.
 */
package app.ui;

public abstract class ScreenBase extends Screen {
	
}
