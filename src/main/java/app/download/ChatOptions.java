/*
 * Holds global chat flags: compactLayout starts true, hideChat and developerMode false, and
 * ChatManager.applyOptions sets the first two.
 */
package app.download;

public final class ChatOptions {
    public static boolean ready;
    public static boolean compactLayout;
    public static boolean hideChat;
    public static boolean developerMode;

    static {
        compactLayout = true;
        hideChat = false;
        developerMode = false;
    }
}
