package ui;

/**
 * The label of the message box's close button.
 */
public final class MessageBox {
	public static String closeText;
}
