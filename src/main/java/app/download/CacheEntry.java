package app.download;

/**
 * One cached value (an image built once and drawn many times).
 */
public final class CacheEntry {
    public Object value;

    public CacheEntry(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return this.value;
    }
}
