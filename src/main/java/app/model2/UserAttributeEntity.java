/*
 * Holds one attribute key and value scoped to a user ID and system GUID, all set once by the
 * constructor. getKey and getValue return attrKey and attrValue.
 */
package app.model2;

/**
 * A row of the UserAttributes table: one attribute of one user and system.
 */
public final class UserAttributeEntity {
    public final String userId;
    public final String systemGuid;
    public final String attrKey;
    public final String attrValue;

    public UserAttributeEntity(String userId, String systemGuid, String attrKey, String attrValue) {
        this.userId = userId;
        this.systemGuid = systemGuid;
        this.attrKey = attrKey;
        this.attrValue = attrValue;
    }

    public String getKey() {
        return attrKey;
    }

    public String getValue() {
        return attrValue;
    }
}
