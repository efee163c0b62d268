package ui.value;

/**
 * A text value held in a script variable.
 */
public final class TextValue {
    private final String text;

    public TextValue(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
