/*
 * Immutable value holder for one string key and value scoped to a user id, system GUID and
 * environment, all fixed at construction.
 */
package app.model2;

public final class StringRecord {
    public final String userId;
    public final String systemGuid;
    public final String environment;
    public final String key;
    public final String value;

    public StringRecord(String userId, String systemGuid, String environment, String key, String value) {
        this.userId = userId;
        this.systemGuid = systemGuid;
        this.environment = environment;
        this.key = key;
        this.value = value;
    }
}
