package ui.script;

import java.util.Hashtable;
import java.util.Vector;
import ui.ScriptCallback;
import ui.value.TextValue;

/**
 * Runs a form's scripts. The form's "s" text defines functions: name() { call; call; }. A handler
 * (the open, close, run, ob, ol, oc, ot, of, udk1_s and udk2_s attributes) is a list of calls
 * separated by ';': name or name(arg, ...). An argument is a quoted text ('...' or "..."), a
 * variable such as cmd, or a plain word or number taken as it is. A call runs the function of
 * that name, or else the native of the same name through the callback.
 */
public final class FormScript {
    private final Hashtable functions = new Hashtable();
    private final Hashtable variables = new Hashtable();
    private ScriptCallback callback;
    private String source;
    private int pos;

    /**
     * Reads the function definitions of src; null defines none.
     */
    public void load(String src) {
        if (src == null) {
            return;
        }
        source = src;
        pos = 0;
        while (skipSpaces()) {
            String name = readWord();
            expect('(');
            expect(')');
            expect('{');
            int start = pos;
            int level = 1;
            while (level > 0) {
                char c = next();
                if (c == '\'' || c == '"') {
                    readQuoted(c);
                } else if (c == '{') {
                    level++;
                } else if (c == '}') {
                    level--;
                }
            }
            functions.put(name, source.substring(start, pos - 1));
        }
    }

    public void setCallback(ScriptCallback callback) {
        this.callback = callback;
    }

    public void put(String name, TextValue value) {
        variables.put(name, value);
    }

    /**
     * Runs code now.
     */
    public void runNow(String code) {
        run(code);
    }

    /**
     * Runs the handler an item names.
     */
    public void runHandler(String code) {
        run(code);
    }

    /**
     * An error is printed and ends the code; the form goes on.
     */
    private void run(String code) {
        String savedSource = source;
        int savedPos = pos;
        try {
            source = code;
            pos = 0;
            while (skipSpaces()) {
                String name = readWord();
                Vector args = new Vector();
                skipSpaces();
                if (pos < source.length() && source.charAt(pos) == '(') {
                    pos++;
                    skipSpaces();
                    if (source.charAt(pos) == ')') {
                        pos++;
                    } else {
                        char c;
                        do {
                            args.addElement(readArgument());
                            skipSpaces();
                            c = next();
                        } while (c == ',');
                        if (c != ')') {
                            throw new IllegalArgumentException("script: ')' expected in " + source);
                        }
                    }
                }
                skipSpaces();
                if (pos < source.length()) {
                    expect(';');
                }
                String[] values = new String[args.size()];
                args.copyInto(values);
                call(name, values);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            source = savedSource;
            pos = savedPos;
        }
    }

    private void call(String name, String[] args) {
        String body = (String) functions.get(name);
        if (body != null) {
            run(body);
        } else if (callback == null || !callback.call(name, args)) {
            throw new IllegalArgumentException("script: no function " + name);
        }
    }

    private String readArgument() {
        skipSpaces();
        char c = source.charAt(pos);
        if (c == '\'' || c == '"') {
            pos++;
            return readQuoted(c);
        }
        int start = pos;
        while (pos < source.length() && ",)".indexOf(source.charAt(pos)) < 0) {
            pos++;
        }
        String word = source.substring(start, pos).trim();
        TextValue value = (TextValue) variables.get(word);
        return value != null ? value.toString() : word;
    }

    // Reads up to the closing quote, which is consumed.
    private String readQuoted(char quote) {
        int end = source.indexOf(quote, pos);
        if (end < 0) {
            throw new IllegalArgumentException("script: unclosed text in " + source);
        }
        String text = source.substring(pos, end);
        pos = end + 1;
        return text;
    }

    private String readWord() {
        int start = pos;
        while (pos < source.length() && (Character.isLetterOrDigit(source.charAt(pos)) || source.charAt(pos) == '_')) {
            pos++;
        }
        if (pos == start) {
            throw new IllegalArgumentException("script: name expected at " + pos + " in " + source);
        }
        return source.substring(start, pos);
    }

    // Skips white space and returns whether any text is left.
    private boolean skipSpaces() {
        while (pos < source.length() && Character.isWhitespace(source.charAt(pos))) {
            pos++;
        }
        return pos < source.length();
    }

    private char next() {
        if (pos >= source.length()) {
            throw new IllegalArgumentException("script: unexpected end of " + source);
        }
        return source.charAt(pos++);
    }

    private void expect(char c) {
        skipSpaces();
        if (next() != c) {
            throw new IllegalArgumentException("script: '" + c + "' expected at " + (pos - 1) + " in " + source);
        }
    }
}
