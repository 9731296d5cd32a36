/*
 * Holds one key and value scoped to a user ID and system GUID, all fixed by the constructor.
 * getKey and getValue return synotorKey and synotorValue, the same values the public fields
 * expose.
 */
package app.model2;

/**
 * A row of the SynotorData table: one custom data value of one user and system.
 */
public final class SynotorDataEntity {
    public final String userId;
    public final String systemGuid;
    public final String synotorKey;
    public final String synotorValue;

    public SynotorDataEntity(String userId, String systemGuid, String synotorKey, String synotorValue) {
        this.userId = userId;
        this.systemGuid = systemGuid;
        this.synotorKey = synotorKey;
        this.synotorValue = synotorValue;
    }

    public String getKey() {
        return synotorKey;
    }

    public String getValue() {
        return synotorValue;
    }
}
