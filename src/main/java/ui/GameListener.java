package ui;

/**
 * Receives the form commands that are not handled inside the forms, such as "r:07000007".
 */
public interface GameListener {
	void sendInputChoice(String cmd);
}
