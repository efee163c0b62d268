package ui;

import app.download.ChatManager;

/**
 * The natives a form script can call, acting on the form that owns the script and on the game.
 */
public final class ScriptCallback {
    private final MenuForm form;

    public ScriptCallback(MenuForm form) {
        this.form = form;
    }

    /**
     * Runs the native name with its arguments. Returns false when there is no such native.
     * setOpe(b): false waits for the server (input paused), true resumes; close(): closes the form;
     * send(text): sends text as a form command to the game; chat(n): shows chat channel n.
     */
    public boolean call(String name, String[] args) {
        if (name.equals("setOpe")) {
            form.host.setBusy(args[0].equals("true"));
        } else if (name.equals("close")) {
            form.close();
        } else if (name.equals("send")) {
            form.sendEvent(args[0]);
        } else if (name.equals("chat")) {
            ChatManager.setActiveChannel(Integer.parseInt(args[0]));
        } else {
            return false;
        }
        return true;
    }
}
