/*
 * Shared static map in which each get moves its key to the end; nothing here evicts entries.
 */
package app.element;

import java.util.LinkedHashMap;

public abstract class LruStore {
    // Access-ordered map.
    public static final LinkedHashMap<Integer, Long> lruCache = new LinkedHashMap<>(16, 0.75f, true);
}
