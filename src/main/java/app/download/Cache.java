package app.download;

import java.util.Hashtable;

/**
 * Named regions of cached entries ("UI" gradient strips, "MAPIMG" map pages, "FRAME" composed
 * actor frames). A region is created on first use and lives until the program ends.
 */
public final class Cache {
    private static Hashtable regions = new Hashtable();

    public static synchronized Hashtable getRegion(String region) {
        Hashtable entries = (Hashtable) regions.get(region);
        if (entries == null) {
            entries = new Hashtable();
            regions.put(region, entries);
        }
        return entries;
    }

    public static CacheEntry get(String region, String key) {
        return (CacheEntry) getRegion(region).get(key);
    }

    public static void put(String region, String key, CacheEntry entry) {
        getRegion(region).put(key, entry);
    }
}
