/*
 * Immutable key and value pair read from one kv table row.
 */
package app.model2;

/**
 * A row of the kv table. The auto-generated id is not mapped.
 */
public final class KeyValue {
    public final String key;
    public final String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
